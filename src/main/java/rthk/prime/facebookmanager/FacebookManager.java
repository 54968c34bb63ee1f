/*
 * Gives activities, fragments, dialogs and the application one way to reach a shared Facebook
 * object. The application-side base builds it in onCreate from a string resource. The activity,
 * fragment and dialog bases only keep the application, typed as a FacebookManager, and forward
 * each getFaceBookInstance call to it, so they all see the object the application built. Calls
 * made before the application's onCreate get null.
 */
package rthk.prime.facebookmanager;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.facebook.android.Facebook;

import rthk.prime.R;

public interface FacebookManager {
	
	
	/**
	 * 
	 * @return the shared Facebook instance
	 */
	public Facebook getFaceBookInstance();
	
	
	public static class FacebookActivityBase implements FacebookManager {

		FacebookManager mFacebookApplicationManager = null;
		
		/**
		 * The type bound requires the argument to be both an Application and a FacebookManager, so
		 * the forwarded call in getFaceBookInstance reaches an application-level instance.
		 */
		public <FBApp extends Application & FacebookManager> FacebookActivityBase(Activity activity, FBApp application) {
			
			mFacebookApplicationManager = application;
			
		}
		
		@Override
		public Facebook getFaceBookInstance() {
			return mFacebookApplicationManager.getFaceBookInstance();
		}
		
	}
	
	

	public static class FacebookFragmentBase implements FacebookManager {

		FacebookManager mFacebookApplicationManager = null;
		
		public <FBApp extends Application & FacebookManager> FacebookFragmentBase(Fragment fragment, FBApp application) {
			
			mFacebookApplicationManager = application;
			
		}
		
		@Override
		public Facebook getFaceBookInstance() {
			return mFacebookApplicationManager.getFaceBookInstance();
		}
		
	}
	
	public static class FacebookDialogBase implements FacebookManager {

		FacebookManager mFacebookApplicationManager = null;
		
		public <FBApp extends Application & FacebookManager> FacebookDialogBase(Dialog dialog, FBApp application) {
			
			mFacebookApplicationManager = application;
			
		}
		
		@Override
		public Facebook getFaceBookInstance() {
			return mFacebookApplicationManager.getFaceBookInstance();
		}
		
	}

	
	public static class FacebookApplicationBase implements FacebookManager {

		Application mApplication = null;
		
		private String APP_ID = "";
		
		Facebook mFacebook = null;
		
		public FacebookApplicationBase(Application app) {
			mApplication = app;
		}
		
		public void onCreate() {
			// The id is read here, not at construction: an application constructor has no resources yet.
			APP_ID = mApplication.getString(R.string.facebookid);
			mFacebook = new Facebook(APP_ID);
		}
		
		@Override
		public Facebook getFaceBookInstance() {
			// Null until onCreate has run; each onCreate call replaces the previous instance with
			// a new one.
			return mFacebook;
		}
		
	}

	
}
