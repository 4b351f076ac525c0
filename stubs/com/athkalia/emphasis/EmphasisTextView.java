// Stand-in for the Emphasis library's EmphasisTextView, which is not served here: a plain TextView.
package com.athkalia.emphasis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The library's highlighting setters are absent here, unlike the real EmphasisTextView.
 */
public class EmphasisTextView extends TextView {
    public EmphasisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
