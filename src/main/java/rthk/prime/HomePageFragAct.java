/*
 * Home screen activity that loads a channel feed, appends an add-channel entry and shows the items
 * as tappable boxes in six fixed slots. Each resume reloads the feed through mChannelFeedHelper
 * and schedules an auto-refresh check five seconds later, which refreshes when the preference
 * allows and the last refresh is over five minutes old, then reschedules itself; pausing cancels
 * it. The static flag shouldRefreshNextAct, set after every manual or automatic refresh, is passed
 * to whichever channel screen a box opens. A tap picks that screen from the item's template_id,
 * and a long press opens a management dialog for any box but the add box.
 */
package rthk.prime;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavex.widget.AdvancedImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import roboguice.RoboGuice;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;

import rthk.prime.channelmanager.AddNewChannelListAct;
import rthk.prime.channelmanager.ChannelManager;
import rthk.prime.content.AbstractChannelFrag;
import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.channel.FacebookChannelFragAct;
import rthk.prime.content.channel.HKIllustratorChannelFragAct;
import rthk.prime.content.channel.InstantNewsChannelFragAct;
import rthk.prime.content.channel.PhotoNewsChannelFragAct;
import rthk.prime.content.channel.PodcastChannelFragAct;
import rthk.prime.content.channel.SohaChannelFragAct;
import rthk.prime.dialog.ChannelManagementDialog;
import rthk.prime.dialog.DownloadDialog;
import rthk.prime.dialog.SettingDialog;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;
import rthk.prime.node.RSS;

@ContentView(R.layout.home_page_fragact)
public class HomePageFragAct extends AbstractChannelFragAct {
	
	@InjectResource(R.string.dialog_button_ok) String dialog_button_ok;
	@InjectResource(R.string.about_dialog_heading) String about_dialog_heading;
	
	private SharedPreferences pref;
	/**
	 * Static, so it outlives this activity instance and HomePageFrag can read it when building
	 * intents; nothing in this class sets it back to false.
	 */
	static boolean shouldRefreshNextAct = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the @InjectResource strings after super.onCreate; views are not injected.
		RoboGuice.getInjector(this).injectMembersWithoutViews(this);

		Log.i("gg", "Enter MainPage");

		getSupportActionBar().setTitle("Daily Headlines");
		getSupportActionBar().setHomeButtonEnabled(false);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * When true, the next onResume opens a fresh SettingDialog and clears the flag.
	 */
	public boolean redrawSettingDialog = false;
	public SettingDialog mSettingDialog;

	/**
	 * Does nothing until onEntityReady has set rthkRSS at least once; after that it shows the
	 * progress dialog and resets the helper before asking it to load again.
	 */
	public void redraw() {
		backToFirstPage = false;
		if (rthkRSS != null) {
			progressDialog.show();
			mChannelFeedHelper.reset();
			mChannelFeedHelper.prepareAsync(this);
		}
	}
	
	public RSS rthkRSS;
	public List<NewsItem> mNewsItems;
	
