/*
 * Plays the video file named by the "filepath" extra in a CustomVideoView in full-screen mode, and
 * shows a frame from that file as its preview image. The preview area's height is set to 1.5 times
 * the thumbnail's pixel height, and the home button finishes the activity.
 */
package rthk.prime.fullscreenviewer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.pelsavex.widget.AdvancedImageView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.widget.CustomVideoView;

@ContentView(R.layout.fullscreenvideo)
public class FullScreenVideoViewer extends RoboSherlockActivity {
	
	
		@InjectView(R.id.customVideoView)
		CustomVideoView mVideo;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// getExtras returns null when the intent carries no extras, so callers must always
			// pass filepath.
			String path = getIntent().getExtras().getString("filepath");
            mVideo.setVideoPath(path,CustomVideoView.FULL_SCREEN);
            // This returns null when no frame can be extracted.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            // The preview image view is made visible whether or not a thumbnail was found.
            mVideo.mPreview.getChildAt(0).setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideo.mPreview.getLayoutParams();
            if (thumb!=null) {
	            // For example, a thumbnail 96 pixels high gives a preview 144 pixels high; without
	            // a thumbnail the layout height stays as it was.
	            params.height = (int) (thumb.getHeight()*1.5);
	            mVideo.mPreview.setLayoutParams(params);
	            ((AdvancedImageView)mVideo.mPreview.getChildAt(0)).setImageBitmap(thumb);
            }
			
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.black));
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			if (item.getItemId() == android.R.id.home) {
				finish();
			}
			return true;
		}
}
