package com.pelsavex;

/**
 * A logger named after the class that holds it.
 */
public class Logger {

	public static Logger getLogger(Class cls) {
		return new Logger();
	}
}
