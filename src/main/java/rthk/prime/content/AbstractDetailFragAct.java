/*
 * Shows a channel's news items as swipeable detail pages, one fragment per item, with the channel
 * and the fragment type supplied by a subclass through getChannel and
 * onConstructDetailFragByNewsItem. The pager adapter records each fragment it builds in
 * mFragCreated, tagged with its page index, and drops it again when the page is destroyed; the
 * Share menu item searches this list for the fragment on the current page. The full-screen viewer
 * is started for the current item, and its result moves the pager on for auto-play or one page
 * forward or back. Two broadcast receivers are registered in onCreate and unregistered in
 * onDestroy; they switch the pager between a full-screen and a normal layout.
 */
package rthk.prime.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

import java.util.Vector;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.RTHKApplication;
import rthk.prime.dialog.ShareDialog;
import rthk.prime.fontsizemanager.FontSizeManager;
import rthk.prime.fullscreenviewer.FullScreenImageViewer;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.widget.CustomViewPager;

/**
 * Of the page-change callbacks, only onPageSelected does any work.
 */
@ContentView(R.layout.detailfragact) 
public abstract class AbstractDetailFragAct extends RoboSherlockFragmentActivity implements ViewPager.OnPageChangeListener{
	@InjectView(R.id.background) protected ImageView background;
    @InjectView(R.id.pager2) protected CustomViewPager mPager;
    @InjectView(R.id.tvhahaha) public TextView tvTopSpace;
    @InjectView(R.id.tvVideoTitle) protected TextView tvVideoTitle;
    
