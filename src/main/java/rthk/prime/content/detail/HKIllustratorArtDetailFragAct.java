/*
 * Shows one illustrator's artworks as swipeable detail pages. onCreate rebuilds a Channel from
 * five index-aligned string lists passed in the Intent, and the base class gets it through
 * getChannel. Each page shows the image, a bold title, the caption and the time. Tapping the image
 * opens the full-screen viewer. A toggle expands or collapses the caption, and a layout listener
 * hides the toggle when the caption needs only one line.
 */
package rthk.prime.content.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavex.widget.AdvancedImageView;

import java.util.ArrayList;

import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.content.AbstractDetailFrag;
import rthk.prime.content.AbstractDetailFragAct;
import rthk.prime.fullscreenviewer.FullScreenImageViewer;
import rthk.prime.node.Channel;
import rthk.prime.node.NewsItem;

public class HKIllustratorArtDetailFragAct extends AbstractDetailFragAct {

	/**
	 * Built in onCreate before super.onCreate, so it is already set if getChannel is called during
	 * the base class's onCreate.
	 */
	Channel channel;
	
	public static class HKIllustratorArtDetailFrag extends AbstractDetailFrag {

		public HKIllustratorArtDetailFrag(NewsItem newsItem) {
			super(newsItem);
		}

		@InjectView(R.id.advancedImageView1) AdvancedImageView mImage;
		@InjectView(R.id.dialogswitch) ImageView mDialogswitch;
		@InjectView(R.id.tvCaption) TextView mCaption;
		@InjectView(R.id.tvTime) TextView mTime;
		@InjectView(R.id.tvTitle) TextView mTitle;
		
		@Override
		@SuppressLint("NewApi")
		protected void onViewCreated(View templateView, final NewsItem newsItem) {
			
			mImage.setImageHttpUrl(newsItem.image);
			mTitle.setText(newsItem.title);
			mTitle.getPaint().setFakeBoldText(true);			
			mCaption.setText(newsItem.description);
			mTime.setText(newsItem.pubdate);
			
			// Passes the image URL and description as "url" and "caption", with show_action_bar
			// and auto_play both 0.
			mImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Intent mIntent = new Intent() ;
					
					mIntent.setClass(getActivity() ,FullScreenImageViewer.class);
					mIntent.putExtra("url", newsItem.image);
					mIntent.putExtra("caption", newsItem.description);
					mIntent.putExtra("show_action_bar",0);
					mIntent.putExtra("auto_play" ,0);
					startActivity(mIntent);
				}
			});
			
			// The toggle keeps its state in its tag, "closed" or "opened"; any other tag does
			// nothing, and a null tag throws NullPointerException.
			mDialogswitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(v.getTag().toString().equals("closed")){
						v.setTag("opened");
						((ImageView)v).setImageResource(R.drawable.dialog_close);
						// 999 acts as no practical limit, so the full caption shows.
						mCaption.setMaxLines(999);
						}else if(v.getTag().toString().equals("opened")){
							v.setTag("closed");
						((ImageView)v).setImageResource(R.drawable.dialog_open);
						mCaption.setMaxLines(1);
						}
				}
			});
			
			// Runs on every caption layout change. It first lifts the line limit and then reads
			// the line count. One line or fewer hides the toggle; otherwise the toggle's tag
			// decides whether the caption goes back to one line.
			mCaption.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){  
			    @Override  
			    public void onLayoutChange(View v, 
			            int left,
			            int top, 
			            int right, 
			            int bottom, 
			            int oldLeft, 
			            int oldTop, 
			            int oldRight, 
			            int oldBottom) {
			    	mCaption.setMaxLines(999);
			    	if ( ((TextView)v).getLineCount() <= 1){
			    		mDialogswitch.setVisibility(View.GONE);
			    	}else{
			    		mDialogswitch.setVisibility(View.VISIBLE);
				    	if(mDialogswitch.getTag().toString().equals("closed")){
				    		//close
				    		mCaption.setMaxLines(1);
				    	}else{
				    		//open
				    		mCaption.setMaxLines(999);
				    	}
			    	}
			    }  
			}); 
		}

		@Override
		protected int getDetailLayoutId() {
			return R.layout.photonewsdetailwithcaptionindialog;
		}
	}

	@Override
	protected AbstractDetailFrag onConstructDetailFragByNewsItem(
			NewsItem newsItem) {
		return new HKIllustratorArtDetailFrag(newsItem);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("gg", "Enter HKIllustrator art detail");

		// Set before super.onCreate, unlike the Facebook activity, so the base onCreate sees 6.
		templateId = 6;
		// These unchecked casts assume each extra is an ArrayList of String. The loop below runs
		// over artImages' size, so a null artImages throws NullPointerException. Any list shorter
		// than artImages throws IndexOutOfBoundsException.
		ArrayList<String> artTitles = (ArrayList<String>) getIntent().getSerializableExtra("artTitles");
		ArrayList<String> artDescriptions = (ArrayList<String>) getIntent().getSerializableExtra("artDescriptions");
		ArrayList<String> artImages = (ArrayList<String>) getIntent().getSerializableExtra("artImages");
		ArrayList<String> artTimes = (ArrayList<String>) getIntent().getSerializableExtra("artTimes");
		ArrayList<String> artLinks = (ArrayList<String>) getIntent().getSerializableExtra("artLinks");
		String author = getIntent().getStringExtra("author");
		
		getSupportActionBar().setTitle(author);
		
		channel = new Channel();
		channel.items = new ArrayList<NewsItem>();
		// Index i of every list describes the same artwork, e.g. artTitles[2] goes with
		// artImages[2].
		for(int i = 0; i < artImages.size(); ++i){
            NewsItem tmp = new NewsItem();
            tmp.title = artTitles.get(i);
            tmp.description = artDescriptions.get(i);
            
            tmp.image = artImages.get(i);
            tmp.pubdate = artTimes.get(i);
            tmp.link = artLinks.get(i);
          
            channel.items.add(tmp);
		}
		
		// Called last so the channel is complete before the base class sets up the pager.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
	}

	@Override
	protected Channel getChannel() {
		return channel;
	}
}
