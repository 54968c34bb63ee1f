package rthk.prime.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.pelsavex.widget.AdvancedImageView;

/**
 * AdvancedImageView drawn with a white border around its edges.
 */
public class BorderAdvancedImageView extends AdvancedImageView {

	private static final int BORDER_WIDTH = 4;
	private Paint mBorderPaint = new Paint();

	public BorderAdvancedImageView(Context context) {
		super(context);
		mBorderPaint.setColor(0xffffffff);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(BORDER_WIDTH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the rectangle, so it is inset by half its width to show whole.
		float half = BORDER_WIDTH / 2f;
		canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mBorderPaint);
	}
}
