/*
 * Shows illustrator profiles as swipeable pages, with an action-bar spinner listing each
 * illustrator's name and thumbnail from the launching intent. The spinner, the page title and the
 * channel pager of HKIllustratorChannelFragAct all follow the selected page; picking a spinner
 * entry moves this pager in turn. Each page is an HKIllustratorDetailFrag that loads a Channel
 * feed from its news item's scentlink, from cache when offline. It then fills audio buttons, the
 * description, the interview with highlighted questions and a three-column photo grid. Taps on
 * photos, the description or thumbnails open detail activities, with parallel lists passed as
 * intent extras.
 */
package rthk.prime.content.detail;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pelsavex.task.datafeed.DataFeedHandler;
import com.pelsavex.task.datafeed.XMLDataFeedHandler;
import com.pelsavex.widget.AdvancedImageView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.content.AbstractDetailFrag;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.content.channel.HKIllustratorChannelFragAct;
import rthk.prime.dialog.ShareDialog;
import rthk.prime.fontsizemanager.FontSizeManager;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.node.RSS;
import rthk.prime.widget.BorderAdvancedImageView;

public class HKIllustratorDetailFragAct extends AbstractDetailFragAct {
	Spinner mIllustratorsSpinner;
	Vector<SpinnerEntry> mSpinnerItems;
	ShareDialog shareDialog;

	/**
	 * Spacer above the title whose layout weight is set per orientation in onConfigurationChanged.
	 */
	@InjectView(R.id.tvhahaha) TextView tvTopSpace; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("gg","Enter HKIllustrator detail");
		// Passed to ShareDialog when the Share menu item is used.
		templateId = 769;
		View customNav = LayoutInflater.from(this).inflate(R.layout.custom_navigation, null);
		mIllustratorsSpinner = (Spinner) customNav.findViewById(R.id.spinner);
		mIllustratorsSpinner.setSelection(news_id);
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// Both extras are required, and the names list must have at least as many entries as the
		// pictures list, because the loop runs by picture count and reads names at the same index.
		ArrayList<String> illustratorsNames = (ArrayList<String>) getIntent().getSerializableExtra("illustratorsNames");
		ArrayList<String> illustratorsProfilePics = (ArrayList<String>) getIntent().getSerializableExtra("illustratorsProfilePics"); //use this as thumbnail
		SpinnerEntry tmp;
		mSpinnerItems = new Vector<SpinnerEntry>();
		for(int i=0; i< illustratorsProfilePics.size(); i++){
			tmp = new SpinnerEntry(illustratorsNames.get(i), illustratorsProfilePics.get(i));
			mSpinnerItems.add(tmp);
		}
		