    public String titleString;
    ShareDialog shareDialog;
    protected DetailAdapter mAdapter;
    /**
     * Each entry's index is the pager position it was built for, so more than one fragment may
     * share a position until destroyItem removes them.
     */
    public Vector<AbstractDetailFrag> mFragCreated = new Vector<AbstractDetailFrag>(); 
    /**
     * Holds a page index, not an item id: it is the position the pager opens on.
     */
    public int news_id = 0;
    /**
     * 1 while auto-play is stepping through pages; onActivityResult sets or clears it from the
     * viewer's result.
     */
    public int auto_play = 0;
    /**
     * Set to 1 when the viewer asked for the next or previous page, and back to 0 when the viewer
     * is cancelled or auto-play runs out of pages.
     */
    public int full_screen=0;
    /**
     * Passed to ShareDialog; this class never assigns it, so it stays 0 here.
     */
    public int templateId=0;
    /**
     * -1 means no channel id was passed; onPageSelected reads the extra again while it is still
     * -1.
     */
    public int channelID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
    	// The adapter has to be attached before setCurrentItem, or the pager has no pages to
    	// select; a missing "news_id" extra reads as 0, the first page.
    	mAdapter = new DetailAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        news_id = bundle.getInt("news_id");
        mPager.setCurrentItem(news_id);
        auto_play = bundle.getInt("auto_play");
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.black));
        
        tvVideoTitle.setVisibility(View.VISIBLE);
        mPager.setBackgroundColor(Color.TRANSPARENT);
        // These receivers must stay paired with the unregisterReceiver calls in onDestroy.
        IntentFilter filterReceiveFullScreen = new IntentFilter("com.pccw.pelsavex.voicemail.ACTION_FULL_SCREEN");
        registerReceiver(mReceiveFullScreen, filterReceiveFullScreen);
        IntentFilter filterReceiveNormalScreen = new IntentFilter("com.pccw.pelsavex.voicemail.ACTION_NORMAL_SCREEN");
        registerReceiver(mReceiveNormalScreen, filterReceiveNormalScreen);
        
        channelID = getIntent().getIntExtra("channelId", -1);
        titleString = getIntent().getStringExtra("channelName");
        // With no "channelName" extra the action bar keeps its default title, and ShareDialog
        // receives a null title.
        if (titleString != null ) {
        	getSupportActionBar().setTitle(titleString);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    // Menu items carry no ids, and onMenuItemSelected matches them by title, so these strings
	    // must stay equal to the ones compared there.
	    menu.add("Font Size")
	    .setIcon(R.drawable.icon_fontsize)
	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    menu.add("Share")
	    .setIcon(R.drawable.icon_share)
	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) finish();
		
		if(item.getTitle().equals("Font Size")){
			FontSizeManager.changeFontSize(this);
		} else if(item.getTitle().equals("Share")){
			// Builds the dialog from the fragment whose stored index equals the current page; if
			// several match, the last one wins, and if none matches, shareDialog keeps its earlier
			// value.
			for(int i=0;i<mFragCreated.size();i++){
				if(mFragCreated.get(i).index == mPager.getCurrentItem()){
					shareDialog = new ShareDialog(this,mFragCreated.get(i).mNewsItem,titleString,templateId,channelID);
				}
			}
		} 
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape swap the overlay image; any other orientation leaves the
        // current one in place.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	background.setImageResource(R.drawable.overlay_page_portiantaaaaaaa);
        } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	background.setImageResource(R.drawable.overlay_page_landscape);
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int arg0) {
        
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) { 

    }

    @Override
    public void onPageSelected(int position) {
    	Log.i("gg", "channelID" + channelID + "onpageselected" + position);

	 	try {
	 		// The id is read again here for the case where it was not available when onCreate ran.
	 		if(channelID ==-1 ){
	 			channelID = getIntent().getIntExtra("channelId", -1);
	 		}
	 		// An exception here, such as a position past the end of the item list, is caught
	 		// below, so paging goes on without tracking.
	 		NewsItem item = getChannel().items.get(position);
	 
	 		// Ids 1 to 14 each map to a tracking category and a path ending in the item id, e.g.
	 		// channel 3 with item id 42 gives "/page/photonews/listing/42"; any other id sends
	 		// nothing.
	 		if(channelID==1){
	 			RTHKApplication.userTrack("RTHK Facebook", "Listing", "/page/rthkfacebook/listing/" + item.id);
	 		}else if(channelID==2){
	 			RTHKApplication.userTrack("Video News", "Listing", "/page/videonews/listing/" + item.id);
	 		}else if(channelID==3){
	 			RTHKApplication.userTrack("Photo News", "Listing", "/page/photonews/listing/" + item.id);
	 		}else if(channelID==4){
	 			RTHKApplication.userTrack("Instant News", "Listing", "/page/instantnews/listing/" + item.id);
	 		}else if(channelID==5){
	 			RTHKApplication.userTrack("Illustrator", "Listing", "/page/illustrator/listing/" + item.id);
	 		}else if(channelID==6){
	 			RTHKApplication.userTrack("RTHK+", "Listing", "/page/rthkplus/listing/" + item.id);
	 		}else if(channelID==7){
	 			RTHKApplication.userTrack("Video Podcast", "Listing", "/page/videopodcast/listing/" + item.id);
	 		}else if(channelID==8){
	 			RTHKApplication.userTrack("Programme Photo", "Listing", "/page/progphoto/listing/" + item.id);
	 		}else if(channelID==9){
	 			RTHKApplication.userTrack("HK.300", "Listing", "/page/hk300/listing/" + item.id);
	 		}else if(channelID==10){
	 			RTHKApplication.userTrack("News Blog", "Listing", "/page/newsblog/listing/" + item.id);
	 		}else if(channelID==11){
	 			RTHKApplication.userTrack("Old Video", "Listing", "/page/oldvideo/listing/" + item.id);
	 		}else if(channelID==12){
	 			RTHKApplication.userTrack("Old Photo", "Listing", "/page/oldphoto/listing/" + item.id);
	 		}else if(channelID==13){
	 			RTHKApplication.userTrack("Dynasty Comic", "Listing", "/page/dynastycomic/listing/" + item.id);
	 		}else if(channelID==14){
	 			RTHKApplication.userTrack("Politics Comic", "Listing", "/page/politicscomic/listing/" + item.id);
	 		}
	 	} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	
	
	/**
	 * Builds pages on demand from the subclass's channel items; a state adapter keeps only the
	 * saved state of pages that are off screen.
	 */
	protected class DetailAdapter extends FragmentStatePagerAdapter {
        public DetailAdapter(FragmentManager fm) {
            super(fm); 
        } 

        @Override
        public Fragment getItem(int index) { 
        	// The page index is stamped on the fragment and registered so the Share action can
        	// find the fragment by position.
        	AbstractDetailFrag tmp = onConstructDetailFragByNewsItem(getChannel().items.get(index));
        	tmp.index = index;
        	mFragCreated.add(tmp);
            return tmp;
        }

        @Override
        public int getCount() {
            // The count is read from the live item list on each call, so it follows whatever list
            // getChannel returns at that moment.
            return getChannel().items.size();
        }
        
        @Override
        public int getItemPosition(Object object)
        {
           // POSITION_NONE makes the pager rebuild every page when the data changes instead of
           // reusing existing fragments.
           return POSITION_NONE;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removes every entry for this position; i-- steps back after a removal so the element
            // that shifted into slot i is checked too, e.g. indices [2,3,3] at position 3 leaves
            // [2].
            for(int i=0;i<mFragCreated.size();i++){
            	if(mFragCreated.get(i).index == position){
            		mFragCreated.remove(i--);
            	}
            }
        }
    }
    
	protected abstract Channel getChannel();
    protected abstract AbstractDetailFrag onConstructDetailFragByNewsItem(NewsItem item);
    
    /**
     * Sent to the viewer as "show_action_bar"; subclasses can override the default of 0.
     */
    public int shouldShowActionBar(){
    	return 0;
    }
    
    public void autoPlay(){
    	// Auto-play asks the viewer to auto-play (1), while startFullScreen opens a plain view
    	// (0).
    	startFullScreenImageViewerActivityForResult(1);
    }
    
    public void startFullScreen(){
    	startFullScreenImageViewerActivityForResult(0);
    }
    
    /**
     * shouldAutoplay is 1 for auto play, 0 for a plain view. Request code is always 1, which
     * onActivityResult checks. An item whose page has not yet copied its photo into image shows
     * the photo.
     */
    public void startFullScreenImageViewerActivityForResult(int shouldAutoplay){
    	Intent mIntent = new Intent(AbstractDetailFragAct.this,FullScreenImageViewer.class);
    	// Uses the current page as the index into the channel items, so pages and items must stay
    	// in the same order.
    	NewsItem item = getChannel().items.get(mPager.getCurrentItem());
        mIntent.putExtra("url", item.image != null ? item.image : item.photo);
        mIntent.putExtra("caption",item.caption);
        mIntent.putExtra("show_action_bar", shouldShowActionBar());
        mIntent.putExtra("auto_play", shouldAutoplay);
        startActivityForResult(mIntent, 1);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled viewer clears both flags, whatever the request code.
    	if(resultCode == Activity.RESULT_CANCELED){
    		auto_play=0;
        	full_screen=0;
    	}else if (requestCode == 1) {
	            auto_play = data.getIntExtra("auto_play", 0);
	            int next = data.getIntExtra("next",0);
	            int previous = data.getIntExtra("previous",0);
	            
	            if (auto_play==1) {
	            	// Auto-play stops on the last page: with 5 items and current page 4, 5 == 4+1,
	            	// so both flags are cleared; otherwise the pager moves one page on.
	            	if(getChannel().items.size() == mPager.getCurrentItem()+1){
	            		auto_play=0;
	                	full_screen=0;
	            	}else{
	            		mPager.setCurrentItem(mPager.getCurrentItem()+1);
	            		auto_play=1;
	            	}
	            } else if(next==1) {
	            	// Next and previous each move the pager by one page and mark full-screen mode.
	            	full_screen=1;
	            	mPager.setCurrentItem(mPager.getCurrentItem()+1);
	            } else if (previous ==1){
	            	full_screen=1;
	            	mPager.setCurrentItem(mPager.getCurrentItem()-1);
	            }
    	}
    	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(mReceiveFullScreen);
    	unregisterReceiver(mReceiveNormalScreen);
    }
    
    /**
     * Hides the title and top spacer, lets the pager fill the height with no padding, and paints
     * it black.
     */
    private BroadcastReceiver mReceiveFullScreen = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	tvVideoTitle.setVisibility(View.GONE);
        	tvTopSpace.setVisibility(View.GONE);
        	mPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 17.0f));
        	mPager.setPadding(0, 0, 0, 0);
        	mPager.setBackgroundColor(Color.BLACK);
        }
    };
    
    /**
     * Undoes the full-screen receiver: restores the title and spacer, wrap-content height,
     * 40/0/40/10 padding and a transparent background.
     */
    private BroadcastReceiver mReceiveNormalScreen = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	tvVideoTitle.setVisibility(View.VISIBLE);
        	tvTopSpace.setVisibility(View.VISIBLE);
        	mPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 17.0f));
        	mPager.setPadding(40, 0, 40, 10);
        	mPager.setBackgroundColor(Color.TRANSPARENT);
        }
    };
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // ShareDialog.needTweet is a static flag, so a pending tweet from the last share dialog
        // built here is sent when the activity comes back to the foreground.
        if(shareDialog != null && ShareDialog.needTweet ){
        	shareDialog.tweet();
        }
    }
    
}
