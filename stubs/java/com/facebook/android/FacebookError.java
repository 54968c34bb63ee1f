// Stand-in for the Facebook SDK's FacebookError: not the real SDK.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
