package it.rentadex.ediary.statics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import it.rentadex.ediary.R;

/**
 * Draws a circle in the top-left square of the view. When selected, it also draws a smaller dot in
 * the selection color.
 */
public class CircleView extends View {

	public final static String defaultColor = "#767676";
	private String defaultSelectionColor = "#FFFFFF";

	private Paint p;

	private int mColor = Color.parseColor(defaultColor);
	//Can be used to say if this colored circle is selected or not (example when you are choosing a color
	//between several). If mIsSelected is set to true, a white dot will be drawn on the circle
	//O.W. if mIsSelected is set to false, will operate as nothing
	private boolean mIsSelected = false;
	private boolean mJustBorder = false;
	private Context mContext;

	public CircleView(Context context) {
		super(context);
		init(context, null);
		mContext = context;
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		mContext = context;
	}

	public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
		mContext = context;
	}

	private void init(Context context, AttributeSet attrs) {
		p = new Paint();
		p.setAntiAlias(true);

		// Index 0 is the first attribute of the CircleView styleable. The current mColor,
		// initially defaultColor, is the fallback when the XML leaves it unset.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
		//Load the color in case it has been declared in the XML file, O.W. if not it will be the default one
		//defaultColor.
		mColor = attributes.getColor(0, mColor);
		p.setColor(mColor);

		//If set to true, the circle will be drawn to have a border but nor filled inside
		if (mJustBorder) {
			p.setStyle(Paint.Style.STROKE);
		}

		//Recycle the attributes
		attributes.recycle();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width;
		if (getWidth() < getHeight()) width = getWidth();
		else width = getHeight();

		// Center and radius both come from the shorter side, so the circle sits in the top-left
		// square rather than the view's center. A 100x60 view gets center (30,30) and radius 30;
		// an odd side of 61 also gives 30.
		canvas.drawCircle(width / 2, width / 2, width / 2, p);

		if (mIsSelected) {
			Paint ip = new Paint();
			ip.setAntiAlias(true);
			ip.setColor(Color.parseColor(defaultSelectionColor));
			// The dot has half the circle's radius, 15 in the example above.
			canvas.drawCircle(width / 2, width / 2, width / 4, ip);
		}
	}

	public int getmColor() {
		return mColor;
	}

	public void setmColor(int mColor) {
		// invalidate() schedules onDraw so the new color appears.
		this.mColor = mColor;
		p.setColor(mColor);
		invalidate();
	}

	public boolean ismIsSelected() {
		return mIsSelected;
	}

	public void setmIsSelected(boolean mIsSelected) {
		this.mIsSelected = mIsSelected;
		invalidate();
	}

	public void setJustBorder(boolean mJustBorder) {
		this.mJustBorder = mJustBorder;
		if (mJustBorder) {
			p.setStyle(Paint.Style.STROKE);
		}
		else {
			p.setStyle(Paint.Style.FILL);
		}
		invalidate();
	}
}
