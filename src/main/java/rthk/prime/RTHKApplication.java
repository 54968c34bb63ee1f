/*
 * Sets up app-wide services once at process start. The download, channel and read-indicator
 * singletons get the application context, Webtrends data collection is configured, a Facebook
 * helper is created and started, and the image view class is initialized. The application also
 * serves as the FacebookManager by handing out the helper's Facebook object. A static helper logs
 * and reports screen views.
 */
package rthk.prime;

import android.app.Application;
import android.util.Log;

import com.facebook.android.Facebook;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.pelsavex.widget.AdvancedImageView;

import java.util.HashMap;
import java.util.Map;

import rthk.prime.channelmanager.ChannelManager;
import rthk.prime.downloadmanager.DownloadManager;
import rthk.prime.facebookmanager.FacebookManager;
import rthk.prime.readedindicatormanager.ReadedIndicaotrManager;

public class RTHKApplication extends Application implements FacebookManager {

	private FacebookManager.FacebookApplicationBase mFbAppBase = null;
	@Override
	public void onCreate() {
		super.onCreate();
		DownloadManager.getInstance().initialize(this);
		ChannelManager.getInstance().initialize(this);
		ReadedIndicaotrManager.getInstance().initialize(this);
		
		//Initial DataCollector for UserTracking
		WebtrendsConfigurator.ConfigureDC(this);
		mFbAppBase = new FacebookManager.FacebookApplicationBase(this);
		mFbAppBase.onCreate();
		AdvancedImageView.initialize(this);
	}
	

	@Override
	public Facebook getFaceBookInstance() {
		// Depends on onCreate having created mFbAppBase; called before that, this throws
		// NullPointerException.
		return mFbAppBase.getFaceBookInstance();
	}
	
	public static void userTrack(String subGroup, String title, String uri) {
		
		Log.v("UserTrack", "subGroup:" + subGroup);
		Log.v("UserTrack", "title:" + title);
		Log.v("UserTrack", "uri:" + uri);
		
		WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();

		Map<String, String> customData = new HashMap<String, String>();
		// The subgroup travels with the screen view as custom data under the WT.cg_s key.
		customData.put("WT.cg_s",subGroup);
		
		try {
			wtEvent.onScreenView(
			    uri, 
			    title,
			    "view",
			    customData,
			    "#prime");
		} catch (IllegalWebtrendsParameterValueException e) {
			Log.v("UserTrack", "error:" + e.getMessage());
			e.printStackTrace();
		}
	}

}
