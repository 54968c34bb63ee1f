/*
 * Shows every available channel, grouped, so the user can add channels to the saved selection. On
 * create it starts an asynchronous fetch of the channel feed and shows a spinner. onEntityReady
 * flattens the groups into one list of header and channel rows, marking each channel already in
 * ChannelManager's list, then installs the adapter and dismisses the spinner. Tapping a row's add
 * button appends that channel's id to the manager's list and saves it. A failed fetch starts
 * another, and onDestroy resets the handler to end that loop.
 */
package rthk.prime.channelmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity;
import com.pelsavex.task.datafeed.DataFeedHandler;
import com.pelsavex.task.datafeed.XMLDataFeedHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rthk.prime.R;
import rthk.prime.node.Channel;

public class AddNewChannelListAct extends RoboSherlockListActivity  implements DataFeedHandler.DataFeedListener<Channel>{

    /**
     * Last list taken from ChannelManager; it is the manager's own list object, so adding to it
     * changes the manager's state before any save.
     */
    List<Integer> channelList;

	/**
	 * Feed handler for the channel index; offline mode is allowed, and the cached copy is read
	 * only while isOnline reports no connection.
	 */
	public XMLDataFeedHandler<Channel> mChannelFeedHelper = new XMLDataFeedHandler<Channel>() {

		@Override
		public boolean shouldEnableOfflineMode() {
			return true;
		}

		@Override
		public boolean shouldReadCachedDataFeed(File file) {
			if (isOnline()) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected String getDataFeedUrl() {
			return "http://news.example/myfiles/channel/groupIndex.xml";
		}

		@Override
		protected Class<Channel> getTargetClass() {
			return Channel.class;
		}

	};
	
    private MyCustomAdapter adapter;
	public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dslv_main);
        
        // initialize SherlockActionBar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.black));
        
		// hide the Up indicator but keep the home button clickable
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        
		// initialize XMLDataFeedHandler
        mChannelFeedHelper.setDataFeedListener(this);
		// Reset comes before prepareAsync so the handler starts a fresh fetch, whose result
		// arrives in onEntityReady or onRetrieveDataFailed.
		mChannelFeedHelper.reset();
		mChannelFeedHelper.prepareAsync(this);
		
		// delete divider
		getListView().setDivider(null);
		getListView().setDividerHeight(0); 
		
