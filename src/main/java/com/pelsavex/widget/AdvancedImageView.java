/*
 * Image view that loads pictures by URL through one process-wide ImageLoader, showing a loading
 * drawable while a request runs and a failure drawable if it fails. initialize configures that
 * shared loader and must run before any display call, since the library refuses requests before
 * init. setImageHttpUrl fades the image in when it arrives, setImageHttpUrlWithNoAnimation shows
 * it as delivered, and cancelDisplayTask drops a pending request for this view.
 */
package com.pelsavex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelsavex.R;

public class AdvancedImageView extends ImageView{

	/**
	 * Singleton shared by every instance; all requests queue on its thread pool.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared by every instance. IN_SAMPLE_POWER_OF_2 decodes images downsampled by powers of two.
	 */
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheOnDisc()
	.cacheInMemory()
	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	.build();
	/**
	 * Alias for this, needed inside the anonymous listeners, where this means the listener.
	 */
	private AdvancedImageView mAdvancedImageView = this;
	
	public AdvancedImageView(Context context) {
		super(context);
	}
	public AdvancedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AdvancedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Bitmaps kept in memory are capped at 400 by 400 pixels and the memory cache at 1,500,000
	 * bytes, with only one size kept per image URI; three threads at maximum priority do the
	 * loading, and disc cache files are named by MD5 of the URI.
	 */
	public static void initialize(Context context) {
		// Create global configuration and initialize ImageLoader with this configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		    .memoryCacheExtraOptions(400, 400) // max width, max height
		    .threadPoolSize(3)
		    .threadPriority(Thread.MAX_PRIORITY)
		    .memoryCache(new WeakMemoryCache())
		    .memoryCacheSize(1500000)
		    .denyCacheImageMultipleSizesInMemory()
		    .discCacheFileNameGenerator(new Md5FileNameGenerator())
		    .build();
		imageLoader.init(config);
	}
	
	public void cancelDisplayTask() {
		imageLoader.cancelDisplayTask(mAdvancedImageView);
	}
	
	public void setImageHttpUrlWithNoAnimation(String url) {
		imageLoader.displayImage(url, this, options, new ImageLoadingListener() {
		    @Override
		    public void onLoadingStarted(String imageUri, View view) {
		    	 // Replaces the view's current picture for the length of the request.
		    	 mAdvancedImageView.setImageResource(R.drawable.loading);
		    }

		@Override
		    public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
		    	 mAdvancedImageView.setImageResource(R.drawable.notload);
		    }

		// The plain variant leaves the delivered bitmap as the library set it, with no animation.
		@Override
		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {	
		    }

		@Override
		    public void onLoadingCancelled(String imageUri, View view) {
		    }
		});	
	}
	
	public void setImageHttpUrl(String url) {
		
		imageLoader.displayImage(url, this, options, new ImageLoadingListener() {
		    @Override
		    public void onLoadingStarted(String imageUri, View view) {
		    	 mAdvancedImageView.setImageResource(R.drawable.loading);
		    }

		@Override
		    public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
		    	 mAdvancedImageView.setImageResource(R.drawable.notload);
		    }

		@Override
		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {	
		    	// Alpha runs from 0 to 1 over 1500 ms on a decelerating curve; setAnimation starts
		    	// it when the view is next drawn.
		    	Animation fadeIn = new AlphaAnimation(0, 1);
		        fadeIn.setInterpolator(new DecelerateInterpolator());
		        fadeIn.setDuration(1500);

		        // false lets each child keep its own interpolator, so the decelerate curve set
		        // above is the one used.
		        AnimationSet animation = new AnimationSet(false);
		        animation.addAnimation(fadeIn);
		        mAdvancedImageView.setAnimation(animation);
		    }

		@Override
		    public void onLoadingCancelled(String imageUri, View view) {
		    }
		});
	}
	
	
}
