/*
 * Shows one image from the "url" extra in full screen, with the "caption" extra as the title, and
 * reports the user's navigation choice to the caller through the result intent. Tapping the image
 * or pressing home closes it. When "auto_play" is 1, a Handler posts finishTimer, which closes the
 * screen after five seconds with an auto_play result, and onDestroy removes that pending callback.
 * The Previous, Autoplay and Next items appear only when "show_action_bar" is 1, and each finishes
 * with result code 1 and a matching extra.
 */
package rthk.prime.fullscreenviewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.pelsavex.widget.AdvancedImageView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rthk.prime.R;

@ContentView(R.layout.fullscreenimage)
public class FullScreenImageViewer extends RoboSherlockActivity {

	@InjectView(R.id.fullscreen_image)
	AdvancedImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Plays the slide-in animation for this screen while the previous screen holds still.
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.black));
		getSupportActionBar().setHomeButtonEnabled(true);

		setContentView(R.layout.fullscreenimage);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// get data via the key
			String imageUrl = extras.getString("url");
			String caption = extras.getString("caption");
			if (caption != null) {
				getSupportActionBar().setTitle(caption);
			}
			if (imageUrl != null) {
				mImage.setImageHttpUrlWithNoAnimation(imageUrl);
				mImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				// getInt returns 0 for an absent key, so only an explicit 1 starts the timer;
				// removing the callback first keeps at most one close pending.
				if (extras.getInt("auto_play") == 1) {
					handler.removeCallbacks(finishTimer);
					handler.postDelayed(finishTimer, 5000);
					
					mImage.clearAnimation();
					Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
					mImage.startAnimation(myFadeInAnimation);
					
					
				}
			}
		}
	}

	private Handler handler = new Handler();

	private Runnable finishTimer = new Runnable() {
		public void run() {
			Intent mIntent = new Intent();
			mIntent.putExtra("auto_play", 1);
			// Result code 1 with auto_play set to 1 is the same signal the Autoplay menu item
			// sends.
			setResult(1, mIntent);
			finish();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);

	}

	@Override
	protected void onDestroy() {
		// A slideshow closed early must not close itself again later.
		handler.removeCallbacks(finishTimer);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// navigation items only when the caller asks for them
		if (getIntent().getIntExtra("show_action_bar", 0) == 1) {
			menu.add("Previous").setIcon(R.drawable.icon_prev).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Autoplay").setIcon(R.drawable.icon_slideshow).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add("Next").setIcon(R.drawable.icon_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		// Home finishes the activity, but with no break the title checks below still run.
		case android.R.id.home: {
			finish();
		}
		}

		if (getIntent().getIntExtra("show_action_bar", 0) == 1) {
			if (item.getTitle().equals("Previous")) {
				Intent mIntent = new Intent();
				mIntent.putExtra("previous", 1);
				setResult(1, mIntent);
				finish();
			} else if (item.getTitle().equals("Autoplay")) {
                // While auto-play is already running, Autoplay does nothing and the timer is left
                // to close the screen.
                if (getIntent().getExtras().getInt("auto_play") != 1) {
					Intent mIntent = new Intent();
					mIntent.putExtra("auto_play", 1);
					setResult(1, mIntent);
					finish();
                }
			} else if (item.getTitle().equals("Next")) {
				Intent mIntent = new Intent();
				mIntent.putExtra("next", 1);
				setResult(1, mIntent);
				finish();
			}
		}

		return true;
	}
}
