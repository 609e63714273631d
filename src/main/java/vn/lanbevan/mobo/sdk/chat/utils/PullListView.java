/*
 * Turns vertical drags at the top of the list into header growth, and a release past a threshold
 * into a refresh request. onTouchEvent tracks the last raw Y, grows or shrinks the header on each
 * move, and on release either locks it at mRefreshHeight and calls the listener or collapses it.
 * The header stays at that height, and further drags do not resize it, until the caller calls
 * stopRefresh.
 */
package vn.lanbevan.mobo.sdk.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * List with a pull-down header: dragging the list down from its first row past the header height
 * and letting go asks the listener for a refresh (older messages). The header stays the first row,
 * so item positions are offset by one.
 */
public class PullListView extends ListView {

    public interface IPullListViewListener {
        void onRefresh();
    }

    /**
     * Divisor from finger travel to header growth: a 90 px drag grows the header by 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f;
    private static final int REFRESH_HEIGHT_DP = 50;

    private IPullListViewListener mListener;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;
    private float mLastY = -1;
    private String mRefreshTime = "";
    private final TextView mHeaderView;
    private final int mRefreshHeight;

    public PullListView(Context context) {
        this(context, null);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Threshold in pixels; at density 2.0 it is 100 px.
        mRefreshHeight = (int) (REFRESH_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        // The header starts collapsed and GONE before it is added as the first row.
        setHeaderHeight(0);
        addHeaderView(mHeaderView, null, false);
    }

    public void setPullListViewListener(IPullListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // Disabling collapses the header but leaves a refresh already in progress marked as
        // running until stopRefresh.
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        mHeaderView.setText(time);
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
        }
        // Collapses the header whether or not a refresh was running.
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.max(height, 0));
        mHeaderView.setLayoutParams(lp);
        // A height of 0 or less hides the row, so a negative request collapses the header rather
        // than failing.
        mHeaderView.setVisibility(height > 0 ? VISIBLE : GONE);
    }

    private int getHeaderHeight() {
        // A GONE header counts as 0 even if its params still hold a height.
        return mHeaderView.getLayoutParams() == null || mHeaderView.getVisibility() == GONE ? 0 : mHeaderView.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If this view did not see the DOWN, start from the current position so the first delta is
        // 0.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
                    mHeaderView.setText(mRefreshTime);
                    // Keeps the header row pinned at the top while it grows.
                    setSelection(0);
                }
                break;
            default:
                // Every other action, UP and CANCEL included, ends the drag.
                mLastY = -1;
                // Example: with a 100 px threshold, releasing at 120 px starts a refresh and snaps
                // to 100; releasing at 80 px collapses the header.
                if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > mRefreshHeight) {
                    mPullRefreshing = true;
                    setHeaderHeight(mRefreshHeight);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else if (!mPullRefreshing) {
                    setHeaderHeight(0);
                }
                break;
        }
        // Always passes the event on to ListView, so normal scrolling and clicks still work during
        // a pull.
        return super.onTouchEvent(ev);
    }
}