		MyCustomAdapter adapter = new MyCustomAdapter(mSpinnerItems, this);
		mIllustratorsSpinner.setAdapter(adapter);
		// Spinner positions, pager pages and illustrator indexes share one numbering, so news_id
		// picks the starting entry once the adapter exists.
		mIllustratorsSpinner.setSelection(news_id);
		mIllustratorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) { 
				// A spinner choice only moves the pager; onPageSelected then updates the title and
				// the channel pager.
				mPager.setCurrentItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}

		});
		tvVideoTitle.getPaint().setFakeBoldText(true);
		if(tvVideoTitle!=null && mSpinnerItems!=null)
			tvVideoTitle.setText(mSpinnerItems.get(news_id).name);

		// Applies the orientation-specific background, weights and pager padding at start-up as
		// well, using the current configuration.
		onConfigurationChanged(getResources().getConfiguration());

	}
	@Override
	protected Channel getChannel() {
		// Reads a static field of the channel activity, so that activity must already have set it.
		return HKIllustratorChannelFragAct.channel;
	}
	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(NewsItem newsItem) {
		return new HKIllustratorDetailFrag(newsItem);
	}

	/**
	 * A name and thumbnail URL pair; both stay empty strings when the no-argument constructor is
	 * used.
	 */
	private class SpinnerEntry{
		String name="";
		String thumbnail="";
		private SpinnerEntry(){

		}
		private SpinnerEntry(String name, String thumbnail){
			this.name = name;
			this.thumbnail = thumbnail;
		}
	}

	/**
	 * Backs the spinner with the shared entry list. BaseAdapter's drop-down view defaults to
	 * getView, so the closed spinner and its list use the same row layout.
	 */
	public class MyCustomAdapter extends BaseAdapter implements SpinnerAdapter {
		private List<SpinnerEntry> content;
		private Activity activity;

		MyCustomAdapter(List<SpinnerEntry> content, Activity activity){
			this.content = content;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return content.size();
		}

		@Override
		public Object getItem(int position) {
			return content.get(position);
		}

		@Override
		public long getItemId(int position) {
			// An item's id is its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call without reusing convertView, and each call
			// starts an image load for the entry's thumbnail.
			View spinnerEntry = activity.getLayoutInflater().inflate(R.layout.spinner_item_with_img, null);
			TextView name = (TextView) spinnerEntry.findViewById(R.id.tv);
			AdvancedImageView image = (AdvancedImageView)spinnerEntry.findViewById(R.id.aiv);

			SpinnerEntry currentEntry = content.get(position);

			name.setText(currentEntry.name);
			image.setImageHttpUrl(currentEntry.thumbnail);

			return spinnerEntry;
		}

	}

	/**
	 * One illustrator page. It is its own feed listener, so loads land in onEntityReady or
	 * onRetrieveDataFailed. It is also the click listener for the description and the profile
	 * thumbnail. Listeners are attached only after rss is set.
	 */
	public class HKIllustratorDetailFrag extends AbstractDetailFrag implements DataFeedHandler.DataFeedListener<Channel>, View.OnClickListener{
		@InjectView(R.id.content)    			ViewGroup mContent;
		@InjectView(R.id.description)			TextView mDescription;
		@InjectView(R.id.sohathumbnail)      	AdvancedImageView mSohaThumbnail;
		@InjectView(R.id.profilethumbnail)		AdvancedImageView mProfileThumbnail;
		@InjectView(R.id.interview)  			TextView mInterview;
		@InjectView(R.id.audios)				LinearLayout mAudios;
		@InjectView(R.id.photos)				TableLayout mPhotos;
		@InjectView(R.id.textV1)				TextView tv1;
		@InjectView(R.id.textV2)				TextView tv2;
		@InjectView(R.id.textV3)				TextView tv3;

		/**
		 * Set in onViewCreated before the load starts: false when online, so the feed is fetched;
		 * true offline, so the cached copy is read.
		 */
		private Boolean readCache = true;
		/**
		 * Bound to the looper of the thread that constructs the fragment; retry runnables run
		 * there.
		 */
		private Handler handler = new Handler();
		public HKIllustratorDetailFrag(NewsItem newsItem) {
			super(newsItem);
		}
		@Override
		public void onPause() {
			super.onPause();
			// Clears every bitmap in the content tree and drops the grid rows while paused;
			// onResume rebuilds them once the feed has loaded.
			removePhoto(mContent);
			mPhotos.removeAllViews();
		}
		@Override
		public void onResume() {
			super.onResume();
			if(rss != null)
				reDrawImage();

		}
		/**
		 * Rebuilds the grid from rss. For example, 7 items give rows 0, 1 and 2 (2*3=6 is below
		 * 7), and the last row holds item 6 plus two invisible placeholders.
		 */
		private void reDrawImage(){
			if(rss.channel.soha_photo_thumbnail!=null){
				mSohaThumbnail.setImageHttpUrl(rss.channel.soha_photo_thumbnail);
			}
			if(rss.channel.profile_photo_thumbnail!=null){
				mProfileThumbnail.setImageHttpUrl(rss.channel.profile_photo_thumbnail);
			}
			mPhotos.removeAllViews();
			// three photos per row; empty cells of the last row are filled with invisible placeholders
			for(int i=0; rss.channel.items != null && i*3<rss.channel.items.size();i++){
				TableRow tr = new TableRow(getActivity());
				// Each photo's id equals its item index (i*3+j), and the click handler reads that
				// id back as the index for news_id.
				tr.setId(i);
				tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				for(int j=0;j<3;j++){
					if(i*3 + j < rss.channel.items.size()){
						BorderAdvancedImageView photo = new BorderAdvancedImageView(getActivity());
						photo.setId(i*3+j);
						photo.setAdjustViewBounds(true);
						photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// Square cells take a third of the grid width minus 18 px: a 738 px wide
						// grid gives (738-18)/3 = 240 px per side, with weight 1.0 sharing any
						// spare width.
						TableRow.LayoutParams layoutParams = new TableRow.LayoutParams((mPhotos.getWidth()-18)/3, (mPhotos.getWidth()-18)/3, 1.0f);
						// Landscape cells get 10 px margins and portrait cells 5 px; placeholders
						// use 3 px.
						if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							layoutParams.setMargins(10, 10, 10, 10);
						}
						else
							layoutParams.setMargins(5, 5, 5, 5);
						photo.setLayoutParams(layoutParams);
						photo.setImageHttpUrl(rss.channel.items.get(i*3+j).thumbnail);
						photo.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent mIntent = new Intent(getActivity(), HKIllustratorArtDetailFragAct.class);
								// The art activity receives the tapped index plus lists covering
								// all items, so each list's position matches news_id.
								mIntent.putExtra("news_id", v.getId());
								mIntent.putExtra("author", rss.channel.title);
								ArrayList<String> artTitles = new ArrayList<String>();
								for(int i=0;i<rss.channel.items.size();i++)
									artTitles.add(rss.channel.items.get(i).title);

								ArrayList<String> artDescriptions = new ArrayList<String>();
								for(int i=0;i<rss.channel.items.size();i++){
									artDescriptions.add(rss.channel.items.get(i).description);
								}
								
								ArrayList<String> artImages = new ArrayList<String>();
								for(int i=0;i<rss.channel.items.size();i++)
									artImages.add(rss.channel.items.get(i).photo);

								ArrayList<String> artLinks = new ArrayList<String>();
								for(int i=0;i<rss.channel.items.size();i++)
									artLinks.add(rss.channel.items.get(i).link);

								ArrayList<String> artTimes = new ArrayList<String>();
								for(int i=0;i<rss.channel.items.size();i++){
									NewsItem tmp = rss.channel.items.get(i);
									String pubDate;
									try {
										// A publish time that cannot be parsed is shown as "N/A".
										pubDate = tmp.getFormattedPublishTime(getActivity());
									} catch (ParseException e) {
										e.printStackTrace();
										pubDate="N/A";
									}
									artTimes.add(pubDate);
								}
								mIntent.putExtra("artTitles", artTitles);
								mIntent.putExtra("artDescriptions", artDescriptions);
								mIntent.putExtra("artImages", artImages);
								mIntent.putExtra("artTimes", artTimes);
								mIntent.putExtra("artLinks", artLinks);
								mIntent.putExtra("channelName", titleString);
								getActivity().startActivity(mIntent);
							}
						});
						tr.addView(photo);
					}
					else{
						// INVISIBLE, unlike GONE, still takes up space, so a short last row keeps
						// its photos in the same columns as the rows above.
						AdvancedImageView photo = new AdvancedImageView(getActivity());
						photo.setAdjustViewBounds(true);
						TableRow.LayoutParams layoutParams = new TableRow.LayoutParams((mPhotos.getWidth()-18)/3, (mPhotos.getWidth()-18)/3, 1.0f);
						layoutParams.setMargins(3, 3, 3, 3);
						photo.setLayoutParams(layoutParams);
						photo.setVisibility(View.INVISIBLE);
						tr.addView(photo);
					}
				}
				mPhotos.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

		}
		/**
		 * Walks the tree depth first, clearing the bitmap of each AdvancedImageView and descending
		 * into other ViewGroups. Image views are matched before the ViewGroup check.
		 */
		private void removePhoto(ViewGroup l){
			for(int i = 0; i<l.getChildCount();i++)
				if (l.getChildAt(i) instanceof  AdvancedImageView){
					((AdvancedImageView) l.getChildAt(i)).setImageBitmap(null);
				}
				else if(l.getChildAt(i) instanceof ViewGroup){				
					removePhoto((ViewGroup)l.getChildAt(i));
				}

		}
		/**
		 * Null until the feed arrives; onResume, onConfigurationChanged and the Share menu check
		 * it before drawing or sharing.
		 */
		RSS rss;
		@Override
		public void onEntityReady(Channel channel) {
			rss = new RSS();
			rss.channel = channel;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			//handle audio here
			if(rss.channel.audio==null || rss.channel.audio.size() == 0){
				mAudios.setVisibility(View.GONE);
			}
			else{
				mAudios.setVisibility(View.VISIBLE);
				for(int i=0;i<rss.channel.audio.size();i++){
					ImageView tmp = new ImageView(getActivity());
					tmp.setImageResource(R.drawable.btn_audio);
					tmp.setId(i);
					tmp.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(rss.channel.audio.get(v.getId())), "video/*");
							startActivity(intent);
						}
					});
					mAudios.addView(tmp);
				}

			}
			// description
			if(rss.channel.description != null){
				mDescription.setText(rss.channel.description);
				// Text size in sp comes from default shared preferences, falling back to the small
				// font size resource.
				mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));
				mDescription.setOnClickListener(this);
				// The large photo opens the art activity with one-element lists, an empty time and
				// no news_id extra.
				mSohaThumbnail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent mIntent = new Intent(getActivity(), HKIllustratorArtDetailFragAct.class);
						mIntent.putExtra("author", rss.channel.title);
						ArrayList<String> artTitles = new ArrayList<String>();
						artTitles.add(rss.channel.title);
						
						ArrayList<String> artDescriptions = new ArrayList<String>();
						artDescriptions.add(rss.channel.soha_photo_description);

						ArrayList<String> artImages = new ArrayList<String>();
						artImages.add(rss.channel.soha_photo);

						ArrayList<String> artLinks = new ArrayList<String>();
						artLinks.add(rss.channel.link);

						ArrayList<String> artTimes = new ArrayList<String>();
						artTimes.add("");
						mIntent.putExtra("artTitles", artTitles);
						mIntent.putExtra("artDescriptions", artDescriptions);
						mIntent.putExtra("artImages", artImages);
						mIntent.putExtra("artTimes", artTimes);
						mIntent.putExtra("artLinks", artLinks);
						mIntent.putExtra("channelName", titleString);

						getActivity().startActivity(mIntent);
					}
				});
				// The profile thumbnail and the description both go to the fragment's onClick.
				mProfileThumbnail.setOnClickListener(this);
			}
			if(rss.channel.interview != null){
				// Example with title "Ann": "Hi RTHK: Q1? Ann: A1 RTHK: Q2? Ann: A2" gives "Hi
				// <br/>", green "RTHK: Q1? ", "Ann: A1 <br/>", green "RTHK: Q2? ", then "Ann: A2".
				// A question runs from "RTHK" up to the name, and the answer runs to the next
				// "RTHK".
				String editWord = rss.channel.interview;
				String tempStr = "";
				// text before the first question is kept as it is
				if(editWord.indexOf("RTHK") > 0){
					tempStr = editWord.substring(0, editWord.indexOf("RTHK")) + "<br/>";
					editWord = editWord.substring(editWord.indexOf("RTHK"));
				}
				// highlight each question (from "RTHK" up to the illustrator's name) and keep the answer after it
				while( editWord.indexOf("RTHK")!=-1 && editWord.indexOf(rss.channel.title,editWord.indexOf("RTHK"))!=-1){
					tempStr += "<font color=#a5c45e>" +
							editWord.substring(editWord.indexOf("RTHK"), editWord.indexOf(rss.channel.title,editWord.indexOf("RTHK"))) +
							"</font>" + "<br/>";


					// When no later "RTHK" exists (-1), or one comes before the name, the else
					// branch appends everything from the name to the end and empties editWord,
					// which ends the loop.
					if(editWord.indexOf("RTHK",editWord.indexOf("RTHK")+1) > editWord.indexOf(rss.channel.title,editWord.indexOf("RTHK")) ){
						tempStr +=  editWord.substring(editWord.indexOf(rss.channel.title,editWord.indexOf("RTHK")),
								editWord.indexOf("RTHK",editWord.indexOf("RTHK")+1)) + "<br/>";

						editWord = editWord.substring(editWord.indexOf("RTHK",editWord.indexOf("RTHK")+1));
					}
					else{
						tempStr +=  editWord.substring(editWord.indexOf(rss.channel.title,
								editWord.indexOf("RTHK")));
						editWord = "";
					}
				}
				// text with no further question, or no name after it, is kept as it is
				tempStr += editWord;
				// Html.fromHtml renders the added font and br tags, and any markup already in the
				// interview text.
				mInterview.setText(Html.fromHtml(tempStr));
				mInterview.setTextSize(TypedValue.COMPLEX_UNIT_SP, pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));	
			}


			// The grid is drawn only after data arrives, because it needs the item list.
			reDrawImage();
		}

		@Override
		public void onRetrieveDataFailed(Exception e) {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Uses the same reset-then-prepareAsync order as onViewCreated.
					mChannelFeedHelper.reset();
					mChannelFeedHelper.prepareAsync(getActivity());
				}
			};
			// Retries the same feed after one second. A new retry is scheduled on every failure,
			// with no limit, until onDestroyView cancels it.
			handler.postDelayed(r, 1000L);
			e.printStackTrace();
		}

		/**
		 * Enables offline mode, reads the cache only when readCache is true, takes its URL from
		 * the page's news item and parses the feed into a Channel.
		 */
		public XMLDataFeedHandler<Channel> mChannelFeedHelper = new XMLDataFeedHandler<Channel>() {
			@Override
			public boolean shouldEnableOfflineMode() { return true; }
			@Override
			public boolean shouldReadCachedDataFeed(File cacheFile) {
				// Read when a load starts, so retries reuse the value chosen in onViewCreated.
				return readCache;
			}

			@Override
			protected String getDataFeedUrl() {
				return mNewsItem.scentlink;
			}

			@Override
			protected Class getTargetClass() {
				return Channel.class;
			}

		};

		@Override
		protected int getDetailLayoutId() {
			return R.layout.illustratordetail_new;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Cancels a pending retry and a running load, so neither outlives this view.
			handler.removeCallbacksAndMessages(null);
			mChannelFeedHelper.reset();
		}

		@Override
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void onViewCreated(View view, NewsItem newsItem) {
			tv1.getPaint().setFakeBoldText(true);
			tv2.getPaint().setFakeBoldText(true);
			tv3.getPaint().setFakeBoldText(true);
			// Connectivity is checked once per view creation to decide between fresh and cached
			// data.
			if (HKIllustratorDetailFragAct.this.isOnline())
				readCache = false;
			else
				readCache = true;

			// The listener is registered before the load starts so that the result reaches this
			// fragment.
			mChannelFeedHelper.setDataFeedListener(this);
			mChannelFeedHelper.reset();
			mChannelFeedHelper.prepareAsync(getActivity());
		}
		@Override
		public void onClick(View v) {
			// The description activity needs at least one item, because its time is the first
			// item's publish time; with no items the tap does nothing.
			if(rss.channel.items != null && rss.channel.items.size() > 0){
				Intent mIntent = new Intent(getActivity(), HKIllustratorDescriptionDetailFragAct.class);

				mIntent.putExtra("description", rss.channel.description);
				mIntent.putExtra("illustrator_name", rss.channel.title);
				mIntent.putExtra("profile_pic", rss.channel.profile_photo);
				mIntent.putExtra("link", rss.channel.link);
				mIntent.putExtra("channelName", titleString);
				NewsItem tmp = rss.channel.items.get(0);
				String pubDate;
				try {
					pubDate = tmp.getFormattedPublishTime(getActivity());
				} catch (ParseException e) {
					e.printStackTrace();
					pubDate="N/A";
				}

				mIntent.putExtra("time", pubDate);
				getActivity().startActivity(mIntent);
			}
		}
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// Size and margins of the grid depend on the width and orientation, so the grid is
			// rebuilt from scratch once the feed has loaded.
			mPhotos.removeAllViews();
			if(rss != null)
				reDrawImage();
		}
	}
	@Override
	public void onPageScrollStateChanged(int state) {}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	/**
	 * Keeps the illustrator list page in step: the channel pager moves by the offset
	 * checkChannelPageSwipe returns for the new position. It also relies on
	 * HKIllustratorChannelFragAct.getInstance() being set.
	 */
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		ViewPager channelPager = HKIllustratorChannelFragAct.getInstance().mPager;
		channelPager.setCurrentItem(channelPager.getCurrentItem() + HKIllustratorChannelFragAct.getInstance().mPublishmentStrategy.checkChannelPageSwipe(position, channelPager.getCurrentItem()));
		// With no spinner yet, one is inflated from the same layout but not added to the action
		// bar, so the selection call below has a target.
		if(mIllustratorsSpinner == null){
			View customNav = LayoutInflater.from(this).inflate(R.layout.custom_navigation, null);
			mIllustratorsSpinner = (Spinner) customNav.findViewById(R.id.spinner);
		}
		mIllustratorsSpinner.setSelection(position);
		// The title follows the selected page.
		if(tvVideoTitle!=null && mSpinnerItems!=null)
			tvVideoTitle.setText(mSpinnerItems.get(position).name);
	}
	/**
	 * Portrait gives the title weight 0.43 and a 40 dp left pager padding; landscape gives weight
	 * 0.75 and 45 dp on both sides. dp becomes px by rounding, e.g. 40 * 1.5 + 0.5 = 60.5 gives 60
	 * px. Other orientations change nothing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		float scale = metrics.density;
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			background.setImageResource(R.drawable.bg_level1_p);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.15f);
			tvTopSpace.setLayoutParams(params);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.43f);
			tvVideoTitle.setLayoutParams(params);
			int padding_in_px = (int) (40 * scale + 0.5f);
			mPager.setPadding(padding_in_px,0,0,0);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			background.setImageResource(R.drawable.bg_level1);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.15f);
			tvTopSpace.setLayoutParams(params);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.75f);
			tvVideoTitle.setLayoutParams(params);
			int padding_in_px = (int) (45 * scale + 0.5f);
			mPager.setPadding(padding_in_px,0,padding_in_px,0);
		}
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId()==android.R.id.home)
			this.finish();
		// Menu actions are matched by their title text, so the titles must read exactly "Font
		// Size" and "Share".
		if(item.getTitle().equals("Font Size")){
			FontSizeManager.changeFontSize(this);

		} else if(item.getTitle().equals("Share")){
			Channel channel = null;
			// Only a page whose feed has loaded can be shared; otherwise channel stays null and
			// nothing happens.
			for(int i=0;i<mFragCreated.size();i++){
				// The fragment whose index equals the current page supplies the channel to share,
				// once its feed has loaded. The cast expects every created fragment to be an
				// HKIllustratorDetailFrag.
				if(mFragCreated.get(i).index == mPager.getCurrentItem()){
					HKIllustratorDetailFrag hkIllustratorDetailFrag = (HKIllustratorDetailFrag)mFragCreated.get(i);
					if(hkIllustratorDetailFrag.rss != null)
						channel = hkIllustratorDetailFrag.rss.channel;
				}
			}
			if(channel == null)
				return false;

			// Only the title, description, link and image of the channel go into the shared item.
			NewsItem tmp = new NewsItem();
			tmp.title = channel.title;
			tmp.description  = channel.description;
			tmp.link = channel.link;
			tmp.image = channel.image;

			// Kept in a field so onResume can call tweet on it while ShareDialog.needTweet is set.
			shareDialog = new ShareDialog(this, tmp, titleString,templateId,channelID);
			return false;
		}
		return false;
	}
	public boolean isOnline() {
		// Returns true when an active network is connected or connecting, and false when there is
		// no active network.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(shareDialog != null && ShareDialog.needTweet){
			shareDialog.tweet();
		}
	}	
}
