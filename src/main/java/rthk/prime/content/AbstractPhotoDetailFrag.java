/*
 * Fills a photo detail page from a news item and loads its image. The image URL is taken from the
 * first img tag in the description, or otherwise from the photo field. Title, caption, description
 * and time are each sized from the user's font-size preference. A runnable posted at the end then
 * loads the image and makes a tap on it open the activity's full-screen viewer.
 */
package rthk.prime.content;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavex.widget.AdvancedImageView;

import java.text.ParseException;

import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.node.NewsItem;

public class AbstractPhotoDetailFrag extends AbstractDetailFrag {
    
	@InjectView(R.id.advancedImageView1) protected AdvancedImageView mImage;
	@InjectView(R.id.tvTitle) TextView mTitle; 
    @InjectView(R.id.tvCaption) TextView mCaption; 
    @InjectView(R.id.tvDesc) TextView mDesc; 
    @InjectView(R.id.tvTime) TextView mTime; 
    @InjectView(R.id.timegroup) ViewGroup mTimegroup; 
   
    public AbstractPhotoDetailFrag(NewsItem newsItem) {
	    super(newsItem);
    }

	@Override
	protected int getDetailLayoutId() { 
		return R.layout.photonewsdetail;
	}
	
	/**
	 * The handler posts to the thread that builds the fragment, so the image loads after
	 * onViewCreated has returned.
	 */
	private Handler handler = new Handler();
	private Runnable updateTimer = new Runnable() {
		
		@Override
		public void run() {
			if(mNewsItem.image !=null){
				mImage.setImageHttpUrl(mNewsItem.image);
				mImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				        ((AbstractDetailFragAct) getActivity()).startFullScreen();
					}
				});
			}
			// Drops any other queued copy of this runnable so the image loads once per post.
			handler.removeCallbacks(updateTimer);
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A pending load is cancelled so it cannot touch the views of a destroyed page.
		handler.removeCallbacks(updateTimer);
	}
	
	@Override
	protected void onViewCreated(View templateView, NewsItem newsItem) { 
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Use the first <img src="..."> in the description as the image, else fall back to the photo
		if(newsItem.description != null && newsItem.description.contains("<img src=\"")
				&& newsItem.description.indexOf("\"", newsItem.description.indexOf("<img src=\"")+10) != -1){
			// 10 is the length of `<img src="`; for `<img src="a.jpg"/>` the image becomes
			// "a.jpg". A tag with no closing quote after the URL counts as no tag.
			int startIndex = newsItem.description.indexOf("<img src=\"")+10;
			int endIndex = newsItem.description.indexOf("\"",startIndex);
			newsItem.image = newsItem.description.substring(startIndex,endIndex);
		}else if(newsItem.image == null || newsItem.image.equals("")){
			newsItem.image = newsItem.photo;
        }
		
		if (newsItem.title != null) {
			mTitle.setText(newsItem.title);
			// Every text view here reads the same preference, with the fontsize_small integer
			// resource as the default.
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));
			mTitle.getPaint().setFakeBoldText(true);
		}
		if (newsItem.caption != null) {
			mCaption.setText(newsItem.caption);
			mCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP,pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));
		}else{
			mCaption.setVisibility(View.GONE);
		}
		if (newsItem.description != null) {
			// The greedy ".*" removes everything from the first "<img src=" to the last "/>" on
			// that line, e.g. "<img src=\"a.jpg\"/>Hi" leaves "Hi".
			mDesc.setText(newsItem.description.replaceFirst("<img src=.*/>",""));
			mDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP,pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));
		}
		try {
			mTime.setText(newsItem.getFormattedPublishTime(getActivity()));
		} catch (ParseException e) {
			e.printStackTrace();
			// A publish time that cannot be parsed is shown as "N/A".
			mTime.setText("N/A");
		}
		mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,pref.getInt(getString(R.string.fontsize_pref), getResources().getInteger(R.integer.fontsize_small)));
		// With no caption and neither publish-date field, the time row is hidden and the title
		// gets 10 px of top padding instead.
		if(newsItem.caption == null && newsItem.pubdate==null && newsItem.pubDate==null){
			mTitle.setPadding(0, 10, 0, 0);
			mTimegroup.setVisibility(View.GONE);
		}
		// Removing before posting means a view built again never has two loads queued.
		handler.removeCallbacks(updateTimer);
		handler.post(updateTimer);
	}
}
