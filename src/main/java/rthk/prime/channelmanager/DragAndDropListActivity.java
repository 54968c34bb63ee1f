/*
 * Lets the user reorder and remove saved channels in a drag-sort list, and saves the resulting
 * order through ChannelManager when the screen pauses. The rows shown come from the XML channel
 * feed. onResume resets the feed helper and starts an async fetch. onEntityReady rebuilds the rows
 * from the feed's groups in saved-preference order, installs a new adapter and dismisses the
 * progress dialog. A failed fetch posts another attempt through the shared Handler. The adapter
 * field stays null until the first feed arrives, and onPause checks for that before saving.
 */
package rthk.prime.channelmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.pelsavex.task.datafeed.DataFeedHandler;
import com.pelsavex.task.datafeed.XMLDataFeedHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rthk.prime.R;
import rthk.prime.node.Channel;
import rthk.prime.node.RSS;

public class DragAndDropListActivity extends RoboSherlockListActivity implements
        DataFeedHandler.DataFeedListener<Channel> {
    /**
     * Parallel lists read from the intent, so index i of boxTitles, boxPhotos and ids all describe
     * one channel.
     */
    private ArrayList<String> boxTitles;
    private ArrayList<String> boxPhotos;
    private ArrayList<Integer> ids;
    /**
     * Null until onEntityReady runs, then replaced with a fresh adapter on every successful fetch.
     */
    private MyCustomAdapter adapter;
    /**
     * Saved channel ids in display order, as returned by ChannelManager.
     */
    List<Integer> channelList;
    public ProgressDialog progressDialog;
    private RSS originRSS;
    /**
     * Created with the activity, so posted retries run on the thread that created it; onDestroy
     * clears anything still queued.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dslv_main);

        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.black));

        boxTitles = (ArrayList<String>) getIntent().getSerializableExtra(
                "boxTitles");
        boxPhotos = (ArrayList<String>) getIntent().getSerializableExtra(
                "boxPhotos");
        ids = (ArrayList<Integer>) getIntent().getSerializableExtra("ids");

        channelList = ChannelManager.getInstance().getChannelPreference();

        List<ChannelInfo> content = new ArrayList<ChannelInfo>();
        // The outer loop walks the preference, so rows follow the saved order rather than the
        // order of ids. For example, preference [7, 3] with ids [3, 7] yields 7 then 3.
        for (int channelId : channelList) {
            for (int i = 0; i < ids.size(); i++) {
                if (ids.get(i) == channelId) {
                    content.add(new ChannelInfo(ids.get(i), boxTitles.get(i),
                            boxPhotos.get(i)));
                }
            }
        }
        // Stays up until onEntityReady dismisses it; being cancelable lets the user close it while
        // the fetch keeps retrying.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        DragSortListView lv = (DragSortListView) getListView();
        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The listener is set here so it is already in place when onResume starts the first fetch.
        mChannelFeedHelper.setDataFeedListener(this);
    }

    @Override
    protected void onPause() {
        // the adapter only exists once the channel feed has been loaded
        if (adapter != null) {
            // Reads the ids back in the adapter's current order, so drags and removals made on
            // screen become the saved preference.
            List<Integer> tmp = new ArrayList<Integer>();
            for (int i = 0; i < adapter.getCount(); i++) {
                tmp.add(adapter.getItem(i).id);
            }
            ChannelManager.getInstance().saveChannelPreference(tmp);
        }
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Stops the retries once the screen is gone: the pending one and a fetch still running.
        handler.removeCallbacksAndMessages(null);
        mChannelFeedHelper.reset();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting before prepareAsync starts a new fetch each time the screen returns to the
        // foreground.
        mChannelFeedHelper.reset();
        mChannelFeedHelper.prepareAsync(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title string doubles as the item's identity, because onMenuItemSelected compares
        // against it; both must change together.
        menu
                .add("Add Channel")
                .setIcon(R.drawable.icon_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button is enabled in onCreate, and pressing it just closes this screen.
            finish();
        } else if (item.getTitle().equals("Add Channel")) {
            Intent intent = new Intent(this, AddNewChannelListAct.class);
            startActivity(intent);
        }
        return true;
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The move is a remove followed by an insert at the target index. For rows A, B, C
            // dropped from 0 to 2: removing A leaves B, C, and inserting at 2 gives B, C, A.
            ChannelInfo item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        }
    };
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            adapter.remove(adapter.getItem(which));
        }
    };

    /**
     * One row: the channel id, its title, and the remark shown as the row's description.
     */
    public class ChannelInfo {
        public int id;
        public String name;
        public String remark;

        public ChannelInfo(int id, String name, String remark) {
            this.id = id;
            this.name = name;
            this.remark = remark;
        }

    }

    /**
     * ArrayAdapter keeps the list passed to its constructor as its backing store. Because of that,
     * adapter.remove and insert also change content, which keeps getView's content.get(position)
     * in step with the rows.
     */
    public class MyCustomAdapter extends ArrayAdapter<ChannelInfo> {

        private List<ChannelInfo> content;
        private Activity activity;

        MyCustomAdapter(List<ChannelInfo> content, Activity activity) {
            super(activity, R.layout.list_item1, R.id.name, content);
            this.content = content;
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The super call inflates or reuses list_item1 and fills R.id.name with toString,
            // which the next lines overwrite with the real title and remark.
            View tmp = super.getView(position, convertView, parent);
            TextView name = (TextView) tmp.findViewById(R.id.name);
            name.setText(content.get(position).name);
            TextView channel_description = (TextView) tmp
                    .findViewById(R.id.channel_description);
            channel_description.setText(content.get(position).remark);
            ImageView delete = (ImageView) tmp.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes whichever row sits at this position through the activity's adapter
                    // field, which refers to this adapter once it is installed.
                    adapter.remove(adapter.getItem(position));
                }
            });
            return tmp;
        }
    }

    /**
     * Fetches the channel index feed and parses it into a Channel.
     */
    public XMLDataFeedHandler<Channel> mChannelFeedHelper = new XMLDataFeedHandler<Channel>() {

        @Override
        public boolean shouldEnableOfflineMode() {
            return true;
        };

        @Override
        public boolean shouldReadCachedDataFeed(File cacheFile) {
            // The cached copy is read only when there is no connection; when online, the feed is
            // fetched from the network.
            return !isOnline();
        };

        @Override
        protected String getDataFeedUrl() {
            return "http://feeds.example/myfiles/app/groupIndex.xml";
        };

        @Override
        protected Class getTargetClass() {
            return Channel.class;
        };
    };

    @Override
    public void onEntityReady(Channel obj) throws Exception {
        RSS rss = new RSS();
        rss.channel = obj;
        originRSS = rss;
        // The preference is read again here, so an order saved in onPause before another screen
        // opened is what the rebuilt list shows.
        channelList = ChannelManager.getInstance().getChannelPreference();

        List<ChannelInfo> content = new ArrayList<ChannelInfo>();
        // Every item of every group is compared with each saved id, so rows follow the preference
        // order. An id found in several groups gives several rows, and an id with no match gives
        // none.
        for (int channelId : channelList) {
            for (int i = 0; i < originRSS.channel.groups.size(); i++) {
                for (int a = 0; a < originRSS.channel.groups.get(i).items
                        .size(); a++) {
                    if (originRSS.channel.groups.get(i).items.get(a).id == channelId) {
                        content
                                .add(new ChannelInfo(
                                        originRSS.channel.groups.get(i).items
                                                .get(a).id,
                                        originRSS.channel.groups.get(i).items
                                                .get(a).box_title,
                                        originRSS.channel.groups.get(i).items
                                                .get(a).remark));
                    }
                }

            }
        }
        // The listeners are set again alongside the new adapter, which replaces any earlier one,
        // so drop and remove act on the current rows.
        DragSortListView lv = (DragSortListView) getListView();
        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);
        adapter = new MyCustomAdapter(content, this);
        setListAdapter(adapter);
        progressDialog.dismiss();
    }

    /**
     * Retries one second after each failure, with no limit on the number of attempts while the
     * screen lives.
     */
    @Override
    public void onRetrieveDataFailed(Exception e) {

        Runnable r = new Runnable() {
            public void run() {
                mChannelFeedHelper.reset();
                mChannelFeedHelper.prepareAsync(DragAndDropListActivity.this);
            }
        };
        // The delay is 1000 ms. The runnable resets the helper before fetching again, just as
        // onResume does.
        handler.postDelayed(r, 1000);
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null. A connection that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

}