        //Create progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        
    }
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, marking all selections as handled; only the home button
		// acts, by closing the screen.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancels a running fetch, so a failure no longer starts the next one once the screen is gone.
		mChannelFeedHelper.reset();
		super.onDestroy();
	}

	@Override
    public void onEntityReady(Channel channel) throws Exception {
		
		// get existing channel list
		channelList = ChannelManager.getInstance().getChannelPreference();
		
		// Rows come out in feed order, one header per group followed by its channels; e.g. groups
		// A{5,6} and B{7} give A,5,6,B,7.
		List<AddNewChannelListAct.ChannelInfo> content = new ArrayList<AddNewChannelListAct.ChannelInfo>();
    	Boolean isExist = false;
		
		// first layer
		for (int i = 0; i < channel.groups.size(); i++) {
			// Header rows carry id -1 and an empty remark; the adapter tells them apart by
			// isHeader.
			content.add(new ChannelInfo(-1,
					channel.groups.get(i).group_title,
					"",true, true));
			
			// second layer
			for (int k =0; k < channel.groups.get(i).items.size(); k++) {
				
				// A channel counts as existing when its id matches any id in the saved list; with
				// saved list [4,2], the channel with id 2 gets exist true and id 9 gets exist
				// false.
				isExist = false;
				// if channel exist, then set true
				for (int j : channelList) {
					if (channel.groups.get(i).items.get(k).id == j) {
						content.add(new ChannelInfo(
								channel.groups.get(i).items.get(k).id,
								channel.groups.get(i).items.get(k).box_title,
								channel.groups.get(i).items.get(k).remark,
								false, true));
						isExist = true;
					}
				}
				
				if (isExist == false) {
					content.add(new ChannelInfo(
							channel.groups.get(i).items.get(k).id,
							channel.groups.get(i).items.get(k).box_title,
							channel.groups.get(i).items.get(k).remark,
							false, false));
				}	
				
			}

		}
		
		adapter = new MyCustomAdapter(content,this);
		setListAdapter(adapter);
		
		// The spinner stays up until this point, so it covers every retried fetch before a
		// success.
		progressDialog.dismiss();
	}
	
	@Override
	public void onRetrieveDataFailed(Exception e) {
		// Retries at once, with no limit or delay, while the spinner stays visible.
		mChannelFeedHelper.reset();
		mChannelFeedHelper.prepareAsync(this);
		e.printStackTrace();
	}
	
	public boolean isOnline() {
		ConnectivityManager cm =
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection still being set up already counts as online, so the live feed is tried
		// instead of the cache.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	
/**
 * Renders both row kinds from one layout, restyling the view on each call because convertView may
 * last have shown the other kind.
 */
public class MyCustomAdapter extends ArrayAdapter<ChannelInfo> {


    private List<ChannelInfo> content;
    private Activity activity;
    
    MyCustomAdapter(List<ChannelInfo> content,Activity activity) {
        super(activity, R.layout.list_item_for_addchannel, R.id.name, content);
        this.content=content;
        this.activity=activity;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tmp=super.getView(position, convertView, parent);

        TextView name=(TextView)tmp.findViewById(R.id.name);
        TextView channel_description=(TextView)tmp.findViewById(R.id.channel_description);
        ImageView ibAddChannel= (ImageView) tmp.findViewById(R.id.ibAddChannel);
        // Header rows keep this Integer tag, while channel rows replace it with the IsNotHeader
        // string that the touch listener checks.
        tmp.setTag(position);

        //check if it is header
        if(content.get(position).isHeader){
        	// change the row background color
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            tmp.setLayoutParams(params);
            tmp.setBackgroundColor(0xffe3e3e3);
            
	        // change the text color
	        name.setTextSize(17f);
	        name.setTextColor(0xff4c4c4c);
	        // Drops the first two characters of the group title; a title shorter than two
	        // characters throws StringIndexOutOfBoundsException.
	        name.setText(content.get(position).name.substring(2));
	        name.setPadding(0, 5, 0, 0);
	        channel_description.setVisibility(View.GONE);
	        ibAddChannel.setVisibility(View.GONE);
	        
        }else{
        	//Change the tag
        	tmp.setTag("IsNotHeader");
        	
            tmp.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT));
            tmp.setBackgroundColor(0xffffffff);
	        // change the text color
	        name.setTextSize(22f);
	        name.setTextColor(0xff000000);
	        name.setText(content.get(position).name);
	        name.setPadding(20, 5, 0, 0);
	        
	        //set channel description
	        channel_description.setVisibility(View.VISIBLE);
	        channel_description.setTextColor(0xff9c9c9c);
	        channel_description.setText(content.get(position).remark + "");
	        channel_description.setPadding(20, 0, 0, 0);
	        
	        //set the add channel button
	        if (content.get(position).exist) {
	        	ibAddChannel.setVisibility(View.GONE);
	        	ibAddChannel.setClickable(false);
			 } else {
	        	ibAddChannel.setVisibility(View.VISIBLE);
	        	ibAddChannel.setTag(position);
	        	ibAddChannel.setClickable(true);
			 }
	        
	        ibAddChannel.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                int tmp = (Integer) v.getTag();
	                channelList = ChannelManager.getInstance().getChannelPreference();
	                // Reads the manager's current list and appends to it in place;
	                // saveChannelPreference then drops duplicate ids and persists the list.
	                channelList.add(adapter.getItem(position).id);
	                // Setting exist keeps the button hidden when this row's view is drawn again
	                // after scrolling.
	                content.get(tmp).exist = true;
	                ChannelManager.getInstance().saveChannelPreference(channelList);
	                v.setVisibility(View.GONE);
	                
	            }
	        });

        tmp.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                	// Header rows can reach here through a recycled view that kept this listener,
                	// but their Integer tag fails the string check, so they never change color.
                	if (v.getTag().equals("IsNotHeader")){
	                    switch (event.getAction()) {
	                        case MotionEvent.ACTION_DOWN:
	                        	//set Background to mask mode
	                        	v.setBackgroundColor(0xff5eb1e9);
	    	                    break;
	                        case MotionEvent.ACTION_UP:
	                        	//set Background to original color
	                        	v.setBackgroundColor(0xffffffff);
	    	                    break;
	                        case MotionEvent.ACTION_MOVE:
	                        	v.setBackgroundColor(0xff5eb1e9);
	    	                    break;
	    	                default:
	                        	v.setBackgroundColor(0xffffffff);
                        	}

                	}
                    return true;
                }
            });
        }
        return(tmp);
    }

}

/**
 * One list row, either a group header or a channel; exist tells whether the channel is already in
 * the saved selection.
 */
public class ChannelInfo {

	public int id;
    public String name;
    public String remark;
	public Boolean isHeader, exist;
	
	public ChannelInfo(int id, String name, String remark, Boolean isHeader, Boolean exist) {
        this.id = id;
		this.name = name;
        this.remark = remark;
		this.isHeader = isHeader;
		this.exist = exist;
	}
}
}
