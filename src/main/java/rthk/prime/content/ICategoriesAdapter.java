/*
 * Lets an activity drive a category spinner filled from a channel feed;
 * CategoriesSupportActivityBase wraps such an activity and forwards the four interface methods
 * back to it. callOnCreate loads the category list through an XML feed handler, reading the cache
 * when offline at start and retrying on failure. On success it stores the channel, fills the
 * spinner with a text adapter or a thumbnail adapter, and restores the activity's position.
 * Choosing a category stores its index in mFilterId and reloads the activity's channel feed.
 * getFocusingChannelDataFeed and getFocusingChannelTitle read that index from the stored channel,
 * so they depend on a successful load first.
 */
package rthk.prime.content;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelsavex.task.datafeed.DataFeedHandler;
import com.pelsavex.task.datafeed.XMLDataFeedHandler;
import com.pelsavex.widget.AdvancedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import android.os.Handler;
import android.util.Log;

import rthk.prime.R;
import rthk.prime.content.channel.InstantNewsChannelFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public interface ICategoriesAdapter{
	String getCategoryListUrl();
	Spinner getSpinner();
	XMLDataFeedHandler<Channel> getChannelDataFeedHelper();
	int getSpinnerPosition();
	
	
	class CategoriesSupportActivityBase implements ICategoriesAdapter{

		/**
		 * An adaptee using class pattern
		 */
		Activity mActivityAdaptee = null;
		/**
		 * The same object as mActivityAdaptee, held through the interface type so calls can be
		 * forwarded.
		 */
		private ICategoriesAdapter mCategoriesSupportAdaptee = null;  
		/**
		 * Index into mChannel.items of the chosen category; it starts at 0, the first category.
		 */
		int mFilterId = 0;
		Channel mChannel;
		/**
		 * Read by the category feed's cache check; set true when offline at creation and cleared
		 * by callOnRefresh.
		 */
		Boolean readCache = false;

		/**
		 * The bounded type makes one object both the Activity and the adaptee.
		 */
		public <CategoriesActivity extends Activity & ICategoriesAdapter> CategoriesSupportActivityBase( CategoriesActivity act )
		{  
			mCategoriesSupportAdaptee = act;
			mActivityAdaptee = act;
		}  

		public String getCategoryListUrl(){
			return mCategoriesSupportAdaptee.getCategoryListUrl();
		}  

		public Spinner getSpinner(){
			return mCategoriesSupportAdaptee.getSpinner();
		}  
		
		public XMLDataFeedHandler<Channel> getChannelDataFeedHelper(){
			return mCategoriesSupportAdaptee.getChannelDataFeedHelper();
		}  
		
		public int getSpinnerPosition(){
			return mCategoriesSupportAdaptee.getSpinnerPosition();
		}  
		
		/**
		 * Fetches the category list from the activity's getCategoryListUrl and parses it into a
		 * Channel, with offline mode enabled.
		 */
		DataFeedHandler<Channel> mCategoryFeedHelper = new XMLDataFeedHandler<Channel>(){
			@Override
			public boolean shouldEnableOfflineMode() {
				return true;
			}

			@Override
			protected String getDataFeedUrl() {
				return getCategoryListUrl();
			}

			@Override
			protected Class getTargetClass() {
				return Channel.class;
			}

			@Override
			public boolean shouldReadCachedDataFeed(File cacheFile) {
				return readCache;
			}
			
		};
		
		public void callOnCreate(Bundle savedInstanceState, final boolean withImage) {
			// Connectivity is checked once here; going offline later does not switch on cache
			// reading.
			if(!isOnline()){
				readCache = true;
			}

			mCategoryFeedHelper.setDataFeedListener(new DataFeedHandler.DataFeedListener<Channel>(){
				@Override
				public void onEntityReady(Channel channel) {

					if( channel.items != null ){
						// Only for the instant-news activity, the categories are reversed: items
						// [A, B, C] become [C, B, A].
						if(mActivityAdaptee instanceof InstantNewsChannelFragAct){
							ArrayList<NewsItem> list = new ArrayList<NewsItem>();
							for(int i=channel.items.size()-1;i>=0;i--){
								list.add(channel.items.get(i));
							}
							channel.items = list;
						}


						mChannel = channel;
						// The activity's channel feed is cleared before the spinner is rebuilt,
						// unless mFilterId is -1.
						if (mFilterId != -1)
							getChannelDataFeedHelper().reset();

						if(withImage){
							onPrepareCategorySpinnerWithImage(channel.items, getSpinner());
						}else{
							onPrepareCategorySpinner(channel.items, getSpinner());
						}

						getSpinner().setOnItemSelectedListener(
								new AdapterView.OnItemSelectedListener()
								{
									@Override
									public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
									{
										// The spinner position is used directly as the index into
										// mChannel.items, so spinner rows must match the items'
										// order.
										mFilterId = position;
										getChannelDataFeedHelper().reset();
										getChannelDataFeedHelper().prepareAsync(mActivityAdaptee);
									}

									@Override
									public void onNothingSelected(AdapterView<?> parent) { }
								});

						// The cast below requires the wrapped activity to be an
						// AbstractChannelFragAct.
						getSpinner().setSelection(getSpinnerPosition());
						
						((AbstractChannelFragAct)mActivityAdaptee).backToFirstPage = false;
						
					}
				}
				@Override
				public void onRetrieveDataFailed(Exception ex) {
					// Each failure schedules another attempt one second later, with no cap on the
					// number of retries until the activity finishes.
					final Handler handler = new Handler();
					Log.i("gg","category onRetrieveDataFailed");
					// retry loading the category list after a short delay
					final Runnable r = new Runnable() {
						public void run() {
							if (mActivityAdaptee.isFinishing()) return;
							mCategoryFeedHelper.reset();
							mCategoryFeedHelper.prepareAsync(mActivityAdaptee);
						}
					};
					handler.postDelayed(r, 1000);
					ex.printStackTrace();
				}
			});

			// Resetting before prepareAsync starts a fresh load instead of reusing earlier handler
			// state.
			mCategoryFeedHelper.reset();
			mCategoryFeedHelper.prepareAsync(mActivityAdaptee);

		}

		protected void onPrepareCategorySpinner(List<NewsItem> outlines, Spinner spinner) {
			// One name per category, taken from its title, in the same order as the items.
			String[] names = new String[outlines.size()];
			for (int i = 0 ; i < outlines.size() ; ++i)
				names[i] = outlines.get(i).title;

			// Built on the action bar's themed context so the chosen name reads on the dark bar.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(((AbstractChannelFragAct)mActivityAdaptee).getSupportActionBar().getThemedContext(), android.R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(adapter);
		}	

		protected void onPrepareCategorySpinnerWithImage(List<NewsItem> outlines, Spinner spinner) {
			Vector<SpinnerEntry> mSpinnerItems = new Vector<SpinnerEntry>();

			for (int i = 0 ; i < outlines.size() ; ++i){
				// Each entry takes xmllink as its URL and uses the thumbnail, falling back to the
				// photo when the thumbnail is null.
				SpinnerEntry tmp = new SpinnerEntry(outlines.get(i).xmllink,
						outlines.get(i).title,
						(outlines.get(i).thumbnail!=null?outlines.get(i).thumbnail:outlines.get(i).photo));
				mSpinnerItems.add(tmp);
			}

			MyCustomAdapter adapter = new MyCustomAdapter(mSpinnerItems, mActivityAdaptee);
			spinner.setAdapter(adapter); 
			
			// Sets the selection right after the adapter is attached; callOnCreate then sets it
			// again once the listener is in place.
			getSpinner().setSelection(getSpinnerPosition());

		}	

		private class SpinnerEntry{
			private SpinnerEntry(){
				url="";
				name="";
				thumbnail="";
			}
			private SpinnerEntry(String url, String name, String thumbnail){
				this.url=url;
				this.name=name;
				this.thumbnail=thumbnail;
			}
			String url;
			String name;
			String thumbnail;
		}

		public String getFocusingChannelDataFeed()throws Exception{
			// Returns xmllink, or scentlink when xmllink is null. mChannel must be loaded and
			// mFilterId must be within its items.
			return mChannel.items.get(mFilterId).xmllink==null?mChannel.items.get(mFilterId).scentlink:mChannel.items.get(mFilterId).xmllink;
		}

		public String getFocusingChannelTitle(){
			return mChannel.items.get(mFilterId).title;
		}

		public void callOnRefresh(){
			// The next category load goes to the network instead of the cache.
			readCache = false;
		}

		/**
		 * BaseAdapter's drop-down view delegates to getView, so the closed spinner and its list
		 * both show a thumbnail and a name.
		 */
		public class MyCustomAdapter extends BaseAdapter implements SpinnerAdapter {
			private Activity activity;
			private List<SpinnerEntry> content;

			MyCustomAdapter(List<SpinnerEntry> content, Activity activity){
				this.content=content;
				this.activity=activity;
			}

			@Override
			public int getCount(){
				return content.size();
			}

			@Override
			public Object getItem(int index){
				return content.get(index);
			}  

			@Override
			public long getItemId(int position){
				// Ids are the positions themselves, so they carry no meaning beyond order.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				// A fresh row is inflated on every call, and convertView is never reused.
				View spinnerEntry= activity.getLayoutInflater().inflate(R.layout.spinner_item_with_img, null);
				TextView name = (TextView) spinnerEntry.findViewById(R.id.tv);
				AdvancedImageView image = (AdvancedImageView) spinnerEntry.findViewById(R.id.aiv);
				SpinnerEntry currentEntry=content.get(position);
				name.setText(currentEntry.name);
				image.setImageHttpUrlWithNoAnimation(currentEntry.thumbnail);
				return spinnerEntry;
			}
		}

		public boolean isOnline() {
		    ConnectivityManager cm =
		        (ConnectivityManager) mActivityAdaptee.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // A network that is still connecting counts as online.
		    return netInfo != null && netInfo.isConnectedOrConnecting();
		}
		
	}
	
}
