/*
 * Shows an instant-news channel with a category spinner in the action bar, loading a separate
 * headline feed next to the channel feed. When a channel arrives and the first spinner entry is
 * selected, the stored headline items are put in front of its items before the base class
 * publishes it. The nested fragment places each item in a large or small slot, marks the first two
 * items of the "all news" category as headlines, and opens the detail screen on tap. Static fields
 * let the static fragment reach activity state; onCreate sets them and onDestroy clears them.
 */
package rthk.prime.content.channel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavex.task.datafeed.XMLDataFeedHandler;
import com.pelsavex.widget.AdvancedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import rthk.prime.R;
import rthk.prime.content.AbstractChannelFrag;
import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.ICategoriesAdapter;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.detail.InstantNewsDetailFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.readedindicatormanager.ReadedIndicaotrManager;
import rthk.prime.widget.AutoCropTextView;

public class InstantNewsChannelFragAct extends AbstractChannelFragAct implements ICategoriesAdapter {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	private static InstantNewsChannelFragAct _self = null;
	
	/**
	 * Restored from saved state and reported through getSpinnerPosition; it stays 0 on a fresh
	 * start.
	 */
	int spinnerPosition = 0;
	
	public static InstantNewsChannelFragAct getInstance(){
		return _self;
	}
	Spinner mCategorySpinner;
	ArrayList<NewsItem> headItems;
	/**
	 * Written on restore and again by the fragment for each bound item, then compared against the
	 * "all news" title to decide headline marking.
	 */
	private static String focusingChannelTitle = "";
	/**
	 * Static so InstantNewsChannelFrag, a static nested class, can reach it. Each new activity
	 * instance replaces it in its constructor, and the current one clears it in onDestroy.
	 */
	private static CategoriesSupportActivityBase mCategoriesSupportActivityBase = null;
	public InstantNewsChannelFragAct() {
		mCategoriesSupportActivityBase = new CategoriesSupportActivityBase(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("gg","Enter InstantNewChannel");
		mCategoriesSupportActivityBase.callOnCreate(savedInstanceState, false);
		_self = this;
		headItems = new ArrayList<NewsItem>();
		channelTitle.setTextColor(0xff333333);
		View customNav = LayoutInflater.from(this).inflate(R.layout.custom_navigation, null);
		mCategorySpinner = (Spinner) customNav.findViewById(R.id.spinner);
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// The activity listens to the headline feed, so its result also arrives in onEntityReady.
		mHeadlineFeedHelper.setDataFeedListener(this);
		mHeadlineFeedHelper.reset();
		mHeadlineFeedHelper.prepareAsync(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared helper only while this instance is still the current one.
		if (_self == this) mCategoriesSupportActivityBase = null;
		_self = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("mCategorySpinner"	, mCategorySpinner.getSelectedItemPosition());
		// Any exception from the helper is printed, and the title is then not saved.
		try {
			savedInstanceState.putString("mFocusingChannelTitle"	, 
					mCategoriesSupportActivityBase.getFocusingChannelTitle() );
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		spinnerPosition = savedInstanceState.getInt("mCategorySpinner");
		
		// Null when the key was never saved.
		focusingChannelTitle = savedInstanceState.getString("mFocusingChannelTitle");
	}
	
	@Override
	protected void onRefresh() {
		// Clears the base class's readCache flag, reloads the headline feed, then runs the base
		// refresh and the category helper's refresh.
		readCache = false;
		mHeadlineFeedHelper.reset();
		mHeadlineFeedHelper.prepareAsync(this);
		super.onRefresh();
		mCategoriesSupportActivityBase.callOnRefresh();
	}
	@Override
	public String getCategoryListUrl() {
		return getIntent().getStringExtra("categoryxmlurl");
	}
	
	@Override
	protected String getChannelDataFeedUrl() {
		// With a non-empty category list URL, the feed comes from the focused category, and any
		// exception gives an empty URL; otherwise the plain "xmlurl" extra is used.
		if  (    getIntent().getStringExtra("categoryxmlurl") != null 
				&& !getIntent().getStringExtra("categoryxmlurl").equals("")) {
			String url = "";
			try {
				url =  mCategoriesSupportActivityBase.getFocusingChannelDataFeed();
			} catch (Exception e) {
			}
			return url ;
		} else {
			return getIntent().getStringExtra("xmlurl");
		}
	}
	
	@Override
	public Spinner getSpinner() {
		return mCategorySpinner;
	}
	
	@Override
	public int getSpinnerPosition() {
		return spinnerPosition;
	}
	
	@Override
	public XMLDataFeedHandler<Channel> getChannelDataFeedHelper() {
		return mChannelFeedHelper;
	}
	@Override
	protected IPublishmentStrategy getPublishmentStrategy() {
		return new IPublishmentStrategy.InstantNewsPublishmentStrategy(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item is matched by its title in onMenuItemSelected, so both strings must stay the
		// same.
		menu.add("Refresh").setIcon(R.drawable.icon_reload).setShowAsAction(
	            MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getTitle().equals("Refresh")) {
			onRefresh();

		} else if (item.getTitle().equals("Offline mode")){

		} 
		// Every item, handled or not, is also passed to the base class.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected AbstractChannelFrag createAbstractChannelFrag() {
		return new InstantNewsChannelFrag();
	}
	
	// Loads the headline items that are put in front of the first category's items
	public XMLDataFeedHandler<Channel>  mHeadlineFeedHelper = new XMLDataFeedHandler<Channel>()  {
		
		@Override
		public boolean shouldEnableOfflineMode() {
			return true;
		}
		
		@Override
		protected String getDataFeedUrl() {
			return InstantNewsChannelFragAct.this.getIntent().getStringExtra("instantnewhead");
		}

		@Override
		protected Class getTargetClass() {
			return Channel.class;
		}

		@Override
		public boolean shouldReadCachedDataFeed(File cacheFile) {
			// The cached copy is read only when the device is offline.
			return !InstantNewsChannelFragAct.this.isOnline();
		}
		
	};
	
	public static class InstantNewsChannelFrag extends AbstractChannelFrag implements View.OnClickListener{

		/**
		 * Each template offers five large and five small slots, which count_l and count_s fill in
		 * order. A page must not hold more than five items of either kind.
		 */
		int[] large_layout_id = {R.id.l1,R.id.l2,R.id.l3,R.id.l4,R.id.l5};
		int[] small_layout_id = {R.id.s1,R.id.s2,R.id.s3,R.id.s4,R.id.s5};
		@Override
		protected void onViewCreated(View v, List<NewsItem> newsItems) {
			ViewGroup l ;

			int count_l = 0;
			int count_s = 0;
			layoutList = new Vector<ViewGroup>();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

			
			for (int i=0; i < newsItems.size(); i++)
			{				
				// Items whose size is not 1 take a small slot, except in the instantchannel_last
				// template, where every item takes a large one. For example, sizes 1, 2, 2 in
				// another template go to l1, s1 and s2.
				if (newsItems.get(i).size != 1 && mTempId != R.layout.instantchannel_last)
				{
					l = (ViewGroup) v.findViewById(small_layout_id[count_s++]);
					layoutList.add(l);
				} 
				else
				{
				    l = (ViewGroup) v.findViewById(large_layout_id[count_l++]);
				    layoutList.add(l);
				}
				// The id is the item's position across all pages, which onClick sends as news_id.
				l.setId(startIndex+i);
				// The tag holds the item id that onClick records as read.
				l.setTag(newsItems.get(i).id);
				
				
				TextView title = (TextView) l.findViewById(R.id.title);
				// A space is appended, so the focused title must carry the same trailing space to
				// match.
				String allNewsTitle = getResources().getString(
						R.string.all_news_for_hardcode) + " ";
				try {
					// If the helper throws, the title from the previous item or from restore stays
					// in use.
					focusingChannelTitle = mCategoriesSupportActivityBase.getFocusingChannelTitle();
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The first two items of the "all news" category are marked as headlines
				if( 
						allNewsTitle.equals( focusingChannelTitle ) &&
						(  
								startIndex + i == 0 
								|| startIndex + i == 1  )) {
					
					LinearLayout headlineIndicator = (LinearLayout) l.findViewById(R.id.headlineindicator);
					headlineIndicator.setVisibility(View.VISIBLE);
					ImageView readedindicator = (ImageView) l.findViewById(R.id.readedindicator);
					readedindicator.setImageResource(R.drawable.red_tri);
					title.setTextColor(0xffab3f45);
				}
				
				title.setText(newsItems.get(i).title);
				title.getPaint().setFakeBoldText(true);
				
				AdvancedImageView aiv = (AdvancedImageView) l.findViewById(R.id.image);
				
				// The image is hidden for small slots and for items that have neither image nor
				// photo.
				if (newsItems.get(i).size!=1 && mTempId != R.layout.instantchannel_last)
				{
					aiv.setVisibility(View.GONE);
				} else if (newsItems.get(i).image == null && newsItems.get(i).photo == null){
					aiv.setVisibility(View.GONE);
				}
				AutoCropTextView desc = (AutoCropTextView) l.findViewById(R.id.desc);
				desc.setText(newsItems.get(i).description);
				
				TextView time = (TextView) l.findViewById(R.id.time);
				ImageView timeIcon = (ImageView) l.findViewById(R.id.timeicon);
				timeIcon.setVisibility(View.VISIBLE);
				// The text is the publish time, a separator and the first category name. If that
				// fails it falls back to the time alone, then to "N/A".
				try {
					time.setText(newsItems.get(i).getFormattedPublishTime(getActivity()) + getResources().getString(R.string.stroke) +
							newsItems.get(i).categories.catnames.get(0));
				} catch (Exception e){
					e.printStackTrace();
					try {
						time.setText(newsItems.get(i).getFormattedPublishTime(getActivity()));
					} catch ( Exception ee) {
						time.setText("N/A");
					}
				}
				// The font size comes from the user's preference, defaulting to the small size
				// resource.
				time.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				pref.getInt(getString(R.string.fontsize_pref),
				getResources().getInteger(R.integer.fontsize_small)));
				
				l.setOnClickListener(this);
				if (mTempId == R.layout.instantchannel_last)
				{
					((View) l.getParent()).setVisibility(View.VISIBLE);
				}
			
			}
		}	

		@Override
		public void onClick(View v)
		{
			// The tag is the item id set in onViewCreated, turned back into an Integer.
			ReadedIndicaotrManager.getInstance().addReaded( Integer.valueOf( v.getTag().toString() ));
            Intent mIntent = new Intent(getActivity(), InstantNewsDetailFragAct.class);
            mIntent.putExtra("news_id", v.getId());
            mIntent.putExtra("channelName", titleString);
            mIntent.putExtra("channelId", channelID);
                    
            getActivity().startActivity(mIntent);
		}
		
		@Override
		public void onResume() {
		// Hides the read indicator of slot i when the id of mNewsItems entry i is in the stored
		// read list.
		List<Integer> readedList = ReadedIndicaotrManager.getInstance()
				.getReadedPreference();
		for (int i = 0; i < layoutList.size(); i++) {
			ImageView indicator = (ImageView) layoutList.get(i)
					.findViewById(R.id.readedindicator);
				for (int q = 0; q < readedList.size(); q++) {
					if (readedList.get(q) == mNewsItems.get(i).id) {
						indicator.setVisibility(View.INVISIBLE);
						break;
					}
				}
			}
			super.onResume();
		}
	}

	@Override
	public void onEntityReady(Channel r) {
		// The title match ignores case. Such a channel is only stored as headline items and is not
		// shown.
		if (r.title.toLowerCase().contains("headline news")) {
			this.headItems.clear();
			this.headItems.addAll(r.items);
		} else {
			this.channel = r;
			// Headlines are added only after the headline feed has arrived and while the first
			// spinner entry is selected. For example, 2 headlines before 10 items give 12 items,
			// with the headlines at 0 and 1, which onViewCreated marks. A headline feed that
			// arrives later does not change a channel already shown.
			if (headItems.size() != 0 && getSpinner().getSelectedItemPosition()==0) {
				channel.items.addAll(0, this.headItems);
			}
			
			// r is the same object as channel, so the base class receives the list with the
			// headlines added.
			super.onEntityReady(r);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
