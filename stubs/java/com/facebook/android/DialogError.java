// Stand-in for the Facebook SDK's DialogError: not the real SDK.
package com.facebook.android;

public class DialogError extends Throwable {
}
