/*
 * Shows a podcast channel as pages of up to six thumbnail boxes, with an optional category spinner
 * in the action bar. Category work is handed to CategoriesSupportActivityBase, which calls back
 * through the ICategoriesAdapter getters. The feed URL comes from the "xmlurl" extra when no
 * category list URL is given, and otherwise from that helper. The static _self and channelId
 * fields let other code and the nested fragment reach the live activity and the channel id from
 * its intent. Each page's fragment opens the detail screen from a thumbnail and can queue an
 * item's media in DownloadManager.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavex.task.datafeed.XMLDataFeedHandler;
import com.pelsavex.widget.AdvancedImageView;

import java.util.List;
import java.util.Vector;

import rthk.prime.R;
import rthk.prime.RTHKApplication;
import rthk.prime.content.AbstractChannelFrag;
import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.ICategoriesAdapter;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.detail.PodcastDetailFragAct;
import rthk.prime.dialog.DownloadDialog;
import rthk.prime.downloadmanager.DownloadManager;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public class PodcastChannelFragAct extends AbstractChannelFragAct implements ICategoriesAdapter {
    /**
     * Static, so it is shared by all instances: each onCreate overwrites it with the "id" extra,
     * and the fragment's click listener reads it when it builds the detail intent.
     */
    static int channelId = 0;
    /**
     * Points at the running activity from onCreate until onDestroy, and is null outside that span.
     */
    private static PodcastChannelFragAct _self = null;
    Spinner mCategorySpinner;
    /**
     * Stays 0 unless onRestoreInstanceState finds a saved position; it is handed out through
     * getSpinnerPosition.
     */
    int spinnerPosition = 0;
    /**
     * Built in the constructor, so the helper exists before onCreate and onRefresh call into it.
     */
    private CategoriesSupportActivityBase mCategoriesSupportActivityBase = null;

    public PodcastChannelFragAct() {
        mCategoriesSupportActivityBase = new CategoriesSupportActivityBase(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("gg", "Enter Podcast Channel");
        // Runs before mCategorySpinner is assigned below, so getSpinner still returns null for the
        // length of this call.
        mCategoriesSupportActivityBase.callOnCreate(savedInstanceState, true);
        _self = this;
        // A missing "id" extra gives 0.
        channelId = getIntent().getIntExtra("id", 0);
        View customNav = LayoutInflater.from(this).inflate(R.layout.custom_navigation, null);
        mCategorySpinner = (Spinner) customNav.findViewById(R.id.spinner);
        // Only a null category URL hides the spinner; an empty string leaves it visible, even
        // though getChannelDataFeedUrl treats empty like null.
        if (getIntent().getStringExtra("categoryxmlurl") == null) mCategorySpinner.setVisibility(View.GONE);
        getSupportActionBar().setCustomView(customNav);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _self = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // mCategorySpinner is set in onCreate, which always runs before the state is saved.
        savedInstanceState.putInt("mCategorySpinner", mCategorySpinner.getSelectedItemPosition());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A bundle saved without this key yields 0, the same value as a fresh start.
        spinnerPosition = savedInstanceState.getInt("mCategorySpinner");
    }

    public static PodcastChannelFragAct getInstance() {
        return _self;
    }

    @Override
    protected void onRefresh() {
        // Refreshing is left wholly to the category helper.
        mCategoriesSupportActivityBase.callOnRefresh();

    }

    @Override
    public String getCategoryListUrl() {
        return getIntent().getStringExtra("categoryxmlurl");
    }

    @Override
    protected String getChannelDataFeedUrl() {
        // A null or empty "categoryxmlurl" picks the "xmlurl" extra, which is null if that extra
        // is missing. Otherwise the helper gives the feed for the focused category, and any
        // exception from it is logged and turned into an empty string.
        String focusingChannelDataFeed = "";
        if (getIntent().getStringExtra("categoryxmlurl") == null || getIntent().getStringExtra("categoryxmlurl").equals(""))
            focusingChannelDataFeed = getIntent().getStringExtra("xmlurl");
        else {
            try {
                focusingChannelDataFeed = mCategoriesSupportActivityBase.getFocusingChannelDataFeed();
            } catch (Exception e) {
                e.printStackTrace();
                focusingChannelDataFeed = "";
            }
        }
        return focusingChannelDataFeed;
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
        return new IPublishmentStrategy.ThumbnailPublishmentStrategy(this, 0);
    }

    // for download zone
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item has no id and is matched by this title text in onMenuItemSelected, so the two
        // strings must stay the same.
        menu.add("Download Manager").setIcon(R.drawable.icon_downloadzone).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getTitle().equals("Download Manager")) {
            // Opening the dialog does not consume the event; it still passes to the superclass
            // below.
            new DownloadDialog(this);

        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * One page of the podcast channel, filling the boxes in layout_id in order from the list of
     * items passed to onViewCreated.
     */
    public static class PodcastChannelFrag extends AbstractChannelFrag {

        List<NewsItem> mNewsItems;
        View mView;
        /**
         * Item i goes into box i, so a page can hold at most six items; a seventh would index past
         * this array in both onViewCreated and onResume.
         */
        int[] layout_id = new int[]{R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6};

        /**
         * Depends on onViewCreated having set mNewsItems and mView. It shows the play icon on
         * every filled box each time the page resumes.
         */
        @Override
        public void onResume() {
            super.onResume();
            for (int i = 0; i < mNewsItems.size(); ++i) {
                ViewGroup l = (ViewGroup) mView.findViewById(layout_id[i]);
                ImageView playimage = (ImageView) l.findViewById(R.id.play);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playimage.getLayoutParams();
                // setMargins takes pixels, so the 24 here is not scaled for screen density.
                params.setMargins(0, 0, 0, 24);
                playimage.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onViewCreated(View v, final List<NewsItem> newsItems) {
            // Rebuilt on each call, so the list holds only the boxes of the current page, in box
            // order.
            layoutList = new Vector<ViewGroup>();
            mNewsItems = newsItems;
            mView = v;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            for (int i = 0; i < newsItems.size(); i++) {
                ViewGroup l = (ViewGroup) v.findViewById(layout_id[i]);
                layoutList.add(l);
                TextView title = (TextView) l.findViewById(R.id.title);
                if (title != null && newsItems.get(i).title != null) {
                    title.setText(newsItems.get(i).title);
                    // The size is read as sp from the font-size preference, with fontsize_small as
                    // the default when none is stored.
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, pref.getInt(getString(R.string.fontsize_pref),
                        getResources().getInteger(R.integer.fontsize_small)));
                }
                AdvancedImageView aiv = (AdvancedImageView) l.findViewById(R.id.image);
                ImageView view = (ImageView) l.findViewById(R.id.play);
                // The thumbnail is hidden only when all four image sources are null; itunesImage
                // itself must not be null or this test throws.
                if ((newsItems.get(i).image == null && newsItems.get(i).photo == null) && (newsItems.get(i).itunesImage.href == null && newsItems.get(i).itunesImage.string == null))
                    aiv.setVisibility(View.GONE);

                // The tag is startIndex plus the box index, so with startIndex 6 the third box
                // carries 8, which the click handler parses back into the "news_id" extra.
                aiv.setTag(startIndex + i);
                aiv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(getActivity(), PodcastDetailFragAct.class);
                        // channelId is the activity's static value from the "id" extra. channelID
                        // below is the channel screens' static value from the "channelId" extra.
                        mIntent.putExtra("id", channelId);
                        mIntent.putExtra("news_id", Integer.valueOf(v.getTag().toString()));

                        mIntent.putExtra("channelName", titleString);
                        mIntent.putExtra("channelId", channelID);
                        getActivity().startActivity(mIntent);
                    }

                });
                ImageView downloadIcon = (ImageView) l.findViewById(R.id.dowdload);
                // A link the download manager already holds shows the downloaded icon from the
                // start.
                if (DownloadManager.getInstance().videoExist(getVideoLink(newsItems.get(i)))) {
                    downloadIcon.setImageResource(R.drawable.icon_downloaded);
                    downloadIcon.setClickable(false);
                }
                // The view id is replaced by the box index so the shared listener can find its
                // item through v.getId(). After this, looking up R.id.dowdload in this box no
                // longer finds the icon.
                downloadIcon.setId(i);
                downloadIcon.setVisibility(View.VISIBLE);
                downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any value other than -1 counts as queued; only then is an event tracked
                        // and the icon switched.
                        long id = DownloadManager.getInstance().addDownloadItem(getVideoLink(newsItems.get(v.getId())),
                            newsItems.get(v.getId()).title, titleString, newsItems.get(v.getId()).pubdate);
                        if (id != -1) {
                            // Track event
                            if (channelID == 2) {
                                // Video News
                                RTHKApplication.userTrack("Video News", "Streaming", "media/download/videonews/" + newsItems.get(v.getId()).id);
                            } else if (channelID == 7) {
                                // Video Podcast
                                RTHKApplication.userTrack("Video Podcast", "Streaming", "media/download/videopodcast/" + newsItems.get(v.getId()).id);
                            } else if (channelID == 9) {
                                // HK.300
                                RTHKApplication.userTrack("HK.300", "Streaming", "media/download/hk300/" + newsItems.get(v.getId()).id);
                            } else if (channelID == 11) {
                                // Old Video
                                RTHKApplication.userTrack("Old Video", "Streaming", "media/download/oldvideo/" + newsItems.get(v.getId()).id);
                            }
                            ((ImageView) v).setImageResource(R.drawable.icon_downloaded);
                            v.setClickable(false);
                        }

                    }
                });

            }// for (int i = 0; i < newsItems.size(); i++)
        }// onViewCreated(...)

        /**
         * Picks video first, then scentvideo, then the enclosure URL, so an item with neither
         * video field needs a non-null enclosure.
         */
        final String getVideoLink(NewsItem item) {

            if (item.video != null)
                return item.video;
            else if (item.scentvideo != null)
                return item.scentvideo;
            else
                return item.enclosure.url;
        }
    }


    @Override
    protected AbstractChannelFrag createAbstractChannelFrag() {
        // Each page the base class asks for gets a new podcast fragment.
        return new PodcastChannelFrag();
    }

}
