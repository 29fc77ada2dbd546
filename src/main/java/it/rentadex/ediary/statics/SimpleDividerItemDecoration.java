/*
 * Reads the theme's listDivider drawable once and draws it on top of each attached row of a
 * RecyclerView except the last, spanning the list's width inside its padding.
 */
package it.rentadex.ediary.statics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider under every row of a RecyclerView but the last one.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable mDivider;

	public SimpleDividerItemDecoration(Context context) {
		// A TypedArray must be recycled after use, so the drawable is read out before recycle().
		TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
		mDivider = attributes.getDrawable(0);
		attributes.recycle();
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// A theme without a list divider gives null, and then nothing is drawn.
		if(mDivider == null) {
			return;
		}
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		// The loop runs over attached child views and stops one short, so the last attached row
		// gets no divider.
		for(int i = 0; i < parent.getChildCount() - 1; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts below the row's bottom margin: a row ending at 200 px with an 8
			// px margin gets a divider from 208 px down by the drawable's intrinsic height.
			int top = child.getBottom() + params.bottomMargin;
			mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
			mDivider.draw(c);
		}
	}
}
