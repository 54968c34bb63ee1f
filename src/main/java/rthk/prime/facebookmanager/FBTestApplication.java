/*
 * Application that owns the one shared Facebook object: the constructor only wraps itself in a
 * FacebookApplicationBase, whose onCreate builds the instance, so getFaceBookInstance returns null
 * before onCreate.
 */
package rthk.prime.facebookmanager;

import android.app.Application;

import com.facebook.android.Facebook;

public class FBTestApplication extends Application implements FacebookManager{

	private FacebookApplicationBase mFbAppBase = null;
	
	public FBTestApplication() {
		
		mFbAppBase = new FacebookApplicationBase(this);
		
	}
	
	public Facebook getFaceBookInstance() {
		
		return mFbAppBase.getFaceBookInstance();
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mFbAppBase.onCreate();
	}
	
}
