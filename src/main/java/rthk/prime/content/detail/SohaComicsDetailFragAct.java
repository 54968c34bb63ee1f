/*
 * Detail screen for comic items, taking items from the Soha channel screen's singleton and setting
 * a fixed action bar title. Each fragment fills a photo-with-caption layout with the title, comic
 * description and publish time, sizing text from a font-size preference. A caption toggle expands
 * or collapses the description, and a layout listener hides the toggle when the text fits on one
 * line. The comic image loads through a handler callback posted 100 ms after the view is built and
 * cancelled when the view is destroyed; tapping the image opens a full-screen viewer.
 */
package rthk.prime.content.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavex.widget.AdvancedImageView;

import java.text.ParseException;

import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.content.AbstractDetailFrag;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.channel.SohaChannelFragAct;
import rthk.prime.fullscreenviewer.FullScreenImageViewer;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public class SohaComicsDetailFragAct extends AbstractDetailFragAct{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("gg", "Enter SohaComics detail");
        // Assigned after super.onCreate, as in the other detail screens, here with the value 5.
        templateId = 5;
        // Replaces whatever title the action bar had with the fixed comics title string.
        getSupportActionBar().setTitle(R.string.sohatitle);

    }

	@Override
	protected Channel getChannel() {
		return SohaChannelFragAct.getInstance().channel;
	}
	
	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(NewsItem newsItem) { 
		return new SohaComicsDetailFrag(newsItem);
	}
	
	@Override
	public int shouldShowActionBar(){
		return 1;
	}
	

	public static class SohaComicsDetailFrag extends AbstractDetailFrag{
		@InjectView(R.id.advancedImageView1) AdvancedImageView mImage;
		@InjectView(R.id.tvTitle) TextView mTitle;
		@InjectView(R.id.tvCaption) TextView mCaption;
		@InjectView(R.id.tvTime) TextView mTime;
		@InjectView(R.id.dialogswitch) ImageView mDialogswitch;
		
		public SohaComicsDetailFrag(NewsItem mNewsItem){
			super(mNewsItem);
		}

		@Override
		protected int getDetailLayoutId() {
			// Reuses the photo-news caption-dialog layout, so every view injected above must exist
			// in it.
			return R.layout.photonewsdetailwithcaptionindialog;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onViewCreated(View templateView, NewsItem newsItem) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			// Overwrites the generic image on the shared NewsItem with the comic photo. The change
			// stays on the item after this view is gone; the description is left for the People page.
			newsItem.image=newsItem.comics_photo;
			
			mTitle.setText(newsItem.title);
			
			// Size is in sp, read from the user's preference and falling back to the small size
			// integer when unset; the caption uses the same value.
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));
			// Fake bold thickens the glyphs through the paint, whatever the typeface.
			mTitle.getPaint().setFakeBoldText(true);

			
			mCaption.setText(newsItem.comics_description);
			mCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));

			
			// An unparseable date raises ParseException, and the time then shows N/A rather than
			// failing the whole view.
			try {
				mTime.setText(newsItem.getFormattedPublishTime(getActivity()));
			} catch (ParseException e) {
				e.printStackTrace();
				mTime.setText("N/A");
			}

            mDialogswitch.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // The tag holds the toggle's state: closed shows one caption line, opened up
                    // to 999, and each click swaps both the tag and the icon.
                    if(v.getTag().toString().equals("closed")){
                        v.setTag("opened");
                        ((ImageView)v).setImageResource(R.drawable.dialog_close);
                        mCaption.setMaxLines(999);

                    } else if(v.getTag().toString().equals("opened")){
                        v.setTag("closed");
                        ((ImageView)v).setImageResource(R.drawable.dialog_open);
                        mCaption.setMaxLines(1);
                    }
                }

            });

            mCaption.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                        int bottom, int oldLeft, int oldTop, int oldRight,
                        int oldBottom) {
                    // Lines are uncapped first so getLineCount reports the full description length
                    // rather than the collapsed one; the limit is then restored from the tag.
                    mCaption.setMaxLines(999);
                    // A caption of zero or one line has nothing to expand, so the toggle is hidden
                    // but keeps its space, being INVISIBLE rather than GONE.
                    if(((TextView)v).getLineCount()<=1){
                        mDialogswitch.setVisibility(View.INVISIBLE);
                    }
                    else{
                        mDialogswitch.setVisibility(View.VISIBLE);
                        if(mDialogswitch.getTag().toString().equals("closed")){
                            mCaption.setMaxLines(1);
                        } else{
                            mCaption.setMaxLines(999);
                        }
                    }
                }
            
            });
			// Load the comic image shortly after the view is set up
			handler.removeCallbacks(updateTimer);
			// Because any pending load was removed just before, a rebuilt view queues only one.
			handler.postDelayed(updateTimer, 100);
		}
	


	    /**
	     * Created with the fragment, so it posts to that thread's looper; postDelayed and both
	     * removal calls go through this same instance.
	     */
	    Handler handler = new Handler();
	    /**
	     * Runs once per post; the removeCallbacks at its end drops any copy of this runnable still
	     * queued.
	     */
	    Runnable updateTimer = new Runnable() {
	    	public void run() {

				// Loading depends on comics_photo being non-null, the image shown and passed to
				// the full-screen viewer.
				if (mNewsItem.comics_photo!=null){
					// Reads mNewsItem held by the fragment, not the newsItem argument given to
					// onViewCreated.
					mImage.setImageHttpUrl(mNewsItem.comics_photo);
					mImage.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// The viewer gets the comic URL and description as the url and caption
							// extras.
							Intent mIntent = new Intent(getActivity(), FullScreenImageViewer.class);
							mIntent.putExtra("url", mNewsItem.comics_photo);
							mIntent.putExtra("caption", mNewsItem.comics_description);
							startActivity(mIntent);
						}
						
					});
				}
	    		handler.removeCallbacks(updateTimer);
	    	}
	    };

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Cancels a load still pending when the view goes away, so run() does not touch mImage
			// after teardown.
			handler.removeCallbacks(updateTimer);
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        ViewPager channelPager = SohaChannelFragAct.getInstance().mPager;
        // After the superclass handles selection, the Soha channel pager moves by the strategy's
        // offset, e.g. page 2 with an offset of -1 goes to page 1.
        channelPager.setCurrentItem(channelPager.getCurrentItem()+SohaChannelFragAct.getInstance().mPublishmentStrategy.checkChannelPageSwipe(position,channelPager.getCurrentItem()));
    }


}
