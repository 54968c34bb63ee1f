// Stand-in for the Webtrends collector's IllegalWebtrendsParameterValueException: not the real
// SDK. The stand-in collector never throws it.
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {
}
