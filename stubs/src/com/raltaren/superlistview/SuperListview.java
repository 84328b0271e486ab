// Stand-in for the SuperListview library's com.raltaren.superlistview.SuperListview: a ListView in a
// frame with a first-load progress, an empty view and a "loading more" progress, which asks its
// OnMoreListener for more rows when scrolled near the end.
package com.raltaren.superlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.raltaren.superlistview.superlistview.R;

public class SuperListview extends FrameLayout implements AbsListView.OnScrollListener {

    private final ListView list;
    private final View progress;
    private final View moreProgress;
    private OnMoreListener onMoreListener;
    private int itemsLeftToLoadMore;
    private boolean isLoadingMore;

    public SuperListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_progress_listview, this);
        list = (ListView) findViewById(R.id.ptr_layout);
        progress = findViewById(android.R.id.progress);
        moreProgress = findViewById(R.id.more_progress);
        list.setOnScrollListener(this);
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
        progress.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        list.setEmptyView(findViewById(R.id.empty));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public ListView getList() {
        return list;
    }

    /**
     * The listener is asked for more once the last visible row is within max rows of the end.
     */
    public void setupMoreListener(OnMoreListener onMoreListener, int max) {
        this.onMoreListener = onMoreListener;
        itemsLeftToLoadMore = max;
    }

    public void setLoadingMore(boolean isLoadingMore) {
        this.isLoadingMore = isLoadingMore;
    }

    public void showMoreProgress() {
        moreProgress.setVisibility(View.VISIBLE);
    }

    public void hideMoreProgress() {
        moreProgress.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
        if (onMoreListener != null && !isLoadingMore && totalItemCount > 0
                && totalItemCount - 1 - lastVisiblePosition <= itemsLeftToLoadMore) {
            isLoadingMore = true;
            onMoreListener.onMoreAsked(totalItemCount, itemsLeftToLoadMore, lastVisiblePosition);
        }
    }
}
