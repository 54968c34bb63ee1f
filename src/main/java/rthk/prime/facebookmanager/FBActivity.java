package rthk.prime.facebookmanager;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;

/**
 * Hands Facebook access through to the application, so every screen shares one instance.
 */
public class FBActivity extends Activity implements FacebookManager{

	
	private FacebookActivityBase mFbActBase = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application is attached only once the activity is created, not in its constructor.
		mFbActBase = new FacebookActivityBase(this, (FBTestApplication) getApplication()); 

	}
	
	@Override
	public Facebook getFaceBookInstance() {
		return mFbActBase.getFaceBookInstance();
	}
	
}
