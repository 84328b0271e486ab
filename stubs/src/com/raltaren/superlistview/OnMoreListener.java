// Stand-in for the SuperListview library's com.raltaren.superlistview.OnMoreListener: asked for the next
// page when a SuperListview nears its end.
package com.raltaren.superlistview;

public interface OnMoreListener {

    void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos);
}