	private Handler handler = new Handler();
	/**
	 * If the check fails the runnable is not reposted, so polling stops until the next onResume.
	 * Example: preference on and lastRefresh 0, so the first run refreshes, stores the current
	 * time and reposts itself for 300,000 ms later.
	 */
	private Runnable autoRefresh = new Runnable() {
		@Override
		public void run() {
			Boolean shouldAutoRefresh = pref.getBoolean("autoRefresh", false);
			long lastRefresh = pref.getLong("lastRefresh", 0);
			Calendar now = Calendar.getInstance();

			// Refresh at most once every 5 minutes
			if (shouldAutoRefresh
					&& now.getTimeInMillis() - lastRefresh > 60000 * 5) {
				// Stored before onRefresh, so the next check measures five minutes from this
				// refresh.
				pref.edit().putLong("lastRefresh", now.getTimeInMillis())
						.commit();
				onRefresh();
				HomePageFragAct.shouldRefreshNextAct = true;
				handler.postDelayed(this, 60000 * 5);
				Log.i("gg", "AutoRefresh");
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		if (!isOnline())
			Toast.makeText(HomePageFragAct.this,
					getResources().getString(R.string.failconnection),
					Toast.LENGTH_LONG).show();

		if (redrawSettingDialog) {
			new SettingDialog(this);
			redrawSettingDialog = false;
		}

		// onPause removes pending posts, so the check runs only while the activity is in the
		// foreground.
		handler.postDelayed(autoRefresh, 5000);
		redraw();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(autoRefresh);
	}
	
	@Override
	protected IPublishmentStrategy getPublishmentStrategy() {
		return new IPublishmentStrategy.HomePagePublishmentStrategy(this);
	}
	
	@Override
	protected String getChannelDataFeedUrl() {
		return "http://news.example/scent/index_list.xml";
	}

	/**
	 * Wraps the channel in an RSS, lets ChannelManager process it, then appends an item with id 0
	 * and template_id 0 as the add box; that item goes into the channel of the RSS processRSS
	 * returns, while the superclass receives the original channel argument.
	 */
	@Override
	public void onEntityReady(Channel channel) {
		RSS rss = new RSS();
		rss.channel = channel;
		this.rthkRSS = rss;

		rss = ChannelManager.getInstance().processRSS(rss);
		
		// Add the Add Button.
		NewsItem addItem = new NewsItem();
		addItem.id = 0;
		addItem.template_id = 0;
		rss.channel.items.add(addItem);

		super.onEntityReady(channel);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("About").setIcon(R.drawable.icon_info)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add("Setting").setIcon(R.drawable.icon_setting)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add("Refresh").setIcon(R.drawable.icon_reload)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add("Download Manager").setIcon(R.drawable.icon_downloadzone)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	/**
	 * Items are matched by title string, so each title here must equal the one added in
	 * onCreateOptionsMenu.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		LayoutInflater inflater = getLayoutInflater();

		if (item.getTitle().equals("About")) {
			View layout = inflater.inflate(R.layout.webviewforinfo, null);
			WebView wv = (WebView) layout.findViewById(R.id.webview);

			wv.loadUrl("http://news.example/scent/android_info_chi_1_3_1.html");

			// The mailto link opens a chooser for a plain-text SEND intent; any other link loads
			// in the same WebView. Returning true marks every URL as handled here.
			wv.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {

					if (url.equals("mailto:webmaster@news.example")) {
						Intent emailIntent = new android.content.Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						String[] sendTo = { "webmaster@news.example" };
						emailIntent.putExtra(
								android.content.Intent.EXTRA_EMAIL, sendTo);
						startActivity(Intent.createChooser(emailIntent,
								"Send mail using: "));

					} else
						view.loadUrl(url);

					return true;
				}
			});

			new AlertDialog.Builder(this).setTitle(about_dialog_heading)
					.setView(layout)
					.setPositiveButton(dialog_button_ok, null).show();

			// The inflated layout has a parent only once the dialog is shown, so the padding is
			// set after show.
			ViewGroup vp = (ViewGroup) layout.getParent();
			vp.setPadding(25, 0, 25, 0);

		} else if (item.getTitle().equals("Setting")) {
			mSettingDialog = new SettingDialog(this);
		} else if (item.getTitle().equals("Refresh")) {
			onRefresh();
			HomePageFragAct.shouldRefreshNextAct = true;
		} else if (item.getTitle().equals("Download Manager")) {
			new DownloadDialog(this);
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected AbstractChannelFrag createAbstractChannelFrag() {
		return new HomePageFrag();
	}
	
	public static class HomePageFrag extends AbstractChannelFrag implements View.OnClickListener, View.OnLongClickListener {
		
		
		/**
		 * Item i goes into box i, so newsItems must hold at most six entries.
		 */
		int[] layout_id = { R.id.box1, R.id.box2, R.id.box3, R.id.box4,
				R.id.box5, R.id.box6 };
		

		
		/**
		 * For each item, shows its box, fills image, title, description and time where present,
		 * and stores the item's id and template_id on the box for the click handlers.
		 */
		protected void onViewCreated(View rootView, List<NewsItem> newsItems){
			
			NewsItem item;
			
			mNewsItems = (ArrayList<NewsItem>) newsItems;
			layoutList = new Vector<>();

			for (int i = 0; i < newsItems.size(); i++) {
				ViewGroup inflatelayout = (ViewGroup) rootView.findViewById(layout_id[i]);
				inflatelayout.setVisibility(View.VISIBLE);
				layoutList.add(inflatelayout);

				// A negative id leaves the image untouched; 0 marks the add box, which gets a
				// centred icon and hidden text groups; 1 or more loads box_photo by URL.
				if (newsItems.get(i).id >= 0) {

					int id = newsItems.get(i).id;

					AdvancedImageView box_photo = (AdvancedImageView) inflatelayout.findViewById(R.id.boxphoto);

					// id 0 is the "add channel" box
					if (id == 0) {
						box_photo.setImageResource(R.drawable.addchannel);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						box_photo.setLayoutParams(params);

						inflatelayout.findViewById(R.id.timegroup).setVisibility(View.GONE);
						inflatelayout.findViewById(R.id.contentgroup).setVisibility(View.GONE);
						
						ImageView dashLine = (ImageView) inflatelayout.findViewById(R.id.dash_line);
						dashLine.setVisibility(View.VISIBLE);

					} else if (id >= 1) {
						box_photo.setImageHttpUrl(newsItems.get(i).box_photo);
					}

				}

				// boxslogan
				if (newsItems.get(i).title != null) {

					TextView boxslogan = (TextView) inflatelayout.findViewById(R.id.boxtitle);
					boxslogan.getPaint().setFakeBoldText(true);
					item = newsItems.get(i);
					boxslogan.setText(item.title);
				}
				
				// With no description the opening quote image is hidden but keeps its space
				// (INVISIBLE, not GONE).
				if (newsItems.get(i).description != null) {

					TextView descr = (TextView) inflatelayout.findViewById(R.id.desc);
					item = newsItems.get(i);
					descr.setText(item.description);
				} else {

					ImageView openquote = (ImageView) inflatelayout.findViewById(R.id.openquote);
					openquote.setVisibility(View.INVISIBLE);
				}
				
				// Either date field is enough; a parse failure shows "N/A" instead of a time.
				if (newsItems.get(i).pubdate != null
						|| newsItems.get(i).pubDate != null) {

						TextView pubtime = (TextView) inflatelayout.findViewById(R.id.time);
	
					try {
						pubtime.setText(newsItems.get(i).getFormattedPublishTime(getActivity()));
					} catch (ParseException e) { 
						pubtime.setText("N/A");
						e.printStackTrace();
					}
					
					pubtime.setTypeface(null, android.graphics.Typeface.NORMAL);
				} else {
					
					inflatelayout.findViewById(R.id.timegroup).setVisibility(View.INVISIBLE);
				}
				
				// The box's view id becomes the item id and its tag the template_id; onClick and
				// onLongClick read both back, so the add box ends up with id 0.
				inflatelayout.setId(newsItems.get(i).id);
				inflatelayout.setTag(newsItems.get(i).template_id);
				inflatelayout.setOnLongClickListener(this);
				inflatelayout.setOnClickListener(this);

			}
			
		}

		@Override
		public void onClick(final View v) {

			int id = v.getId();
			int template_id = (Integer)v.getTag();

			Intent intent = null;

			// template_id 0 opens the add-channel list and 1 to 6 open channel screens; any other
			// value builds no intent and the tap does nothing.
			if (template_id == 0) {
				intent = new Intent(getActivity(), AddNewChannelListAct.class);
			} else if (template_id == 1) {
				intent = new Intent(getActivity(), InstantNewsChannelFragAct.class);
			} else if (template_id == 2) {
				intent = new Intent(getActivity(), FacebookChannelFragAct.class);
			} else if (template_id == 3) {
				intent = new Intent(getActivity(), PhotoNewsChannelFragAct.class);
			} else if (template_id == 4) {
				intent = new Intent(getActivity(), PodcastChannelFragAct.class);
			} else if (template_id == 5) {
				intent = new Intent(getActivity(), SohaChannelFragAct.class);
			} else if (template_id == 6) {
				intent = new Intent(getActivity(), HKIllustratorChannelFragAct.class);
			}

			if (intent != null) {
				
				if (template_id != 0) {
					// Extras come from the item whose id matches the box; with duplicate ids the
					// last match's values win. The add box gets no extras.
					for (int i = 0; i < mNewsItems.size(); i++) {

						if (mNewsItems.get(i).id == id) {
							intent.putExtra("id", id);
							intent.putExtra("shouldRefreshNextAct", HomePageFragAct.shouldRefreshNextAct);
							intent.putExtra("xmlurl", mNewsItems.get(i).scentlink);
							intent.putExtra("categoryxmlurl", mNewsItems.get(i).category);
							intent.putExtra("instantnewhead", mNewsItems.get(i).head);
							if (v.getTag() != null) {
								intent.putExtra("channelName", mNewsItems.get(i).box_title);
							}
							intent.putExtra("channelId", mNewsItems.get(i).id);
						}
					}
				}
				
				startActivity(intent);
				
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// The add box (id 0) has no management dialog. Returning false leaves the long press
			// unconsumed; a box that opened the dialog consumes it, so no click follows.
			if (v.getId() != 0) {
				new ChannelManagementDialog(getActivity(), v.getId());
				return true;
			}

			return false;
		}


	}

}
