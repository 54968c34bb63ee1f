/*
 * Detail screen for podcast items, each shown in a video fragment, with one current video shared
 * across all pages through a static field. A newly updated fragment pauses the previous video
 * before taking its place, and any horizontal drag pauses it and shows a blocker over it. Page
 * selection lets the superclass act first, then tries to sync the channel pager, ignoring any
 * exception. A Download menu action finds the fragment at the current page, queues its video or
 * enclosure URL, shows a toast with the outcome and, for certain channel ids, sends a tracking
 * event.
 */
package rthk.prime.content.detail;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import rthk.prime.R;
import rthk.prime.RTHKApplication;
import rthk.prime.content.AbstractDetailFrag;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.AbstractVideoDetailFrag;
import rthk.prime.content.channel.PodcastChannelFragAct;
import rthk.prime.downloadmanager.DownloadManager;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.widget.CustomVideoView;

public class PodcastDetailFragAct extends AbstractDetailFragAct{

	int channelId = 0 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Falls back to 0 when the intent has no id extra; this field is distinct from channelID,
        // which the download tracking reads.
        channelId = getIntent().getIntExtra("id", 0);
		templateId = 4;
		Log.i("gg", "Enter Podcast detail");
	}

	@Override
	protected Channel getChannel() {
		return PodcastChannelFragAct.getInstance().channel;
	}
	
	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(NewsItem newsItem) {
		return new PodcastDetailFrag(newsItem);
	}

	public static class PodcastDetailFrag extends AbstractVideoDetailFrag{
		public PodcastDetailFrag(NewsItem mNewsItem){
			super(mNewsItem);
		}
		
		@Override
		protected void updateCurrentPlayingVideo() {
			// Pausing the old video before replacing it stops the previous fragment's playback
			// when this fragment's mVideo becomes current.
			if(mCurrentVideo!=null){
				mCurrentVideo.pause();
			}
			mCurrentVideo = mVideo;
		}
	}
	
	/**
	 * Static, so it is shared by every fragment and outlives any one of them; it is null until a
	 * fragment first updates it.
	 */
	public static CustomVideoView mCurrentVideo;
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    	// positionOffset is 0 only when a page rests exactly in place, so any partial swipe pauses
    	// the current video and covers it with the blocker.
    	if( positionOffset!= 0 && mCurrentVideo!=null){
    		mCurrentVideo.pause();
    		mCurrentVideo.setBlockerWhenScroll();
    	}
    }
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Any exception while syncing the channel pager, such as a missing channel screen, is
        // swallowed so page selection still completes.
        try {
        ViewPager channelPager = PodcastChannelFragAct.getInstance().mPager;
        channelPager.setCurrentItem(channelPager.getCurrentItem()+PodcastChannelFragAct.getInstance().mPublishmentStrategy.checkChannelPageSwipe(position,channelPager.getCurrentItem()));
        } catch(Exception e){
        	
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        // The title "Download" is also how onMenuItemSelected recognises this item, so both
        // literals must stay equal.
        menu.add("Download").setIcon(R.drawable.icon_download)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getTitle().equals("Download")){
		      NewsItem newsItem = null;
	          // Scans created fragments for the one whose index equals the pager's current page;
	          // if several match the last one wins, and if none does newsItem stays null.
	          for(int i=0;i<mFragCreated.size();i++) {
	              if(mFragCreated.get(i).index==mPager.getCurrentItem()){ 
	                newsItem = mFragCreated.get(i).mNewsItem ;
	              }
	          }
		String downloadLinkString;
		if(newsItem.video!=null){
			downloadLinkString=newsItem.video;
		}else{
			downloadLinkString=newsItem.enclosure.url;	
		}
		Log.i("gg", "download link: "+downloadLinkString);
		
		// A return of -1 from addDownloadItem is reported as already present, any other value as
		// added; the URL repeats the choice above, the video if non-null, otherwise the enclosure
		// URL.
		if(DownloadManager.getInstance().addDownloadItem(newsItem.video!=null?newsItem.video:newsItem.enclosure.url, newsItem.title, titleString, newsItem.pubdate)==-1){
			Toast.makeText(this, this.getResources().getString(R.string.download_exist), Toast.LENGTH_SHORT).show();
		}else{
		    Toast.makeText(this, this.getResources().getString(R.string.download_added), Toast.LENGTH_SHORT).show();
		    
		    // Only channel ids 2, 7, 9 and 11 send a download tracking event; any other id adds
		    // the download without one.
		    if(this.channelID==2){ 
				RTHKApplication.userTrack("Video News", "Streaming", "media/download/videonews/"+newsItem.id);
			}
			else if(this.channelID==7)
			{
				RTHKApplication.userTrack("Video Podcast", "Streaming", "media/download/videopodcast/"+newsItem.id);
			}
			else if(this.channelID==9)
			{
				RTHKApplication.userTrack("HK.300", "Streaming", "media/download/hk300/"+newsItem.id);
			}
			else if(this.channelID==11)
			{
				RTHKApplication.userTrack("Old Video", "Streaming", "media/download/oldvideo/"+newsItem.id);
			}
		}
		
		}
		// The superclass sees every menu selection, Download included.
		return super.onMenuItemSelected(featureId, item);
	}
	
}
