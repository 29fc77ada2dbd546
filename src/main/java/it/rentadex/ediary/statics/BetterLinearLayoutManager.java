package it.rentadex.ediary.statics;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager that measures its children, so that a wrap_content list nested in a card of
 * another list takes the whole height of its rows.
 */
public class BetterLinearLayoutManager extends LinearLayoutManager {

	public BetterLinearLayoutManager(Context context) {
		super(context);
		setAutoMeasureEnabled(true);
	}
}
