/*
 * Base fragment for a page of news items: it reads its layout id and items from the arguments,
 * inflates that layout and hands the view and items to the subclass's onViewCreated(View, List).
 * layoutList must be set before onResume, with one ViewGroup per item in the same order as
 * mNewsItems, because image reloading pairs the two lists by index. Pausing cancels and clears
 * every image, walking each layout recursively, and unregisters the preference listener. Resuming
 * reloads the images, registers the listener again and applies the saved font size.
 */
package rthk.prime.content;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavex.widget.AdvancedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import roboguice.fragment.RoboFragment;

import rthk.prime.R;
import rthk.prime.node.ItunesImage;
import rthk.prime.node.NewsItem;

public abstract class AbstractChannelFrag extends RoboFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Copied from the arguments in onCreate; -1 until then.
     */
    public int startIndex = -1;
    protected int mTempId = -1;
    public int fragSize = -1;
    /**
     * Items in the same order as layoutList, so layoutList.get(i) displays mNewsItems.get(i).
     */
    protected ArrayList<NewsItem> mNewsItems = null;
    /**
     * Null until a subclass fills it; onPause, onResume and font changes all read it directly.
     */
    protected Vector<ViewGroup> layoutList = null;
    SharedPreferences pref;

    /** Reads the layout and news items passed as arguments */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The fragment must be created with arguments, since bundle is used without a null check.
        // Missing int keys read as 0.
        Bundle bundle = getArguments();
        startIndex = bundle.getInt("startIndex");
        mTempId = bundle.getInt("mTempId");
        fragSize = bundle.getInt("fragSize");
        mNewsItems = bundle.getParcelableArrayList("mNewsItems");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // mTempId is the layout resource to inflate, supplied through the arguments.
        return inflater.inflate(mTempId, container, false);
    }

    // method to be overriden to do customized view creation
    protected abstract void onViewCreated(View v, List<NewsItem> items);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Cancels any pending load and clears the bitmap on each AdvancedImageView, descending into
     * nested groups at any depth.
     */
    private void removePhoto(ViewGroup l) {
        for (int i = 0; i < l.getChildCount(); i++) {
            if (l.getChildAt(i) instanceof AdvancedImageView) {
                AdvancedImageView tmp = (AdvancedImageView) l.getChildAt(i);
                tmp.cancelDisplayTask();
                tmp.setImageBitmap(null);
            } else if (l.getChildAt(i) instanceof ViewGroup) {
                removePhoto((ViewGroup) l.getChildAt(i));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes the stored items to the subclass hook once the view exists.
        onViewCreated(view, mNewsItems);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Bitmaps are dropped while the fragment is paused; reDrawImage loads them again in
        // onResume.
        for (int i = 0; i < layoutList.size(); i++) {
            removePhoto(layoutList.get(i));
        }
        pref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload the images cleared in onPause
        reDrawImage();
        // refresh the font size
        pref.registerOnSharedPreferenceChangeListener(this);
        // Applies the current size at once, since changes made while paused were not heard.
        onSharedPreferenceChanged(pref, getString(R.string.fontsize_pref));
    }

    private void reDrawImage() {
        for (int i = 0; i < layoutList.size(); i++) {
            // A layout with R.id.image uses the first source present, in this order: image, photo,
            // thumbnail, iTunes href, then iTunes string, then the URL from the description's
            // first img tag. With none of these, the view is hidden. A layout without R.id.image
            // must contain profilepic, logo_thumbnail and comics_thumbnail, because they are used
            // without null checks.
            AdvancedImageView aiv = (AdvancedImageView) layoutList.get(i)
                    .findViewById(R.id.image);
            if (aiv != null) {
                ItunesImage itunesImage = mNewsItems.get(i).itunesImage;
                if (mNewsItems.get(i).image != null) {
                    aiv.setImageHttpUrl(mNewsItems.get(i).image);
                } else if (mNewsItems.get(i).photo != null) {
                    aiv.setImageHttpUrl(mNewsItems.get(i).photo);
                } else if (mNewsItems.get(i).thumbnail != null) {
                    aiv.setImageHttpUrl(mNewsItems.get(i).thumbnail);
                } else if ((mNewsItems.get(i).itunesImage != null)
                        && ((mNewsItems.get(i).itunesImage.href != null) || (mNewsItems
                                .get(i).itunesImage.string != null))) {
                    if (mNewsItems.get(i).itunesImage.href != null) {
                        aiv.setImageHttpUrl(mNewsItems.get(i).itunesImage.href);
                    } else {
                        aiv
                                .setImageHttpUrl(mNewsItems.get(i).itunesImage.string);
                    }
                } else if ((mNewsItems.get(i).description != null)
                        && (mNewsItems.get(i).description
                                .contains("<img src=\""))
                        && (mNewsItems.get(i).description.indexOf("\"", mNewsItems
                                .get(i).description.indexOf("<img src=\"") + 10) != -1)) {

                    // 10 is the length of the img src prefix. For a description of a<img
                    // src="x.jpg"> the prefix starts at 1, so the URL starts at 11 and ends before
                    // the quote at 16, giving x.jpg. This local hides the field startIndex. A tag
                    // with no closing quote after the URL counts as no image.
                    int startIndex = mNewsItems.get(i).description
                            .indexOf("<img src=\"") + 10;
                    int endIndex = mNewsItems.get(i).description.indexOf("\"",
                            startIndex);

                    String img_src = mNewsItems.get(i).description.substring(
                            startIndex, endIndex);

                    aiv.setImageHttpUrl(img_src);
                } else {
                    // Hides the view, so the layout collapses the space it would take.
                    aiv.setVisibility(View.GONE);
                }

            } else {
                AdvancedImageView profilepic = (AdvancedImageView) layoutList
                        .get(i).findViewById(R.id.profilepic);
                profilepic
                        .setImageHttpUrl(mNewsItems.get(i).profile_thumbnail);

                AdvancedImageView logo_thumbnail = (AdvancedImageView) layoutList
                        .get(i).findViewById(R.id.logo_thumbnail);
                logo_thumbnail.setImageHttpUrl(mNewsItems.get(i).logo_thumbnail);

                AdvancedImageView comics_thumbnail = (AdvancedImageView) layoutList
                        .get(i).findViewById(R.id.comics_thumbnail);
                comics_thumbnail
                        .setImageHttpUrl(mNewsItems.get(i).comics_thumbnail);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Only the font-size key is handled; changes to other preferences are ignored.
        if (key.contentEquals(getString(R.string.fontsize_pref))) {
            // Falls back to the small size resource when no size has been saved.
            int new_size = pref.getInt(key, getActivity().getResources()
                    .getInteger(R.integer.fontsize_small));
            for (int i = 0; i < layoutList.size(); i++) {
                changeFontSize(new_size, layoutList.get(i));
            }
        }
    }

    /**
     * Tagged text keeps its role: title gets new_size + 8, small gets the fixed small resource,
     * and time gets small - 4. Untagged text gets new_size. For example, new_size 14 makes titles
     * 22sp. Views with any other tag are left unchanged, and nested groups are walked recursively.
     */
    private void changeFontSize(int new_size, ViewGroup l) {
        for (int i = 0; i < l.getChildCount(); i++) {
            if (l.getChildAt(i) instanceof TextView) {
                TextView tmp = (TextView) l.getChildAt(i);
                if (tmp.getTag() != null) {
                    if (tmp.getTag().equals("title")) {
                        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                new_size + 8);
                    } else if (tmp.getTag().equals("small")) {
                        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                getActivity().getResources().getInteger(
                                        R.integer.fontsize_small));
                    } else if (tmp.getTag().equals("time")) {
                        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                getActivity().getResources().getInteger(
                                        R.integer.fontsize_small) - 4);
                    }
                } else {
                    tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, new_size);
                }

            }
            if (l.getChildAt(i) instanceof ViewGroup) {
                changeFontSize(new_size, (ViewGroup) l.getChildAt(i));
            }

        }
    }
}
