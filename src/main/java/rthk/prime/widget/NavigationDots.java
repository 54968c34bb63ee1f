package rthk.prime.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page; the current page's dot has its own colour. A click on dot i tells
 * the listener i.
 */
public class NavigationDots extends LinearLayout {

	public interface NavigationDotsListener {
		void onDotClick(int id);
	}

	private static final int COLOR_CURRENT = 0xffe0301e;
	private static final int COLOR_OTHER = 0xffb0b0b0;
	private NavigationDotsListener mListener;

	public NavigationDots(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces the dots with count dots of size px, current marked.
	 */
	public void initialize(Context context, int count, int current, int size) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			View dot = new View(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 4, size / 4, size / 4, size / 4);
			dot.setLayoutParams(params);
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			dot.setBackgroundDrawable(shape);
			final int id = i;
			dot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onDotClick(id);
					}
				}
			});
			addView(dot);
		}
		setCurrentDot(current);
	}

	public void setCurrentDot(int current) {
		for (int i = 0; i < getChildCount(); i++) {
			((GradientDrawable) getChildAt(i).getBackground()).setColor(i == current ? COLOR_CURRENT : COLOR_OTHER);
		}
	}

	public void setNavigationDotsListener(NavigationDotsListener listener) {
		mListener = listener;
	}
}
