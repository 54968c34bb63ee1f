package com.pelsavex;

/**
 * Handed out per class; the code asks for one but logs nothing through it.
 */
public class Logger {

	public static Logger getLogger(Class cls) {
		return new Logger();
	}
}
