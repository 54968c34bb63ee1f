package rthk.prime.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, for example while a video plays full screen. When off,
 * the pager ignores touch events and its pages still get theirs.
 */
public class CustomViewPager extends ViewPager {

	private boolean mSwipe = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipe(Boolean enable) {
		mSwipe = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mSwipe && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwipe && super.onTouchEvent(ev);
	}
}
