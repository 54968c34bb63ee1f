package rthk.prime.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import rthk.prime.fontsizemanager.FontSizeManager;

/**
 * TextView that shows only the whole lines that fit its height: each time its height changes,
 * FontSizeManager.removeHalfLine sets the line count.
 */
public class AutoCropTextView extends TextView {

	public AutoCropTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h != oldh) {
			// Posted, so the line count is set after this layout pass, from the height just measured.
			post(new Runnable() {
				@Override
				public void run() {
					FontSizeManager.removeHalfLine(getContext(), AutoCropTextView.this);
				}
			});
		}
	}
}
