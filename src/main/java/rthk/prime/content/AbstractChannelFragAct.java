/*
 * Loads a Channel from an XML feed whose URL comes from the launching intent, passes it to a
 * publishment strategy that splits its items into pages, and shows those pages in a ViewPager with
 * navigation dots. onCreate wires the adapter, page listener and feed helper, then starts the
 * fetch, whose result arrives in onEntityReady or onRetrieveDataFailed. The adapter's page count
 * is mFragSize, set only when a non-empty channel arrives, and each page fragment comes from the
 * strategy. The flags readCache, refresh and backToFirstPage carry state between the launching
 * intent, saved state, refreshes and the next load.
 */
package rthk.prime.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.pelsavex.task.datafeed.DataFeedHandler;
import com.pelsavex.task.datafeed.XMLDataFeedHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.stream.NodeException;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.RTHKApplication;
import rthk.prime.content.channel.InstantNewsChannelFragAct;
import rthk.prime.fontsizemanager.FontSizeManager;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.widget.NavigationDots;

/**
 * Raw-type warnings are suppressed for the raw Class returned by the feed helper's getTargetClass.
 */
@SuppressWarnings("rawtypes")
@ContentView(R.layout.channelfragact)
public abstract class AbstractChannelFragAct extends RoboSherlockFragmentActivity
implements ViewPager.OnPageChangeListener, DataFeedHandler.DataFeedListener<Channel> {
	
	/**
	 * Static and shared by every instance. For InstantNewsChannelFragAct the base onEntityReady
	 * leaves it alone: that screen sets it itself before putting the headlines in front.
	 */
	public static Channel channel;
	/**
	 * Its page count follows mFragSize, so the pager stays empty until a non-empty channel is
	 * loaded.
	 */
	protected ChannelAdapter mAdapter;
	@InjectView(R.id.pager1) public ViewPager mPager;
	@InjectView(R.id.llDot) NavigationDots mDotLayout;

	/*header*/
	public static String titleString;
	@InjectView(R.id.channeltitle) protected TextView channelTitle;

	
	Context mContext;
	public ProgressDialog progressDialog;
	/**
	 * When true, the next onEntityReady jumps to page 0 and then clears it.
	 */
	public boolean refresh = false;
	public boolean rotated = false;
	/**
	 * True makes onEntityReady start at page 0; onRestoreInstanceState clears it so a restored
	 * page is kept, and onEntityReady sets it back to true after each non-empty load.
	 */
	public boolean backToFirstPage = true;
	/**
	 * Static, read from the "channelId" extra (-1 when absent) and used by onResume to pick the
	 * tracking call.
	 */
	public static int channelID = -1;
	
	/**
	 * Returned by the feed helper's shouldReadCachedDataFeed, so false forces a fresh fetch; it
	 * goes back to true after each non-empty load.
	 */
	protected Boolean readCache = true;
	
	protected abstract AbstractChannelFrag createAbstractChannelFrag();
	protected abstract IPublishmentStrategy getPublishmentStrategy();
	public IPublishmentStrategy mPublishmentStrategy;
	
	int mFragSize = 0;
	
	/**
	 * startIndex argument of the selected page's fragment, saved and restored with the instance
	 * state.
	 */
	protected int CurrentIndex = 0;
	/**
	 * Index of the selected pager page; used to return to that page when data reloads after a
	 * restore.
	 */
	protected int CurrentPage = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		mAdapter = new ChannelAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		mChannelFeedHelper.setDataFeedListener(this);
		
		mPublishmentStrategy = getPublishmentStrategy();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.black));
		
		//**process dialog**
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		progressDialog.setTitle(getResources().getString(R.string.loading));

		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		
		// A launch with "shouldRefreshNextAct" set skips the cache for the first load.
		boolean startByPage = getIntent().getBooleanExtra("shouldRefreshNextAct", false);
		if(startByPage){
			readCache = false;
		}else{
			readCache = true;
		}
		
		// readCache must be decided before this point because the helper asks
		// shouldReadCachedDataFeed during the fetch.
		mChannelFeedHelper.reset();
		mChannelFeedHelper.prepareAsync(this);
		
		//get data from page 1
		titleString = getIntent().getStringExtra("channelName");
		channelID = getIntent().getIntExtra("channelId", -1);
		
		
		channelTitle.getPaint().setFakeBoldText(true);
		channelTitle.setText(titleString);				
		channelTitle.setTextColor(0xff333333);
		
		getSupportActionBar().setTitle(titleString);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("CurrentPage", CurrentPage);
		savedInstanceState.putInt("CurrentIndex", CurrentIndex);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		CurrentPage = savedInstanceState.getInt("CurrentPage");
		//this lock force the below is execute after onEntity ready
		backToFirstPage = false;
		CurrentIndex = savedInstanceState.getInt("CurrentIndex");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		
		// Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every page
		// for the new configuration.
		mAdapter.notifyDataSetChanged();
		
	}
	
	public class ChannelAdapter extends FragmentStatePagerAdapter {
		
		public ChannelAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int index) {
		
			return mPublishmentStrategy.onConstructChannelFragByNewsItem(index);
		}
		
		@Override
		public int getCount() {
			return mFragSize;
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager to drop and recreate every page on
			// notifyDataSetChanged, so reloaded data replaces old fragments.
			return POSITION_NONE;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		// Builds a fresh fragment through the strategy only to read its startIndex argument. The
		// fragment is never attached, so its startIndex field is never set.
		CurrentIndex = mPublishmentStrategy.onConstructChannelFragByNewsItem(position).getArguments().getInt("startIndex");
		
		// The page index is kept separately from CurrentIndex; both go into the saved state.
		CurrentPage = position;
		
		mDotLayout.setCurrentDot(position);
	}
	
	@Override
	public void onEntityReady(Channel r) {
		Log.i("gg","onEntityReady");
		
		if(!(this instanceof InstantNewsChannelFragAct))
			channel = r;
		
		ViewGroup containerGroup = (ViewGroup) findViewById(R.id.container);

		// A null or empty item list hides the container and builds no pages, leaving mFragSize
		// unchanged.
		if (channel.items != null && channel.items.size()!=0) {
			//preparePages
			if (containerGroup != null) {
				containerGroup.setVisibility(View.VISIBLE);
			}

			// The strategy splits the channel into pages and returns how many, which becomes the
			// adapter count.
			mFragSize = mPublishmentStrategy.onPrepareFragments(channel);

			mDotLayout.initialize(this, mFragSize, 0, 20);
			mDotLayout.setNavigationDotsListener(new NavigationDots.NavigationDotsListener() {
				@Override
				public void onDotClick(int id) {
					mPager.setCurrentItem(id);
				}
			});

			// Must follow the mFragSize update so the pager sees the new count before the page is
			// chosen below.
			mAdapter.notifyDataSetChanged();

			//If user press "update" or open app at the first page, should go to fragment 0.
			//Otherwise, go to "CurrentPage"
			if( refresh || backToFirstPage ){
				mPager.setCurrentItem(0);
				mDotLayout.setCurrentDot(0);
				refresh = false;
			} else {
				mPager.setCurrentItem(CurrentPage);
				mDotLayout.setCurrentDot(CurrentPage);
			}
			
			// Resetting here means only a load that follows a restore keeps CurrentPage; later
			// loads start at page 0.
			backToFirstPage = true;
			readCache = true;
			progressDialog.dismiss();

		} else {
			progressDialog.dismiss();
			if (containerGroup != null) {
				containerGroup.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Retry counter for failed fetches; it is not reset in this class.
	 */
	int count = 0;
	@Override
	public void onRetrieveDataFailed(Exception e) {
		//try it repeatedly
		e.printStackTrace();
		
		// A NodeException from the XML parser is not retried; only the dialog is closed.
		if(e instanceof NodeException){
			progressDialog.dismiss();
		}else{
			// Post-increment lets counts 0 to 3 schedule a retry, so four retries run one second
			// apart; from the fifth failure on, nothing is retried.
			if (count++ > 3) {
				//do nth
			} else {
				Handler handler = new Handler();
				Runnable r = new Runnable() {

					@Override
					public void run() {
						// Skips the retry when the activity is closing, since the post outlives
						// it.
						if (isFinishing()) return;
						mChannelFeedHelper.reset();
						mChannelFeedHelper.prepareAsync(AbstractChannelFragAct.this);

					}
				};
				handler.postDelayed(r, 1000);
			}
			// Any exception from dismissing the dialog is ignored.
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Forces a network fetch; refresh is not set here, so the page shown afterwards follows
	 * backToFirstPage.
	 */
	protected void onRefresh(){
		progressDialog.show();
		readCache = false;
		mChannelFeedHelper.reset();
		mChannelFeedHelper.prepareAsync(this);
		
	}
	
	public XMLDataFeedHandler<Channel> mChannelFeedHelper = new XMLDataFeedHandler<Channel>() {

		@Override
		protected String getDataFeedUrl() {
			Log.i("gg","geting" + getChannelDataFeedUrl() );
			// The loading dialog appears only when the intent supplied a non-empty URL; its
			// exceptions are ignored.
			if(getChannelDataFeedUrl() != null && !getChannelDataFeedUrl().equals("")){
				try {
					progressDialog.show();	
				} catch (Exception e) {
				}
				
			}
			return getChannelDataFeedUrl();
		}

		@Override
		protected Class getTargetClass() {
			return Channel.class;
		}

		@Override
		public boolean shouldEnableOfflineMode() {
			return true;
		}

		@Override
		public boolean shouldReadCachedDataFeed(File cacheFile) {
			// Lets callers switch between cached and fresh data through readCache.
			return readCache;
		}
	};
	
	// The call-back method triggered while the Activity is to produce a new menu
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Add the 1st option  
		menu.add("Font Size")  
		.setIcon(R.drawable.icon_fontsize)  
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		if(item.getItemId() == android.R.id.home){
			finish();
		}else if(item.getTitle().equals("Font Size")){
			FontSizeManager.changeFontSize(this);
		}
		
		return true;
	}
	
	
	/**
	 * Builds a page fragment from the subclass factory and stores mTempId, startIndex, fragSize
	 * and a copy of the items in its arguments; onPageSelected later reads startIndex back.
	 */
	public AbstractChannelFrag onConstructChannelFragByNewsItem(int tempId, int startIndex, int fragSize, List<NewsItem> newsItems) {
		AbstractChannelFrag frag = createAbstractChannelFrag();

		Bundle arg = new Bundle();
		arg.putInt("mTempId", tempId);
		arg.putInt("startIndex", startIndex);
		arg.putInt("fragSize", fragSize);
		// The items are copied into an ArrayList because putParcelableArrayList takes that type.
		ArrayList<NewsItem> items = new ArrayList<NewsItem>();

		for(int i=0; i<newsItems.size(); i++){
			items.add(newsItems.get(i));
		}
		arg.putParcelableArrayList("mNewsItems", items);

		frag.setArguments(arg);
		
		return frag;
	}
	
	/**
	 * Null when the intent lacks "xmlurl", in which case getDataFeedUrl shows no dialog.
	 */
	protected String getChannelDataFeedUrl(){
		return this.getIntent().getStringExtra("xmlurl");
	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends one tracking event per known channel id from 1 to 14; any other id, including -1,
		// sends nothing.
		if(channelID == 1)
			RTHKApplication.userTrack("RTHK Facebook", "Listing", "/page/rthkfacebook/listing");
		else if(channelID == 2)
			RTHKApplication.userTrack("Video News", "Listing", "/page/videonews/listing");
		else if(channelID == 3)
			RTHKApplication.userTrack("Photo News", "Listing", "/page/photonews/listing");
		else if(channelID == 4)
			RTHKApplication.userTrack("Instant News", "Listing", "/page/instantnews/listing");
		else if(channelID == 5)
			RTHKApplication.userTrack("Illustrator", "Listing", "/page/illustrator/listing");
		else if(channelID == 6)
			RTHKApplication.userTrack("RTHK+", "Listing", "/page/rthkplus/listing");
		else if(channelID == 7)
			RTHKApplication.userTrack("Video Podcast", "Listing", "/page/videopodcast/listing");
		else if(channelID == 8)
			RTHKApplication.userTrack("Programme Photo", "Listing", "/page/progphoto/listing");
		else if(channelID == 9)
			RTHKApplication.userTrack("HK.300", "Listing", "/page/hk300/listing");
		else if(channelID == 10)
			RTHKApplication.userTrack("News Blog", "Listing", "/page/newsblog/listing");
		else if(channelID == 11)
			RTHKApplication.userTrack("Old Video", "Listing", "/page/oldvideo/listing");
		else if(channelID == 12)
			RTHKApplication.userTrack("Old Photo", "Listing", "/page/oldphoto/listing");
		else if(channelID == 13)
			RTHKApplication.userTrack("Dynasty Comic", "Listing", "/page/dynastycomic/listing");
		else if(channelID == 14)
			RTHKApplication.userTrack("Politics Comic", "Listing", "/page/politicscomic/listing");
	}
}
