/*
 * Detail screen for photo news: items come from the photo-news channel screen's singleton, each
 * shown in a photo-with-caption fragment, with templateId 3 and the action bar requested.
 * Selecting a page moves the channel pager by the strategy's offset, then either restarts auto
 * play or enters full screen, depending on flags held by the superclass, before the superclass
 * handles the selection.
 */
package rthk.prime.content.detail;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import rthk.prime.content.AbstractDetailFrag;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.AbstractPhotoDetailFragWithCaptionInDialog;
import rthk.prime.content.channel.PhotoNewsChannelFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public class PhotoNewsDetailFragAct extends AbstractDetailFragAct{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		templateId = 3;
		Log.i("gg", "Enter PhotoNews detail");	
		// Auto play starts immediately at creation when the auto_play flag is 1.
		if(auto_play==1){
			    autoPlay();
		}
	}

	@Override
	protected Channel getChannel() {
		return PhotoNewsChannelFragAct.getInstance().channel;
	}
	
	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(NewsItem newsItem) {
		return new PhotoNewsDetailFrag(newsItem);
	}
	
	@Override
	public int shouldShowActionBar(){
		return 1;
	}

	public static class PhotoNewsDetailFrag extends AbstractPhotoDetailFragWithCaptionInDialog{
		public PhotoNewsDetailFrag(NewsItem mNewsItem){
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
        ViewPager channelPager = PhotoNewsChannelFragAct.getInstance().mPager;
        // The channel pager is moved only when the channel screen has one.
        if(channelPager!=null){
        // The new channel page is the current one plus the strategy's offset, e.g. 3 plus 0 stays
        // at 3.
        channelPager.setCurrentItem(channelPager.getCurrentItem()+PhotoNewsChannelFragAct.getInstance().mPublishmentStrategy.checkChannelPageSwipe(position,channelPager.getCurrentItem()));
        }
        // auto_play wins: full screen starts only when auto_play is not 1 and full_screen is 1.
        if(auto_play==1)
        {
        	autoPlay();
        } else if (full_screen==1){
        startFullScreen();

        }
        super.onPageSelected(position);
    }
}
