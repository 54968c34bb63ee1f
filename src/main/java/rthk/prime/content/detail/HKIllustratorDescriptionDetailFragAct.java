/*
 * Standalone screen for one illustrator's profile. onCreate fills the views from Intent extras.
 * The options menu offers a font size change and sharing through a ShareDialog built from the
 * shown text. The font size preference is listened to only between onResume and onPause. Each
 * resume and each change reapply the size by walking the content view tree. onConfigurationChanged
 * picks the background overlay by orientation, and onCreate calls it once so the starting
 * orientation gets its image.
 */
package rthk.prime.content.detail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.pelsavex.widget.AdvancedImageView;

import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.dialog.ShareDialog;
import rthk.prime.fontsizemanager.FontSizeManager;
import rthk.prime.fullscreenviewer.FullScreenImageViewer;
import rthk.prime.node.NewsItem;

public class HKIllustratorDescriptionDetailFragAct extends RoboSherlockActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener{

	@InjectView(R.id.tvDesc) TextView mDescription;
	@InjectView(R.id.tvTime) TextView mTime;
	@InjectView(R.id.tvTitle) TextView mTitle;
	@InjectView(R.id.advancedImageView1)  AdvancedImageView mProfilePic;
	@InjectView(R.id.content)  ViewGroup content;
	@InjectView(R.id.background)  ImageView background;
	SharedPreferences pref;
    String link;
    String ImageURL;
    ShareDialog shareDialog;
    public String titleString;
    /**
     * Passed to ShareDialog when sharing.
     */
    public int templateId = 769;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        Log.i("gg", "Enter HKIllustrator description detail");
        setContentView(R.layout.illustrator_description_detailfragact);
        
        final Intent intent = getIntent();
        mProfilePic.setImageHttpUrl(intent.getStringExtra("profile_pic"));
        titleString = getIntent().getStringExtra("channelName");
        // Kept in fields so the Share menu action can build a NewsItem later.
        ImageURL = intent.getStringExtra("profile_pic");
        link = intent.getStringExtra("link");
        mProfilePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent() ;
				
				mIntent.setClass(HKIllustratorDescriptionDetailFragAct.this ,FullScreenImageViewer.class);
				mIntent.putExtra("url", intent.getStringExtra("profile_pic"));
				mIntent.putExtra("caption", intent.getStringExtra("illustrator_name"));
				mIntent.putExtra("show_action_bar",0);
				mIntent.putExtra("auto_play" ,0);
				startActivity(mIntent);
			}
		});
        mDescription.setText(intent.getStringExtra("description"));
        mTime.setText(intent.getStringExtra("time"));
        mTitle.setText(intent.getStringExtra("illustrator_name"));
        mTitle.getPaint().setFakeBoldText(true);
        getSupportActionBar().setTitle(intent.getStringExtra("illustrator_name"));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.black));
		
		// Assigned in onCreate, which always runs before onResume and onPause use it.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Applies the overlay for the orientation at start, since the system calls this only on
		// later changes.
		onConfigurationChanged(getResources().getConfiguration());
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add("Font Size")
		.setIcon(R.drawable.icon_fontsize)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add("Share")
		.setIcon(R.drawable.icon_share)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId,
			com.actionbarsherlock.view.MenuItem item) {
		// Home finishes the activity but still falls through to the title checks and to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Items are matched by title, so these strings must equal the ones given to menu.add.
		if ( item.getTitle().equals("Font Size") ){
			FontSizeManager.changeFontSize(this);
		}else if ( item.getTitle().equals("Share") ){
			NewsItem tmp = new NewsItem();
			tmp.title = (String) mTitle.getText();
			tmp.description = (String) mDescription.getText();
			tmp.image = ImageURL;
			tmp.link = link;
			// Stored so that onResume can call tweet on it when ShareDialog.needTweet is set.
			shareDialog = new ShareDialog(this, 
					tmp,
					titleString,
					templateId,
					5);
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Paired with the register in onResume, so no callbacks arrive while the screen is paused.
		pref.unregisterOnSharedPreferenceChangeListener(this);
	  }
	
	@Override
	public void onResume(){
		super.onResume();
		
		pref.registerOnSharedPreferenceChangeListener(this);
		// Changes made while paused were not heard, so the current size is applied again on every
		// resume.
		onSharedPreferenceChanged(pref, getString(R.string.fontsize_pref));
		if(shareDialog != null && ShareDialog.needTweet){
			shareDialog.tweet();
		}
		
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Other preference keys are ignored.
		if (key.contentEquals(getString(R.string.fontsize_pref))){			
			int new_size = pref.getInt(key, getResources().getInteger(R.integer.fontsize_small));
			changeFontSize(new_size, content);
		}
	}

	/**
	 * Recurses through every nested ViewGroup. Untagged TextViews get new_size. Tag "title" gets
	 * new_size+5, e.g. 18 becomes 23. Tag "time" always gets fontsize_small minus 5, whatever
	 * new_size is. "constantsize" and any other tag keep their size.
	 */
	private void changeFontSize(int new_size, ViewGroup l) {
		for ( int i=0 ; i<l.getChildCount() ; ++i){
			if ( l.getChildAt(i) instanceof TextView ){
				TextView tmp = (TextView) l.getChildAt(i);
				if ( tmp.getTag() != null ){	// Combine fixed and controllable font size
					if ( tmp.getTag().equals("title")) {
						tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, new_size+5);
					}else if ( tmp.getTag().equals("time")) {
						tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
								getResources().getInteger(R.integer.fontsize_small)-5);
					}else if ( tmp.getTag().equals("constantsize")) {
						// Keeps its fixed size
					}
				}else{
					tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, new_size);
				}
			}
			
			if ( l.getChildAt(i) instanceof ViewGroup ){
				changeFontSize(new_size, (ViewGroup)l.getChildAt(i));
			}
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Orientations other than portrait and landscape leave the current background as it is.
		if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
			background.setImageResource(R.drawable.overlay_page_portiantaaaaaaa);
		}else if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			background.setImageResource(R.drawable.overlay_page_landscape);
		}
	}
}
