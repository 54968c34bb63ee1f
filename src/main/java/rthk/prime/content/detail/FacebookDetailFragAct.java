/*
 * Shows Facebook channel items in the detail pager. The activity builds one FacebookDetailFrag per
 * NewsItem and reads the item list from FacebookChannelFragAct's static channel. When a detail
 * page is selected, it also moves that channel screen's pager by the offset its publishment
 * strategy returns. The fragment sets the title at the saved font size and fixes the photo frame
 * size before the base class fills in the rest.
 */
package rthk.prime.content.detail;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.content.AbstractDetailFrag;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.AbstractPhotoDetailFragWithCaptionInDialog;
import rthk.prime.content.channel.FacebookChannelFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public class FacebookDetailFragAct extends AbstractDetailFragAct {

	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(
			NewsItem newsItem) {
		return new FacebookDetailFrag(newsItem);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("gg", "Enter Facebook detail");
		// Set after super.onCreate, so anything that reads templateId during the base onCreate
		// still sees the earlier value.
		templateId = 2;
	}
	
	public static class FacebookDetailFrag extends AbstractPhotoDetailFragWithCaptionInDialog {

		public FacebookDetailFrag(NewsItem newsItem) {
			super(newsItem);
		}
		
		@InjectView(R.id.tvTitle) TextView mTitle;

		@Override
		protected void onViewCreated(View templateView, NewsItem newsItem) {
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			if ( newsItem.title!=null){
				mTitle.setText(newsItem.title);
				// The size is in sp and comes from the font size preference, falling back to
				// fontsize_small; a null title leaves both the text and the size as laid out.
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP
						, pref.getInt(
								getString(R.string.fontsize_pref), 
								getResources().getInteger(R.integer.fontsize_small)));
			}
			
			// The cast requires mImage's parent to be a FrameLayout; any other parent throws
			// ClassCastException here.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mImage.getLayoutParams();
			
			// Layout params are in pixels, so the image is 400 by 400 pixels on every screen
			// density; this runs before super.onViewCreated.
			params.height = 400;
			params.width = 400;
			mImage.setLayoutParams(params);
			
			super.onViewCreated(templateView, newsItem);
		}
	}
	
	
	@Override
	protected Channel getChannel() {
		return FacebookChannelFragAct.channel;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Needs a live FacebookChannelFragAct instance; the strategy's result is added to the
		// channel pager's current index, e.g. current 3 and offset 1 gives 4, and offset 0 leaves
		// it in place.
		ViewPager channelPager = FacebookChannelFragAct.getInstance().mPager;
		channelPager.setCurrentItem(channelPager.getCurrentItem()+
				FacebookChannelFragAct.getInstance().mPublishmentStrategy.checkChannelPageSwipe(
						position, channelPager.getCurrentItem()));
		
		super.onPageSelected(position);
	}

}
