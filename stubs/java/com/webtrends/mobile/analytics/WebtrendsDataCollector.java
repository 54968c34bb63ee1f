// Stand-in for the Webtrends collector's WebtrendsDataCollector: not the real SDK. It sends
// nothing and keeps the screen views it is given in screenViews.
package com.webtrends.mobile.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebtrendsDataCollector {

	public static class ScreenView {
		public String eventPath, eventDesc, eventType, contentGroup;
		public Map<String, String> customData;
	}

	private static WebtrendsDataCollector sInstance = new WebtrendsDataCollector();

	public final List<ScreenView> screenViews = new ArrayList<ScreenView>();

	public static WebtrendsDataCollector getInstance() {
		return sInstance;
	}

	public void onScreenView(String eventPath, String eventDesc, String eventType,
			Map<String, String> customData, String contentGroup) throws IllegalWebtrendsParameterValueException {
		ScreenView view = new ScreenView();
		view.eventPath = eventPath;
		view.eventDesc = eventDesc;
		view.eventType = eventType;
		view.customData = customData;
		view.contentGroup = contentGroup;
		screenViews.add(view);
	}
}
