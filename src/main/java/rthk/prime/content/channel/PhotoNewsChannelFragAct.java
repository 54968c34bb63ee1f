/*
 * Shows a photo news channel whose category spinner is hidden when the intent has no category list
 * URL. It takes the feed URL either from the intent or from the focused category of the categories
 * helper. The nested fragment fills up to six boxes with a caption or title and an image, and a
 * tap opens the photo detail screen. An "Auto Play" menu item opens the same detail screen at the
 * current index with auto play set.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavex.task.datafeed.XMLDataFeedHandler;
import com.pelsavex.widget.AdvancedImageView;

import java.util.List;
import java.util.Vector;

import rthk.prime.R;
import rthk.prime.content.AbstractChannelFrag;
import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.ICategoriesAdapter;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.detail.PhotoNewsDetailFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public class PhotoNewsChannelFragAct extends AbstractChannelFragAct implements ICategoriesAdapter {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
	 */
	private static PhotoNewsChannelFragAct _self = null;
	
	public static PhotoNewsChannelFragAct getInstance(){
		return _self;
	}
	/**
	 * Unlike the instant news screen, each activity keeps its own helper, created in the
	 * constructor.
	 */
	private ICategoriesAdapter.CategoriesSupportActivityBase mCategoriesSupportActivityBase = null;
	Spinner mCategorySpinner;
	int spinnerPosition = 0;
	
	public PhotoNewsChannelFragAct() {
		mCategoriesSupportActivityBase = new ICategoriesAdapter.CategoriesSupportActivityBase(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_self = this;
		View customNav = LayoutInflater.from(this).inflate(R.layout.custom_navigation, null);
		mCategorySpinner = (Spinner) customNav.findViewById(R.id.spinner);
		
		if (getIntent().getStringExtra("categoryxmlurl") == null)
			mCategorySpinner.setVisibility(View.GONE);
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// Runs after the spinner has been created and put into the action bar.
		mCategoriesSupportActivityBase.callOnCreate(savedInstanceState, false);
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_self = null;
	}
	
	@Override
	protected IPublishmentStrategy getPublishmentStrategy() {
		return new IPublishmentStrategy.ThumbnailPublishmentStrategy(this, 1);
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("mCategorySpinner", mCategorySpinner.getSelectedItemPosition());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Stays 0 on a fresh start; the value is read through getSpinnerPosition.
		spinnerPosition = savedInstanceState.getInt("mCategorySpinner");
	}
	
	@Override
	protected void onRefresh() {
		// Only the category helper is refreshed; the base class refresh is not called.
		mCategoriesSupportActivityBase.callOnRefresh();
	}
	@Override
	public String getCategoryListUrl() {
		if (getIntent().getStringExtra("categoryxmlurl") == null)
			mCategorySpinner.setVisibility(View.GONE);
		
		return getIntent().getStringExtra("categoryxmlurl");
	}
	@Override
	protected String getChannelDataFeedUrl() {
		
		// For this one category list URL, the "xmlurl" extra is used instead of the focused
		// category's feed.
		if ( "http://media.example/myfiles/tv_programme_photos_category.xml"
				.equals(getIntent().getStringExtra("categoryxmlurl")) ){
			return getIntent().getStringExtra("xmlurl");
		} else
		if(    getIntent().getStringExtra("categoryxmlurl") != null
				&& !getIntent().getStringExtra("categoryxmlurl").equals("")
				) {
			// Any exception from the helper yields an empty URL.
			String url = "" ;
			try {
				 url = mCategoriesSupportActivityBase.getFocusingChannelDataFeed();
			} catch (Exception e) {
			}
			return url;
		}
		else {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    // The item is matched by its title in onMenuItemSelected, so both strings must stay the
	    // same.
	    menu.add("Auto Play").setIcon(R.drawable.icon_slideshow).setShowAsAction(
	            MenuItem.SHOW_AS_ACTION_IF_ROOM );
	    return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getTitle().equals("Auto Play")) {
			Intent mIntent = new Intent( PhotoNewsChannelFragAct.this, PhotoNewsDetailFragAct.class);
			// CurrentIndex comes from the base class, and the detail screen opens at that item.
			mIntent.putExtra("news_id", CurrentIndex);
			mIntent.putExtra("auto_play", 1);
			startActivity( mIntent );
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected AbstractChannelFrag createAbstractChannelFrag() {
		return new PhotoNewsChannelFrag();
	}
	
	
	public static class PhotoNewsChannelFrag extends AbstractChannelFrag implements View.OnClickListener{

		/**
		 * Item i goes into box i, so a page can hold at most six items.
		 */
		int[] layout_id = {R.id.box1,R.id.box2,R.id.box3,R.id.box4,R.id.box5,R.id.box6};
		@Override
		protected void onViewCreated(View v, List<NewsItem> newsItems) {
			ViewGroup l ;
			layoutList = new Vector<ViewGroup>();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

			Log.d("debug",newsItems.size()+" "+ mTempId);
			for (int i=0; i < newsItems.size(); i++)
			{
				l = (ViewGroup) v.findViewById(layout_id[i]);
				layoutList.add(l);
				TextView caption = (TextView) l.findViewById(R.id.title);
				// The caption is preferred, then the title. If both are null the layout's own text
				// remains, and the font size is set only when text is set.
				if (caption!= null && newsItems.get(i).caption !=null){
					caption.setText(newsItems.get(i).caption);
					caption.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						pref.getInt(getString(R.string.fontsize_pref),
						getResources().getInteger(R.integer.fontsize_small)));
				}
				else if(caption!= null && newsItems.get(i).title !=null){
					caption.setText(newsItems.get(i).title);
					caption.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						pref.getInt(getString(R.string.fontsize_pref),
						getResources().getInteger(R.integer.fontsize_small)));
				}
				AdvancedImageView aiv = (AdvancedImageView) l.findViewById(R.id.image);
				// The image is hidden for items that have neither image nor photo.
				if (newsItems.get(i).image==null && newsItems.get(i).photo==null){
					aiv.setVisibility(View.GONE);
				}
				
				// The id is the item's position across all pages, sent as news_id on click.
				l.setId(startIndex+i);
				l.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v)
		{
            Intent mIntent = new Intent(getActivity(), PhotoNewsDetailFragAct.class);
            mIntent.putExtra("news_id", v.getId());
            mIntent.putExtra("channelName", titleString);
            mIntent.putExtra("channelId", channelID);
                    
            getActivity().startActivity(mIntent);
		}

		
	}
}
