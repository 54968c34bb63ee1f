// Stand-in for the Webtrends collector's WebtrendsConfigurator: not the real SDK. The stand-in
// collector needs no set-up, so this does nothing.
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

	public static void ConfigureDC(Context context) {
	}
}
