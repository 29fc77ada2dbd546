/*
 * Stand-in for com.google.android.gms.ads.AdView of play-services-ads 8.4.0. The real one needs
 * play-services-basement 8.4.0, whose classes clash with the play-services-basement 17.0.0 that
 * firebase-messaging needs, and its ads come from Google's servers, which are not here. This one is
 * a view that shows nothing: it stays hidden, and loadAd has no ad to fetch.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void loadAd(AdRequest request) {
    }
}
