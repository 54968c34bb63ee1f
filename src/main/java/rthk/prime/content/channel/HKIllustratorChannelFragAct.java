/*
 * Illustrator channel screen that shows items six to a page in a pager and keeps an action-bar
 * spinner in step with it. The IllustratorsSupportActivityBase helper, built in the constructor,
 * reaches the spinner, channel data and pager through the IIllustratorsAdapter methods here. It is
 * set up in onCreate and fills the spinner in onEntityReady. A spinner choice turns an item
 * position into a page by dividing by six, and a page change sets the spinner to page times six
 * plus offset. With no active network at creation, readCache is turned on. The nested fragment
 * fills each box and sends every item's name and picture to the detail screen.
 */
package rthk.prime.content.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavex.widget.AdvancedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import rthk.prime.R;
import rthk.prime.content.AbstractChannelFrag;
import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.IIllustratorsAdapter;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.detail.HKIllustratorDetailFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public class HKIllustratorChannelFragAct extends AbstractChannelFragAct implements
		IIllustratorsAdapter {
	private static HKIllustratorChannelFragAct _self = null;

	Spinner mIllustratorsSpinner;

	private IllustratorsSupportActivityBase mIllustratorsSupportActivityBase = null;

	public HKIllustratorChannelFragAct() {
		// The helper is built before onCreate, so it already exists when callOnCreate runs there.
		mIllustratorsSupportActivityBase = new IllustratorsSupportActivityBase(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset first so readCache ends up true only when isOnline reports no network.
		readCache = false;
		if(!isOnline()){
			readCache = true;
		}
		Log.i("gg", "Enter HKIllustrator Channel");
		channelTitle.setText(getResources().getString(R.string.hkillustratortitle));
		_self = this;

		View customNav = LayoutInflater.from(this).inflate(R.layout.custom_navigation, null);
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		mIllustratorsSupportActivityBase.callOnCreate(savedInstanceState, channel);

		mIllustratorsSpinner = (Spinner) customNav.findViewById(R.id.spinner);
		mIllustratorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Integer division maps an item position to its zero-based page, e.g. position 13
				// gives page 2.
				mPager.setCurrentItem(position / 6);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The spinner's item position is saved, not the page; onRestoreInstanceState converts it
		// back.
		savedInstanceState.putInt("mIllustratorsSpinner",
				mIllustratorsSpinner.getSelectedItemPosition());
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Saved position 7 restores page 1; a missing key reads as 0, giving the first page.
		mPager.setCurrentItem(savedInstanceState.getInt("mIllustratorsSpinner") / 6);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_self = null;
	}

	public static HKIllustratorChannelFragAct getInstance() {
		return _self;
	}

	@Override
	protected IPublishmentStrategy getPublishmentStrategy() {
		return new IPublishmentStrategy.IllustratorPublishmentStrategy(this);
	}

	@Override
	public Spinner getIllustratorsSpinner() {
		return mIllustratorsSpinner;
	}

	@Override
	public Channel getChannelData() {
		return channel;
	}

	@Override
	public ViewPager getViewPager() {
		return mPager;
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// Page 2 with offset 3 selects item 15. offset is public so other code can aim at an item
		// within the next page, and it is reset so later page changes land on each page's first
		// item.
		mIllustratorsSupportActivityBase.setSpinnerSelection(position * 6 + offset);
		offset = 0;
	}

	/**
	 * Extra item position within a page, used once by the next onPageSelected call.
	 */
	public int offset = 0;

	@Override
	public void onEntityReady(Channel c) {
		super.onEntityReady(c);
		// Six matches the items per page used in the spinner and restore arithmetic.
		mIllustratorsSupportActivityBase.onPrepareIllustratorSpinner(6);
	}

	@Override
	protected AbstractChannelFrag createAbstractChannelFrag() {
		return new HKIllustratorChannelFrag();
	}

	public int getCurrentPage() {
		return CurrentPage;
	}
	

	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A null NetworkInfo means there is no active network; a connection still being set up
	    // counts as online.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	public static class HKIllustratorChannelFrag extends AbstractChannelFrag implements View.OnClickListener {

		/**
		 * Item i uses box layout_id[i], so at most six items may be passed in.
		 */
		int layout_id[] = { R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6 };

		@Override
		protected void onViewCreated(View v, List<NewsItem> newsItems) {
			layoutList = new Vector<ViewGroup>();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			for (int i = 0; i < newsItems.size(); i++) {
				ViewGroup l = (ViewGroup) v.findViewById(layout_id[i]);
				layoutList.add(l);
				TextView title = (TextView) l.findViewById(R.id.title);
				if (title != null && newsItems.get(i).title != null) {
					title.setText(newsItems.get(i).title);
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small )));

				}
				AdvancedImageView aiv = (AdvancedImageView) l.findViewById(R.id.image);
				// The image view is hidden only when the item has neither image nor photo.
				if (newsItems.get(i).image == null && newsItems.get(i).photo == null) {
					aiv.setVisibility(View.GONE);
				}
				// The box id carries startIndex plus position, which onClick sends as news_id.
				l.setId(startIndex + i);
				l.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent(getActivity(), HKIllustratorDetailFragAct.class);
			mIntent.putExtra("news_id", v.getId());
			ArrayList<String> illustratorsNames = new ArrayList<String>();
			// Names and pictures cover all channel items, not just this page, and share index
			// order so the detail screen can pair them.
			for (int i = 0; i < channel.items.size(); i++) {
				illustratorsNames.add(channel.items.get(i).title);
			}
			ArrayList<String> illustratorsProfilePics = new ArrayList<String>();
			for (int i = 0; i < channel.items.size(); i++) {
				// Prefers the full image and falls back to the thumbnail when image is null.
				illustratorsProfilePics.add((channel.items.get(i).image != null) ? channel.items
						.get(i).image : channel.items.get(i).thumbnail);
			}
			mIntent.putExtra("illustratorsNames", illustratorsNames);
			mIntent.putExtra("illustratorsProfilePics", illustratorsProfilePics);
			mIntent.putExtra("channelName", titleString);
			mIntent.putExtra("channelId", channelID);
			getActivity().startActivity(mIntent);
		}
	}
}
