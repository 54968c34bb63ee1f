/*
 * Builds and shows the settings dialog: font size, clearing stored app data, Twitter login or
 * logout, two boolean preferences, and a Facebook login button. Each control reads its starting
 * state from the default SharedPreferences or FontSizeManager and writes changes back at once from
 * its listener, so there is no separate save step. Facebook support comes from a
 * FacebookDialogBase helper, to which this class delegates its FacebookManager method. The dialog
 * actually shown is a Builder-made AlertDialog stored in mDialog.
 */
package rthk.prime.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.LoginButton;
import com.pelsavex.widget.AdvancedImageView;

import java.io.File;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

import rthk.prime.HomePageFragAct;
import rthk.prime.R;
import rthk.prime.RTHKApplication;
import rthk.prime.TwitterLoginActivity;
import rthk.prime.facebookmanager.FacebookManager;
import rthk.prime.fontsizemanager.FontSizeManager;

public class SettingDialog extends AlertDialog implements FacebookManager {

	@InjectResource(R.string.setting_dialog_heading)
	String setting_dialog_heading;
	
	@InjectResource(R.string.dialog_button_ok)
	String dialog_button_ok;

	/**
	 * Replaced in the constructor by the dialog that is shown, so the Twitter handler's dismiss
	 * closes the visible dialog.
	 */
	AlertDialog mDialog = SettingDialog.this;
	
	FacebookManager.FacebookDialogBase mFbDialogBase = null;
	
	HomePageFragAct mActivity;
	
	SharedPreferences mPrefs;
	
	View layout;
	
	ImageButton loginTwitterButton;
	
	/**
	 * Passed unchanged to the Facebook LoginButton as the permission list it requests at login.
	 */
	String[] permissions = {"offline_access",
			"publish_stream",
			"user_photos",
			"publish_checkins",
			 "photo_upload",
			"user_likes"
	};
	
	public SettingDialog(final Context context) {
		super(context);

		RoboGuice.getInjector(context).injectMembersWithoutViews(SettingDialog.this);

		// The context must be a HomePageFragAct; its fields and application object are used below.
		mActivity = (HomePageFragAct) context;
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		LayoutInflater inflater = getLayoutInflater();
        layout = inflater.inflate(R.layout.setting_new,
                                  (ViewGroup) findViewById(R.id.setting_dialog));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				context.getResources().getStringArray(
						R.array.setting_dialog_text_size_small));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        Spinner fontSizeSpinner = (Spinner) layout.findViewById(R.id.fontsizespinnner);
        fontSizeSpinner.setAdapter(adapter);
        // The saved font size is used as an index into the spinner array, so it must lie within
        // the array's length.
        fontSizeSpinner.setSelection(FontSizeManager.getFontSize(context));
        fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// The selected index itself is what FontSizeManager stores, matching how it is
				// read back above.
				FontSizeManager.changeFontSize(context, position);
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {
			}
		});
        
		Button clearDataButton = (Button) layout.findViewById(R.id.cleardatabutton);
		clearDataButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, context.getResources().getString(R.string.cleardata), Toast.LENGTH_LONG).show();
				clearApplicationData();
			}
		});
		
		final ImageButton loginTwitterButton = (ImageButton) layout.findViewById(R.id.logintwitterbutton);
		final TextView loginTwitterTextView = (TextView) layout.findViewById(R.id.logintwittertv);
		// Logged-in state is judged only by whether the access token key exists in preferences,
		// not by its value.
		if(!prefs.contains(context.getString(R.string.twitter_access_token_pref))) {
			loginTwitterButton.setImageResource(R.drawable.twitter_connect);
			loginTwitterTextView.setText(R.string.setting_dialog_already_logout);
		} else {
			loginTwitterButton.setImageResource(R.drawable.twitter_logout);
			loginTwitterTextView.setText(R.string.setting_dialog_already_login);
		}
		loginTwitterButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// start TwitterLoginActivity when not logged in, otherwise log out
				if (!prefs.contains(context.getString(R.string.twitter_access_token_pref))) {
					Intent mIntent = new Intent(context, TwitterLoginActivity.class);
					// Before starting the login activity, the dialog is closed and the activity is
					// flagged through redrawSettingDialog.
					mDialog.dismiss();
					mActivity.redrawSettingDialog = true;
					mActivity.startActivity(mIntent);
				} else {
					// Logging out removes both the token and its secret, then updates the button
					// and label in place without closing the dialog.
					prefs.edit().remove(context.getString(R.string.twitter_access_token_pref)).commit();
					prefs.edit().remove(context.getString(R.string.twitter_access_token_secret_pref)).commit();
					
					loginTwitterButton.setImageResource(R.drawable.twitter_connect);
					loginTwitterTextView.setText(R.string.setting_dialog_already_logout);
				}
			}
		});
				
		CheckBox autoUpdateCheckBox = (CheckBox) layout.findViewById(R.id.autoUpdateCheckBox);
		// Both checkboxes default to false when their key has never been written.
		Boolean autoRefresh = prefs.getBoolean("autoRefresh", false);		
		autoUpdateCheckBox.setChecked(autoRefresh);
		autoUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				prefs.edit().putBoolean("autoRefresh", isChecked).commit();
				Log.v("SettingDialog", "autoRefreshCheckBox - isChecked: " + isChecked);
			}
		});
		
		CheckBox autoPlayCheckBox = (CheckBox) layout.findViewById(R.id.autoPlayCheckBox);
		Boolean autoPlay = prefs.getBoolean("autoplay", false);
		autoPlayCheckBox.setChecked(autoPlay);
		autoPlayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				prefs.edit().putBoolean("autoplay", isChecked).commit();
				Log.v("SettingDialog", "autoPlayCheckBox - isChecked: " + isChecked);
			}
		});
        
		//facebook initialization
		mFbDialogBase = new FacebookDialogBase(SettingDialog.this, (RTHKApplication) mActivity.getApplication());
		
		LoginButton loginFacebookButton = (LoginButton) layout.findViewById(R.id.loginfacebookbutton);
		TextView loginFacebookTextView = (TextView) layout.findViewById(R.id.loginfacebooktv);
		
		loginFacebookButton.init(mActivity, getFaceBookInstance(), permissions, loginFacebookTextView);	
		
		mDialog = new AlertDialog.Builder(context).setTitle(setting_dialog_heading).setView(layout).setPositiveButton(dialog_button_ok,
				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dismiss();
                    }
        
        }).create();
		
		mDialog.show();    
		
		// The layout's parent is read only after show(), once the dialog has placed the layout in
		// its window; the padding is set on that container.
		ViewGroup parent = (ViewGroup) (layout.getParent());
		
		parent.setPadding(12, 0, 12, 0);
	}
	
	public void clearApplicationData() {
		File cache = mActivity.getCacheDir();
		// The cache directory's parent is the app's data directory; every entry in it except lib
		// is deleted recursively, then AdvancedImageView is initialized again with the activity.
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
		AdvancedImageView.initialize(mActivity);
	}

	/**
	 * Deletes depth first: for a directory a holding b/f, it deletes f, then b, then a. It stops
	 * and returns false at the first child that cannot be deleted, leaving the rest in place; for
	 * a plain file it just returns the result of delete().
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	@Override
	public Facebook getFaceBookInstance() {
			
		return mFbDialogBase.getFaceBookInstance();
	}
	
}
