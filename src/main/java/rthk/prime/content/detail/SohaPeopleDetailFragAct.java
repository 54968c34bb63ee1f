/*
 * Shows a Soha people news item as a detail page in a swipeable pager, with the title,
 * description, publish time and profile photo, and keeps the channel list's pager in step with
 * each swipe. The activity builds one SohaPeopleDetailFrag per NewsItem. That fragment fills the
 * text at once, then posts a Runnable that sets the photo 100 ms later. Tapping the photo opens
 * the full-screen viewer, with the item's title as the caption. The channel and the list pager
 * come from SohaChannelFragAct.getInstance().
 */
package rthk.prime.content.detail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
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

public class SohaPeopleDetailFragAct extends AbstractDetailFragAct {

	public static class SohaPeopleDetailFrag extends AbstractDetailFrag {

		@InjectView(R.id.tvTitle)
		TextView mTitle;

		@InjectView(R.id.tvDesc)
		TextView mDesc;
		@InjectView(R.id.advancedImageView1)
		AdvancedImageView mImage;
		@InjectView(R.id.tvTime)
		TextView mTime;
		
		Handler handler = new Handler();
		// Loads the profile image shortly after the view is created
		Runnable updateTimer = new Runnable() {
			@Override
			public void run() {
				// With no profile photo, the image view keeps whatever the layout gives it and has
				// no click handler.
				if (mNewsItem.profile_photo != null) {
					mImage.setImageHttpUrl(mNewsItem.profile_photo);
					mImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent mIntent = new Intent(getActivity(),
									FullScreenImageViewer.class);
							mIntent.putExtra("url", mNewsItem.profile_photo);
							mIntent.putExtra("caption",
									mNewsItem.title);
							startActivity(mIntent);

						}
					});

				}
				// Drops any other queued copy of this Runnable, so the photo and listener are set
				// once per post.
				handler.removeCallbacks(updateTimer);
			}
		};

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			// Cancels a pending photo load so it cannot run against a destroyed view.
			handler.removeCallbacks(updateTimer);

		}

		public SohaPeopleDetailFrag(NewsItem mNewsItem) {
			super(mNewsItem);
		}

		@Override
		protected int getDetailLayoutId() {
			return R.layout.instantnewsdetail;
		}

		@Override
		protected void onViewCreated(View templateView, NewsItem newsItem) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// Changes the NewsItem passed in, so its image field now holds the profile photo URL
			// for any other code sharing that object.
			newsItem.image = newsItem.profile_photo;

			mTitle.setText(newsItem.title);
			// The size comes from the font-size preference, or fontsize_small if it is unset.
			mTitle.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					pref.getInt(getString(R.string.fontsize_pref), getResources()
							.getInteger(R.integer.fontsize_small)));
			mTitle.getPaint().setFakeBoldText(true);
			mDesc.setText(newsItem.description);
			mDesc.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					pref.getInt(getString(R.string.fontsize_pref), getResources()
							.getInteger(R.integer.fontsize_small)));
			// An unparseable publish time leaves "N/A" in the time field.
			try {
				mTime.setText(newsItem.getFormattedPublishTime(getActivity()));
			} catch (ParseException e) {
				e.printStackTrace();
				mTime.setText("N/A");
			}

			// Removing before posting keeps a repeated onViewCreated from queuing two loads.
			handler.removeCallbacks(updateTimer);
			handler.postDelayed(updateTimer, 100);

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i("gg", "Enter SohaLogo detail");
		templateId = 5;
		getSupportActionBar().setTitle(R.string.sohatitle);

	}

	@Override
	protected Channel getChannel() {
		// The detail pages share the Channel held by the Soha channel screen.
		return SohaChannelFragAct.getInstance().channel;
	}

	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(
			NewsItem newsItem) {
		return new SohaPeopleDetailFrag(newsItem);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		ViewPager channelPager = SohaChannelFragAct.getInstance().mPager;
		// Moves the list pager by the offset from checkChannelPageSwipe. For example, current page
		// 4 with an offset of -1 goes to page 3, and an offset of 0 keeps page 4.
		channelPager.setCurrentItem(channelPager.getCurrentItem()
				+ SohaChannelFragAct.getInstance().mPublishmentStrategy
						.checkChannelPageSwipe(position,
								channelPager.getCurrentItem()));
	}

	@Override
	public int shouldShowActionBar() {
		return 1;
	}

}
