// Stand-in for the Google Mobile Ads SDK's banner AdView, which is not served here: an empty view
// that never loads an ad, and so, like a banner with no ad in it, takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * The body is empty, with no check that size and unit ID are set, where the SDK throws
     * IllegalStateException.
     */
    public void loadAd(AdRequest request) {
    }
}
