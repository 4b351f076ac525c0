// Stand-in for MaterialViewPager's header decorator, which is not served here: an item decoration
// that adds no offsets, as the lists have no collapsing header above them.
package com.github.florent37.materialviewpager.header;

import android.support.v7.widget.RecyclerView;

public class MaterialViewPagerHeaderDecorator extends RecyclerView.ItemDecoration {
}
