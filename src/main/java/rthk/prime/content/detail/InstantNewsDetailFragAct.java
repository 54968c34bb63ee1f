/*
 * Detail screen for instant news items: it reads its item list from the instant-news channel
 * screen's singleton and builds a photo-with-caption fragment for each item. On page selection it
 * first records the item's id as read, then shifts the channel screen's pager by the offset the
 * channel's publishment strategy returns, and only then lets the superclass handle the selection.
 * On resume it sends a tracking event for the item on the current page.
 */
package rthk.prime.content.detail;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import rthk.prime.RTHKApplication;
import rthk.prime.content.AbstractDetailFrag;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.AbstractPhotoDetailFragWithCaptionInDialog;
import rthk.prime.content.channel.InstantNewsChannelFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.readedindicatormanager.ReadedIndicaotrManager;

public class InstantNewsDetailFragAct extends AbstractDetailFragAct{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned after super.onCreate returns, so any work the superclass does in onCreate still
		// sees the earlier value.
		templateId = 1;
		Log.i("gg", "Enter InstantNews detail");
	}

	@Override
	protected Channel getChannel() {
		// The items of this channel are what the pager positions index, both here and in onResume.
		return InstantNewsChannelFragAct.getInstance().channel;
	}
	
	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(NewsItem newsItem) {
		return new InstantNewsDetailFrag(newsItem);
	}


	public static class InstantNewsDetailFrag extends AbstractPhotoDetailFragWithCaptionInDialog{
		public InstantNewsDetailFrag(NewsItem mNewsItem){
			super(mNewsItem);
		}
	}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
    @Override
    public void onPageSelected(int position) {
          // Marks the selected item as read before anything else; position indexes
          // getChannel().items, so it must lie inside that list.
          ReadedIndicaotrManager.getInstance().addReaded(getChannel().items.get(position).id);
          if(InstantNewsChannelFragAct.getInstance()!=null)
          {
        ViewPager channelPager = InstantNewsChannelFragAct.getInstance().mPager;
        // checkChannelPageSwipe yields an offset added to the channel pager's current page, e.g.
        // current page 4 and an offset of 1 move it to page 5, while 0 leaves it in place.
        channelPager.setCurrentItem(channelPager.getCurrentItem()+InstantNewsChannelFragAct.getInstance().mPublishmentStrategy.checkChannelPageSwipe(position,channelPager.getCurrentItem()));
          }
        // The superclass handler runs last, after the read mark and the channel sync.
        super.onPageSelected(position);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	// The tracked path ends with the id of the item on the current page, e.g. id 123 gives
    	// /page/instantnews/listing/123.
    	RTHKApplication.userTrack("Instant News","Listing","/page/instantnews/listing/"+getChannel().items.get(mPager.getCurrentItem()).id);

    }

}
