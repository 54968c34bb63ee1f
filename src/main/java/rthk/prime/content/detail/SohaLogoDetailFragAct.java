/*
 * Shows a Soha logo news item as a detail page inside a swipeable pager and keeps the channel
 * list's pager in step with each swipe. The activity builds one SohaLogoDetailFrag per NewsItem.
 * That fragment fills the title, caption and publish time at once, then posts a Runnable that sets
 * the logo image 100 ms later and lets a tap open it full screen. The tag on the switch icon
 * records whether the caption is collapsed or expanded, and a layout listener reads that tag each
 * time the caption is laid out. The channel and the list pager both come from
 * SohaChannelFragAct.getInstance().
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

public class SohaLogoDetailFragAct extends AbstractDetailFragAct {

	public static class SohaLogoDetailFrag extends AbstractDetailFrag {

		@InjectView(R.id.tvTitle)
		TextView mTitle;

		@InjectView(R.id.tvCaption)
		TextView mCaption;
		@InjectView(R.id.advancedImageView1)
		AdvancedImageView mImage;
		@InjectView(R.id.tvTime)
		TextView mTime;
		@InjectView(R.id.dialogswitch)
		ImageView mDialogswitch;
		
		Handler handler = new Handler();
		// Loads the logo image shortly after the view is created
		Runnable updateTimer = new Runnable() {
			@Override
			public void run() {
				if (mNewsItem.logo_photo != null) {
					mImage.setImageHttpUrl(mNewsItem.logo_photo);
					mImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent mIntent = new Intent(getActivity(),
									FullScreenImageViewer.class);
							mIntent.putExtra("url", mNewsItem.logo_photo);
							mIntent.putExtra("caption",
									mNewsItem.logo_description);
							startActivity(mIntent);

						}
					});

				}
				// Drops any other queued copy of this Runnable, so a repeat post does not set the
				// image and click listener a second time.
				handler.removeCallbacks(updateTimer);
			}
		};

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			// Stops a pending image load from touching mImage after the view is gone.
			handler.removeCallbacks(updateTimer);

		}

		public SohaLogoDetailFrag(NewsItem mNewsItem) {
			super(mNewsItem);
		}

		@Override
		protected int getDetailLayoutId() {
			return R.layout.photonewsdetailwithcaptionindialog;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onViewCreated(View templateView, NewsItem newsItem) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// Writes into the NewsItem passed in, so other holders of the same object also see
			// logo_photo as its image.
			newsItem.image = newsItem.logo_photo;
			// An empty or null description falls back to the logo description; a non-empty one is
			// kept.
			if (newsItem.description == null || newsItem.description.equals("")) {
				newsItem.description = newsItem.logo_description; 
			}
			mTitle.setText(newsItem.title);
			// The size comes from the font-size preference, or fontsize_small if it is unset.
			mTitle.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					pref.getInt(getString(R.string.fontsize_pref), getResources()
							.getInteger(R.integer.fontsize_small)));
			mTitle.getPaint().setFakeBoldText(true);
			mCaption.setText(newsItem.logo_description);
			mCaption.setTextSize(
					TypedValue.COMPLEX_UNIT_SP,
					pref.getInt(getString(R.string.fontsize_pref), getResources()
							.getInteger(R.integer.fontsize_small)));
			// A publish time that fails to parse shows "N/A" instead of failing the whole page.
			try {
				mTime.setText(newsItem.getFormattedPublishTime(getActivity()));
			} catch (ParseException e) {
				e.printStackTrace();
				mTime.setText("N/A");
			}

			// Clears any earlier post first, so a second onViewCreated queues one load, not two.
			handler.removeCallbacks(updateTimer);
			handler.postDelayed(updateTimer, 100);

			// Expects the switch to carry a tag whose text is "closed" or "opened"; any other text
			// does nothing. 999 lines serves as no practical limit. For example, a "closed" tag
			// becomes "opened", shows the close icon and lets the caption grow.
			mDialogswitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getTag().toString().equals("closed")) {
						v.setTag("opened");
						((ImageView) v).setImageResource(R.drawable.dialog_close);
						mCaption.setMaxLines(999);

					} else if (v.getTag().toString().equals("opened")) {
						v.setTag("closed");
						((ImageView) v).setImageResource(R.drawable.dialog_open);
						mCaption.setMaxLines(1);

					}
				}
			});

			// Runs on every layout of the caption. It lifts the line limit before reading the line
			// count, so a collapsed caption is not counted as one line. With one line or none, the
			// switch is hidden but still takes its space. With three lines and a "closed" tag, the
			// switch shows and the caption goes back to one line.
			mCaption.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top, int right,
						int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					mCaption.setMaxLines(999);
					if (((TextView) v).getLineCount() <= 1) {
						mDialogswitch.setVisibility(View.INVISIBLE);
					} else {
						mDialogswitch.setVisibility(View.VISIBLE);
						if (mDialogswitch.getTag().toString().equals("closed")) {
							mCaption.setMaxLines(1);

						} else {
							mCaption.setMaxLines(999);

						}
					}
				}
			});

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
		// The detail pages use the same Channel object as the Soha channel screen.
		return SohaChannelFragAct.getInstance().channel;
	}

	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(
			NewsItem newsItem) {
		return new SohaLogoDetailFrag(newsItem);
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
		// The strategy returns an offset that is added to the list pager's current page. For
		// example, page 2 plus an offset of 1 moves the list to page 3, and an offset of 0 leaves
		// it where it is.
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
