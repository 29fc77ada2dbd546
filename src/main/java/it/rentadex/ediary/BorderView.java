package it.rentadex.ediary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch: its background colour, framed by a thin dark border unless setDrawBorders(false).
 */
public class BorderView extends View {
	private boolean drawBorders = true;
	private Paint borderPaint = new Paint();

	public BorderView(Context context) {
		this(context, null);
	}

	public BorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.DKGRAY);
		borderPaint.setStrokeWidth(Diary.dpsToPixels(context, 1));
	}

	public void setDrawBorders(boolean drawBorders) {
		this.drawBorders = drawBorders;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawBorders) {
			float half = borderPaint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
		}
	}
}
