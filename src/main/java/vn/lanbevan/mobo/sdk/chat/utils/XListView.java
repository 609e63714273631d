/*
 * Adds the load-more footer to PullListView and sends both directions to one IXListViewListener.
 * setXListViewListener hands the refresh part to the parent's listener and keeps load-more here.
 * Scrolling to the end and tapping the footer both go through startLoadMore, which runs only while
 * loading is enabled and not already running. stopLoadMore must be called after each page to allow
 * the next.
 */
package vn.lanbevan.mobo.sdk.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

/**
 * Pull-down list (see PullListView: a header row, so positions are offset by one) that also loads
 * the next page when the last row comes into view or the footer is tapped, while loading is enabled.
 */
public class XListView extends PullListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;
    private OnScrollListener mScrollListener;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;
    private final ProgressBar mFooterView;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooterView = new ProgressBar(context);
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mFooterView.setVisibility(GONE);
        // The footer is visible only while loading, so a tap can only arrive then, and
        // startLoadMore's guard turns it into a no-op.
        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Added in the constructor before any adapter is set, like the parent's header.
        addFooterView(mFooterView, null, false);
        // Uses super because the override below only stores the caller's listener.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(final IXListViewListener listener) {
        mListener = listener;
        // Replaces any listener set on the parent directly, so refresh always goes to the listener
        // passed here.
        setPullListViewListener(new IPullListViewListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Disabling also clears a load in progress and hides the footer.
        if (!enable) {
            mPullLoading = false;
            mFooterView.setVisibility(GONE);
        }
    }

    public void stopLoadMore() {
        mPullLoading = false;
        mFooterView.setVisibility(GONE);
    }

    private void startLoadMore() {
        // This guard is shared by scroll and tap, so each page is requested once until
        // stopLoadMore or a disable.
        if (mEnablePullLoad && !mPullLoading) {
            mPullLoading = true;
            mFooterView.setVisibility(VISIBLE);
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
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
        // The header and footer both count in totalItemCount, so more than 2 means at least one
        // data row; an empty list never loads.
        if (totalItemCount > 2 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
        if (mScrollListener != null) {
            // The caller's listener receives every callback, whether or not a load was started.
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
