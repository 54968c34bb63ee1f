/*
 * Shows the Soha channel as pager pages of three entries, with an illustrators spinner in the
 * action bar kept in step with the pager. IllustratorsSupportActivityBase does the spinner work
 * and reaches back through the IIllustratorsAdapter getters. Page and spinner index are linked by
 * a factor of three in onPageSelected, onRestoreInstanceState and the prepare call in
 * onEntityReady. Each entry box opens the people, logo or comics detail screen, passing the item
 * id minus one as "news_id".
 */
package rthk.prime.content.channel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavex.widget.AdvancedImageView;

import java.util.List;
import java.util.Vector;

import rthk.prime.R;
import rthk.prime.content.AbstractChannelFrag;
import rthk.prime.content.AbstractChannelFragAct;
import rthk.prime.content.IIllustratorsAdapter;
import rthk.prime.content.IPublishmentStrategy;
import rthk.prime.content.detail.SohaComicsDetailFragAct;
import rthk.prime.content.detail.SohaLogoDetailFragAct;
import rthk.prime.content.detail.SohaPeopleDetailFragAct;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public class SohaChannelFragAct extends AbstractChannelFragAct implements IIllustratorsAdapter {
    /**
     * Holds the running activity from onCreate until onDestroy and is null otherwise; getInstance
     * hands it out.
     */
    private static SohaChannelFragAct _self = null;
    Spinner mIllustratorsSpinner;
    private IllustratorsSupportActivityBase mIllustratorsSupportActivityBase = null;
    /**
     * A one-shot shift added to the spinner index on the next page change and then reset to 0. For
     * example, page 2 with offset 1 selects index 7.
     */
    public int offset = 0;

    public SohaChannelFragAct() {
        // Built in the constructor so it already exists when onCreate reaches it.
        mIllustratorsSupportActivityBase = new IllustratorsSupportActivityBase(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("gg", "Enter Soha Channel");
        _self = this;
        View customNav = LayoutInflater.from(this).inflate(R.layout.custom_navigation, null);
        mIllustratorsSpinner = (Spinner) customNav.findViewById(R.id.spinner);
        getSupportActionBar().setCustomView(customNav);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Called last, after the spinner has been put in the action bar, so the helper can reach
        // it through getIllustratorsSpinner.
        mIllustratorsSupportActivityBase.callOnCreate(savedInstanceState, channel);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // This stores the spinner position, not the page; the restore step divides it by three.
        savedInstanceState.putInt("mIllustratorsSpinner", mIllustratorsSpinner.getSelectedItemPosition());

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pager to the page of the index saved under "mIllustratorsSpinner". That index
        // is the spinner's selected position, three to a page.
        mPager.setCurrentItem(savedInstanceState.getInt("mIllustratorsSpinner") / 3);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _self = null;
    }

    public static SohaChannelFragAct getInstance() {
        return _self;
    }

    @Override
    protected IPublishmentStrategy getPublishmentStrategy() {
        return new IPublishmentStrategy.SohaPublishmentStrategy(this);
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
        // Page n starts at spinner index n * 3, so page 2 selects index 6 unless offset moves it.
        mIllustratorsSupportActivityBase.setSpinnerSelection(position * 3 + offset);
        offset = 0;
    }

    @Override
    public void onEntityReady(Channel channelEntity) {
        super.onEntityReady(channelEntity);
        // The 3 must match the page size used in onPageSelected and onRestoreInstanceState and the
        // three boxes in SohaChannelFrag.
        mIllustratorsSupportActivityBase.onPrepareIllustratorSpinner(3);
    }

    public static class SohaChannelFrag extends AbstractChannelFrag {
        /**
         * Item i fills box i, so a page with more than three items would index past this array.
         */
        int[] layout_id = new int[]{R.id.box1, R.id.box2, R.id.box3};

        @Override
        protected void onViewCreated(View v, final List<NewsItem> newsItems) {
            // Rebuilt on each call, so it lists only this page's boxes, in box order.
            layoutList = new Vector<ViewGroup>();
            for (int i = 0; i < newsItems.size(); i++) {
                LinearLayout l = (LinearLayout) v.findViewById(layout_id[i]);
                layoutList.add(l);
                ViewGroup author = (ViewGroup) l.findViewById(R.id.author);
                // All three click targets carry the item id as a tag; the id's string form must
                // parse as an integer. Each listener passes it minus one as "news_id", so id 5
                // opens entry 4.
                author.setTag(newsItems.get(i).id);
                author.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(getActivity(), SohaPeopleDetailFragAct.class);
                        mIntent.putExtra("news_id", Integer.valueOf(v.getTag().toString()) - 1);
                        getActivity().startActivity(mIntent);
                    }

                });
                TextView name = (TextView) l.findViewById(R.id.name);
                name.setText(newsItems.get(i).title);
                AdvancedImageView logo_thumbnail = (AdvancedImageView) l.findViewById(R.id.logo_thumbnail);
                logo_thumbnail.setTag(newsItems.get(i).id);
                logo_thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(getActivity(), SohaLogoDetailFragAct.class);
                        mIntent.putExtra("news_id", Integer.valueOf(v.getTag().toString()) - 1);
                        // Of the three detail screens, only the logo screen is also given the
                        // channel name and id.
                        mIntent.putExtra("channelName", titleString);
                        mIntent.putExtra("channelId", channelID);
                        getActivity().startActivity(mIntent);
                    }

                });
                TextView logo_description = (TextView) l.findViewById(R.id.logo_description);
                logo_description.setText(newsItems.get(i).logo_description);
                AdvancedImageView comics_thumbnail = (AdvancedImageView) l.findViewById(R.id.comics_thumbnail);
                comics_thumbnail.setTag(newsItems.get(i).id);
                comics_thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(getActivity(), SohaComicsDetailFragAct.class);
                        mIntent.putExtra("news_id", Integer.valueOf(v.getTag().toString()) - 1);
                        getActivity().startActivity(mIntent);
                    }

                });
                TextView comics_description = (TextView) l.findViewById(R.id.comics_description);
                comics_description.setText(newsItems.get(i).comics_description);

            }
        }

    }

    @Override
    protected AbstractChannelFrag createAbstractChannelFrag() {
        // Each page the base class asks for gets a new Soha fragment.
        return new SohaChannelFrag();
    }

    @Override
    public int getCurrentPage() {
        // Returns the page index kept by the base class.
        return CurrentPage;
    }

}
