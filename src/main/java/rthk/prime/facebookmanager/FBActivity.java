package rthk.prime.facebookmanager;

import android.app.Activity;

import com.facebook.android.Facebook;

/**
 * Hands Facebook access through to the application, so every screen shares one instance.
 */
public class FBActivity extends Activity implements FacebookManager{

	
	private FacebookActivityBase mFbActBase = null;
	
	public FBActivity() {
		
		mFbActBase = new FacebookActivityBase(this, (FBTestApplication) getApplication()); 

	}
	
	@Override
	public Facebook getFaceBookInstance() {
		return mFbActBase.getFaceBookInstance();
	}
	
}
