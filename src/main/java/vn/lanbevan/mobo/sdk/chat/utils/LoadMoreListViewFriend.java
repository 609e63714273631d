/*
 * Takes over ListView scrolling: it registers itself as the real scroll listener, forwards every
 * callback to the listener the caller set, and checks on each scroll whether the end is visible.
 * Loading uses two flags: mEnablePullLoad allows it, and mPullLoading blocks repeats until the
 * caller calls stopLoadMore. A caller that never calls stopLoadMore gets only one page.
 */
package vn.lanbevan.mobo.sdk.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * List that asks its listener for the next page when the last row comes into view, while loading
 * is enabled. A progress footer shows until stopLoadMore().
 */
public class LoadMoreListViewFriend extends ListView implements AbsListView.OnScrollListener {

    public interface LoadMoreListViewListener {
        void onLoadMore();
    }

    private LoadMoreListViewListener mListener;
    private OnScrollListener mScrollListener;
    /**
     * Off by default, so nothing loads until setPullLoadEnable(true).
     */
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;
    private final ProgressBar mFooterView;

    public LoadMoreListViewFriend(Context context) {
        this(context, null);
    }

    public LoadMoreListViewFriend(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooterView = new ProgressBar(context);
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mFooterView.setVisibility(GONE);
        // Added in the constructor, before any adapter, so the footer wraps whatever adapter is
        // set later; false keeps the row unselectable.
        addFooterView(mFooterView, null, false);
        // Uses super because the override below only stores the caller's listener and would not
        // hook this view in.
        super.setOnScrollListener(this);
    }

    public void setPullListViewListener(LoadMoreListViewListener listener) {
        mListener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Disabling also clears a load in progress, so re-enabling later lets the next scroll to
        // the end request a page at once.
        if (!enable) {
            mPullLoading = false;
            mFooterView.setVisibility(GONE);
        }
    }

    public void stopLoadMore() {
        mPullLoading = false;
        mFooterView.setVisibility(GONE);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer even while it is hidden, so more than 1 means at
        // least one data row; an empty list never triggers a load.
        if (mEnablePullLoad && !mPullLoading && totalItemCount > 1
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mPullLoading = true;
            mFooterView.setVisibility(VISIBLE);
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
        // The caller's listener receives every callback, whether or not a load was started.
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
