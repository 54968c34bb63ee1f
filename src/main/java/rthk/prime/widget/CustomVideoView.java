package rthk.prime.widget;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.pelsavex.widget.AdvancedImageView;

/**
 * A VideoView with a preview over it until play, a bar with Play/Pause and Full Screen/Normal
 * Screen buttons under the preview, and listeners for ready, play, completion and screen mode.
 * The source is opened only when play is pressed, so pages kept off screen do not load their videos.
 */
public class CustomVideoView extends FrameLayout {

	private static final int NORMAL_SCREEN = 0;
	public static final int FULL_SCREEN = 1;
	private static final String ACTION_FULL_SCREEN = "com.pccw.pelsavex.voicemail.ACTION_FULL_SCREEN";
	private static final String ACTION_NORMAL_SCREEN = "com.pccw.pelsavex.voicemail.ACTION_NORMAL_SCREEN";

	public interface OnReadyToPlayListener {
		void onReadyToPlay();
	}

	public interface OnVideoCompletionListener {
		void onComplete();
	}

	public interface OnPlayListener {
		void onPlay();
	}

	public interface OnScreenModeChangeListener {
		void onFullScreenClicked();
		void onNormalScreenClicked();
	}

	/**
	 * Covers the video until play and again while a page scrolls: child 0 is the preview image (an
	 * AdvancedImageView, hidden when no preview image is given), child 1 the play mark. A click plays.
	 */
	public FrameLayout mPreview;
	private VideoView mVideoView;
	private Button mPlayPause;
	private Button mScreenSwitch;
	private Uri mUri;
	private boolean mOpened;
	private boolean mPrepared;
	private boolean mReadyPending;
	private int mScreenMode = NORMAL_SCREEN;
	private OnReadyToPlayListener mReadyToPlayListener;
	private OnVideoCompletionListener mVideoCompletionListener;
	private OnPlayListener mPlayListener;
	private OnScreenModeChangeListener mScreenModeChangeListener;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVideoView = new VideoView(context);
		addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		LinearLayout bar = new LinearLayout(context);
		bar.setBackgroundColor(0x80000000);
		mPlayPause = new Button(context);
		mPlayPause.setText("Play");
		mPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoView.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		});
		bar.addView(mPlayPause);
		mScreenSwitch = new Button(context);
		mScreenSwitch.setText("Full Screen");
		mScreenSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setScreenMode(mScreenMode == FULL_SCREEN ? NORMAL_SCREEN : FULL_SCREEN);
			}
		});
		bar.addView(mScreenSwitch);
		addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		mPreview = new FrameLayout(context);
		mPreview.setBackgroundColor(0xff000000);
		AdvancedImageView image = new AdvancedImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setVisibility(View.GONE);
		mPreview.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageView playMark = new ImageView(context);
		playMark.setImageResource(android.R.drawable.ic_media_play);
		mPreview.addView(playMark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		addView(mPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				if (mReadyPending) {
					mReadyPending = false;
					if (mReadyToPlayListener != null) {
						mReadyToPlayListener.onReadyToPlay();
					}
				}
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPreview.setVisibility(View.VISIBLE);
				mPlayPause.setText("Play");
				if (mVideoCompletionListener != null) {
					mVideoCompletionListener.onComplete();
				}
			}
		});
	}

	public void setVideoHttpUrl(String url) {
		setSource(Uri.parse(url));
	}

	public void setVideoHttpUrlWithPreviewImage(String imageUrl, String videoUrl) {
		setSource(Uri.parse(videoUrl));
		AdvancedImageView image = (AdvancedImageView) mPreview.getChildAt(0);
		image.setVisibility(View.VISIBLE);
		image.setImageHttpUrl(imageUrl);
	}

	/**
	 * A local file, shown in the given screen mode.
	 */
	public void setVideoPath(String path, int screenMode) {
		setSource(Uri.parse(path));
		setScreenMode(screenMode);
	}

	private void setSource(Uri uri) {
		mUri = uri;
		mOpened = false;
		mPrepared = false;
		mPreview.getChildAt(0).setVisibility(View.GONE);
		mPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the preview and plays. The first play opens the source and tells the play listener;
	 * the ready listener hears once the player is prepared.
	 */
	private void play() {
		if (mUri == null) {
			return;
		}
		mPreview.setVisibility(View.GONE);
		if (!mOpened) {
			mOpened = true;
			mVideoView.setVideoURI(mUri);
			if (mPlayListener != null) {
				mPlayListener.onPlay();
			}
		}
		if (mPrepared) {
			if (mReadyToPlayListener != null) {
				mReadyToPlayListener.onReadyToPlay();
			}
		} else {
			mReadyPending = true;
		}
		mVideoView.start();
		mPlayPause.setText("Pause");
	}

	public void pause() {
		mVideoView.pause();
		mPlayPause.setText("Play");
	}

	public void skipPreview() {
		play();
	}

	/**
	 * Covers the video with the preview while the pager scrolls; a click on it plays on.
	 */
	public void setBlockerWhenScroll() {
		mPreview.setVisibility(View.VISIBLE);
	}

	public int getScreenMode() {
		return mScreenMode;
	}

	/**
	 * A change of mode tells the listener and broadcasts ACTION_FULL_SCREEN or ACTION_NORMAL_SCREEN.
	 */
	public void setScreenMode(int mode) {
		if (mode == mScreenMode) {
			return;
		}
		mScreenMode = mode;
		if (mode == FULL_SCREEN) {
			mScreenSwitch.setText("Normal Screen");
			if (mScreenModeChangeListener != null) {
				mScreenModeChangeListener.onFullScreenClicked();
			}
			getContext().sendBroadcast(new Intent(ACTION_FULL_SCREEN));
		} else {
			mScreenSwitch.setText("Full Screen");
			if (mScreenModeChangeListener != null) {
				mScreenModeChangeListener.onNormalScreenClicked();
			}
			getContext().sendBroadcast(new Intent(ACTION_NORMAL_SCREEN));
		}
	}

	public void setOnReadyToPlayListener(OnReadyToPlayListener listener) {
		mReadyToPlayListener = listener;
	}

	public void setOnVideoCompletionListener(OnVideoCompletionListener listener) {
		mVideoCompletionListener = listener;
	}

	public void setOnPlayListener(OnPlayListener listener) {
		mPlayListener = listener;
	}

	public void setOnScreenModeChangeListener(OnScreenModeChangeListener listener) {
		mScreenModeChangeListener = listener;
	}
}
