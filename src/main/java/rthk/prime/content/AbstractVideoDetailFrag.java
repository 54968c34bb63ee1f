/*
 * Shows one video news item: onViewCreated fills the title, caption, description and time views
 * from the item, then posts updateTimer on the fragment's handler. The runnable gives the custom
 * video view its URL, and a preview image when the item has one, and attaches four listeners.
 * Ready-to-play calls the subclass hook updateCurrentPlayingVideo. Completion moves the pager to
 * the next page when the autoplay preference is on. Play sends a tracking event chosen by the
 * host's channel ID. Screen-mode changes resize the video, hide or show the text and toggle pager
 * swiping. pref is assigned before the runnable is posted because the completion listener reads
 * it.
 */
package rthk.prime.content;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Vector;

import roboguice.inject.InjectView;

import rthk.prime.R;
import rthk.prime.RTHKApplication;
import rthk.prime.node.NewsItem;
import rthk.prime.widget.CustomVideoView;

public abstract class AbstractVideoDetailFrag extends AbstractDetailFrag{

	/**
	 * Protected because changeToNextFrag reaches into a sibling fragment's mVideo to carry the
	 * screen mode over.
	 */
	@InjectView(R.id.customvideoview) protected CustomVideoView mVideo;
	@InjectView(R.id.tvCaption) TextView mCaption;
	@InjectView(R.id.tvDesc) TextView mDesc;
	@InjectView(R.id.tvTitle) TextView mTitle;
	@InjectView(R.id.tvTime) TextView mTime;
	@InjectView(R.id.sc) ScrollView mContent; 
	@InjectView(R.id.customvideoviewLayout) FrameLayout customVideoViewLayout; 
	@InjectView(R.id.timegroup) FrameLayout mTimeGroup;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
	 * updateTimer runs on that thread.
	 */
	private Handler handler = new Handler();
	private SharedPreferences pref;

	public AbstractVideoDetailFrag(NewsItem item) {
		super(item);
	}

	
	@Override
	protected int getDetailLayoutId() {
		return R.layout.videonewsdetail;
	}
	
	
	@Override
	@SuppressLint("NewApi")
	protected void onViewCreated(View templateView, NewsItem item) {
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(item.title!=null){
			mTitle.setText(item.title);
			mTitle.getPaint().setFakeBoldText(true);
		}
		if(item.caption!=null){
			mCaption.setText(item.caption);
		}else{
			// INVISIBLE rather than GONE, so the caption still takes up its space in the layout.
			mCaption.setVisibility(View.INVISIBLE);
		}
		
		// A description is preferred over a summary; when both are null, mDesc keeps whatever text
		// the layout gives it.
		if(item.description!=null){
			mDesc.setText(item.description);
		}else if(item.summary!=null){
			mDesc.setText(item.summary);
		}
		
		try {
			mTime.setText(item.getFormattedPublishTime(getActivity()));
		} catch (ParseException e) {
			e.printStackTrace();
			mTime.setText("N/A");
		}
		
		// With no caption and neither date field, the whole time row is removed and the title gets
		// 10 px of top padding.
		if(item.caption == null && item.pubdate == null && item.pubDate == null){
			mTitle.setPadding(0, 10, 0, 0);
			mTimeGroup.setVisibility(View.GONE);
		}
		
		
		// Removing the runnable before posting it keeps a repeated onViewCreated from queueing it
		// twice.
		handler.removeCallbacks(updateTimer);
		handler.post(updateTimer);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops a pending updateTimer so it cannot touch the views after they are torn down.
		handler.removeCallbacks(updateTimer);
	}

