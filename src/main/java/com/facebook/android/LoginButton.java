package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import rthk.prime.R;

/**
 * Logs the Facebook session in or out. init() restores the saved session and shows its state, in
 * the image and, when a TextView is given, in its text; a click logs in or out.
 */
public class LoginButton extends ImageButton {

	private Activity mActivity;
	private Facebook mFb;
	private String[] mPermissions;
	private TextView mTextView;

	public LoginButton(Context context) {
		super(context);
	}
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity, Facebook fb, String[] permissions, TextView textView) {
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		mTextView = textView;
		SessionStore.restore(fb, activity);
		updateState();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFb.isSessionValid()) {
					mFb.logout(mActivity);
					SessionStore.save(mFb, mActivity);
					updateState();
				} else {
					login();
				}
			}
		});
	}

	/**
	 * True when the session is valid. Otherwise the log-in starts, its outcome goes to the
	 * SessionEvents auth listeners, and this returns false.
	 */
	public boolean likeHelper() {
		if (mFb.isSessionValid()) {
			return true;
		}
		login();
		return false;
	}

	private void login() {
		mFb.authorize(mActivity, mPermissions, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				SessionStore.save(mFb, mActivity);
				updateState();
				SessionEvents.onLoginSuccess();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				SessionEvents.onLoginError(e.getMessage());
			}

			@Override
			public void onError(DialogError e) {
				SessionEvents.onLoginError(e.getMessage());
			}

			@Override
			public void onCancel() {
				SessionEvents.onLoginError("Action Canceled");
			}
		});
	}

	private void updateState() {
		boolean loggedIn = mFb.isSessionValid();
		setImageResource(loggedIn ? R.drawable.twitter_logout : R.drawable.twitter_connect);
		if (mTextView != null) {
			mTextView.setText(loggedIn ? R.string.setting_dialog_already_login : R.string.setting_dialog_already_logout);
		}
	}
}
