// Stand-in for the Facebook SDK's Facebook class: not the real SDK. It signs in at once, with no
// network, and its dialogs only show what they were given.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
	}

	/**
	 * Gives a made-up session valid for one hour and reports onComplete.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = "stand-in-token";
		mAccessExpires = System.currentTimeMillis() + 3600 * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/**
	 * Shows a plain FbDialog naming the action and its parameters, then reports onComplete.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		new FbDialog(context, action + " " + parameters, listener).show();
		listener.onComplete(new Bundle());
	}

	public void logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