    private Runnable updateTimer = new Runnable() {
		public void run() {
			// When the item has neither a video nor an enclosure, the video view gets no source
			// and no listeners.
			if(mNewsItem.video!=null || mNewsItem.enclosure!=null){
				// The enclosure URL wins over video; its preview comes from itunesImage.href,
				// falling back to itunesImage.string.
				if(mNewsItem.enclosure!=null){
					if(mNewsItem.itunesImage!=null){
						mVideo.setVideoHttpUrlWithPreviewImage(mNewsItem.itunesImage.href != null?mNewsItem.itunesImage.href:mNewsItem.itunesImage.string , mNewsItem.enclosure.url);
					}else{
						mVideo.setVideoHttpUrl(mNewsItem.enclosure.url);
					}
				}else if(mNewsItem.image!=null||mNewsItem.photo!=null){
					mVideo.setVideoHttpUrlWithPreviewImage(mNewsItem.image!=null?mNewsItem.image:mNewsItem.photo , mNewsItem.video);
				}else{
					mVideo.setVideoHttpUrl(mNewsItem.video);
				}
				
				mVideo.setOnReadyToPlayListener(new CustomVideoView.OnReadyToPlayListener() {		
					@Override
					public void onReadyToPlay() {
						updateCurrentPlayingVideo();
					}
				});
				
				mVideo.setOnVideoCompletionListener(new CustomVideoView.OnVideoCompletionListener() {
					@Override
					public void onComplete() {
						// The autoplay preference defaults to false, so playback stops at the end
						// unless the user turned it on.
						Boolean autoPlay = pref.getBoolean("autoplay", false);
						if(autoPlay){
							// Passes the current screen mode along, so a full-screen viewer stays
							// full screen on the next item.
							changeToNextFrag(mVideo.getScreenMode());
						}
					}
				});
				
				mVideo.setOnPlayListener(new CustomVideoView.OnPlayListener() {
	    			@Override
	    			public void onPlay() {
	    				// The host must be an AbstractDetailFragAct; only channel IDs 2, 7, 9 and
	    				// 11 are tracked, and any other ID sends nothing.
	    				AbstractDetailFragAct act = (AbstractDetailFragAct) getActivity();
	    				int channelID = act.channelID;
	    				
	    				if(channelID == 2) {
	    					RTHKApplication.userTrack("Video News", "Streaming", "media/streaming/videonews/"+mNewsItem.id);
	    				} else if(channelID == 7) {
	    					RTHKApplication.userTrack("Video Podcast", "Streaming", "media/streaming/videopodcast/"+mNewsItem.id);
	    				} else if(channelID == 9) {
	    					RTHKApplication.userTrack("HK.300", "Streaming", "media/streaming/hk300/"+mNewsItem.id);
	    				} else if(channelID == 11) {
	    					RTHKApplication.userTrack("Old Video", "Streaming", "media/streaming/oldvideo/"+mNewsItem.id);
	    				}
	    			}
	    		});
				
				mVideo.setOnScreenModeChangeListener(new CustomVideoView.OnScreenModeChangeListener() {
					
					@Override
					public void onNormalScreenClicked() {
						content.setPadding(0, 0, 0, 50);
						mTitle.setVisibility(View.VISIBLE);
						mTimeGroup.setVisibility(View.VISIBLE);
						mDesc.setVisibility(View.VISIBLE);
						mCaption.setVisibility(View.VISIBLE);
						// Normal mode uses a fixed 600x338 px box, centred, with a 5 px white
						// frame set on the lines below.
						LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(600, 338);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(600,338);
						containerParams.gravity=Gravity.CENTER_HORIZONTAL;
						params.gravity=Gravity.CENTER_HORIZONTAL;
						customVideoViewLayout.setLayoutParams(containerParams);
						mVideo.setLayoutParams(params);
						mVideo.setPadding(5, 5, 5, 5);
						mVideo.setBackgroundColor(0xffffffff);
						
						// Swiping is re-enabled here and switched off in full screen, so a drag on
						// the full-screen video cannot page away.
						setPageSwipe(true);
					}
					
					@Override
					public void onFullScreenClicked() {
						content.setPadding(0,0,0,0);
						mTitle.setVisibility(View.GONE);
						mTimeGroup.setVisibility(View.GONE);
						mDesc.setVisibility(View.GONE);
						mCaption.setVisibility(View.GONE);
						// Full screen fills the parent on a black background, with the surrounding
						// text hidden.
						LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
						containerParams.gravity=Gravity.CENTER_HORIZONTAL;
						params.gravity=Gravity.CENTER_HORIZONTAL;
						customVideoViewLayout.setLayoutParams(containerParams);
						mVideo.setLayoutParams(params);
						mVideo.setPadding(0, 0, 0, 0);
						mVideo.setBackgroundColor(0xff000000);
						
						setPageSwipe(false);
					}
				});

			}
			// Clears any queued copy of this runnable, so the setup runs once per post.
			handler.removeCallbacks(updateTimer);
		}
	};
    
	private void setPageSwipe(Boolean enable){
		((AbstractDetailFragAct) getActivity()).mPager.setSwipe(enable);
	}
	
	/**
	 * Jumps to the next pager index without animation, then finds the created fragment whose index
	 * matches it. That fragment's video skips its preview and adopts mode. If no fragment matches,
	 * only the page changes. The cast assumes the matching fragment is a video detail.
	 */
	private void changeToNextFrag(int mode){
		AbstractDetailFragAct fragAct = (AbstractDetailFragAct) getActivity();
		int next = fragAct.mPager.getCurrentItem()+1;
	    fragAct.mPager.setCurrentItem(next, false);
	    Vector<AbstractDetailFrag> tmp = fragAct.mFragCreated;
	    for(int i = 0 ; i < tmp.size() ; i++){
	    	if(tmp.get(i).index == next){
	    		((AbstractVideoDetailFrag) tmp.get(i)).mVideo.skipPreview();
	    		((AbstractVideoDetailFrag) tmp.get(i)).mVideo.setScreenMode(mode);
	    		break;
	    	}
	    }
	}
	
    /**
     * Called from the video view's ready-to-play listener.
     */
    protected abstract void updateCurrentPlayingVideo();
    
    int startX , startY;
	
	
}
