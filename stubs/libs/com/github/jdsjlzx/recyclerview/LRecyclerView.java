// Stand-in for LRecyclerView (com.github.jdsjlzx.recyclerview): RecyclerView with pull refresh and load-more.
package com.github.jdsjlzx.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.jdsjlzx.interfaces.ILoadMoreFooter;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;

/**
 * No refresh header is drawn: a pull shows nothing until onRefresh runs, unlike the library's
 * header that tracks the drag.
 */
public class LRecyclerView extends RecyclerView {

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private ILoadMoreFooter footer;
    private boolean pullRefreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loading;
    private boolean noMore;
    private float pullStartY;

    public LRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Callers all pass true; the flag changes nothing. */
    public void setLoadMoreFooter(ILoadMoreFooter footer, boolean flag) {
        this.footer = footer;
        footer.onReset();
        footerChanged();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        footerChanged();
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        loading = false;
        if (footer == null) return;
        if (noMore) footer.onNoMore();
        else footer.onReset();
    }

    /** Ends a refresh or a page load; the footer back to normal. */
    public void refreshComplete(int pageSize) {
        refreshing = false;
        setNoMore(false);
    }

    public void forceToRefresh() {
        scrollToPosition(0);
        refresh();
    }

    /** LRecyclerViewAdapter's last row, or null. */
    View loadMoreView() {
        return loadMoreEnabled && footer != null ? footer.getFootView() : null;
    }

    private void footerChanged() {
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    private void refresh() {
        if (refreshing || refreshListener == null) return;
        refreshing = true;
        refreshListener.onRefresh();
    }

    /** Released after a 60dp drag down, counted from where the list reached its top: refresh. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || canScrollVertically(-1)) {
            pullStartY = e.getY();
        } else if (action == MotionEvent.ACTION_UP && pullRefreshEnabled
                && e.getY() - pullStartY > 60 * getResources().getDisplayMetrics().density) {
            refresh();
        }
        return super.dispatchTouchEvent(e);
    }

    /** The footer row came into view on a list scrolled off its top (a list that fits the screen does not page). */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (loadMoreListener == null || loadMoreView() == null || loading || refreshing || noMore) return;
        if (!canScrollVertically(-1) || !(getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager.findLastVisibleItemPosition() != getAdapter().getItemCount() - 1) return;
        loading = true;
        footer.onLoading();
        loadMoreListener.onLoadMore();
    }
}
