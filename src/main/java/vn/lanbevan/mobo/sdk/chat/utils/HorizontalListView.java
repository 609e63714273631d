/*
 * Builds one child per adapter item, lays the children side by side from a left edge shifted by
 * the scroll offset, and changes that offset from finger drags. The data observer, setAdapter and
 * resetChildren share one path: any change rebuilds every child from scratch with no view
 * recycling, then requests layout. Measuring sizes each child within the list's own width and
 * height, and layout places them. Touch moves only change mScrollX and request a new layout; there
 * is no fling or selection.
 */
package vn.lanbevan.mobo.sdk.chat.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of adapter views laid out left to right, scrolled by dragging sideways.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels the content is shifted left, kept between 0 and the content width minus the view
     * width by onTouchEvent.
     */
    private int mScrollX = 0;
    /**
     * X of the last touch; -1 means no drag is in progress.
     */
    private float mLastX = -1;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetChildren();
        }

        @Override
        public void onInvalidated() {
            resetChildren();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Detaching first stops the old adapter from rebuilding this view's children after it
            // has been replaced.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A new adapter always starts scrolled to its first item.
        mScrollX = 0;
        resetChildren();
    }

    private void resetChildren() {
        // The InLayout variants do not request a layout for each child, so the single
        // requestLayout at the end covers the whole rebuild.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // convertView is always null, so the adapter must supply a fresh view for every
                // item on every rebuild.
                View child = mAdapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // A child without params defaults to its own width and the full height of the
                    // list.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: with mScrollX 150 and child widths 100, 120 and 80, the children start at -150,
        // -50 and 70.
        int x = -mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private int getContentWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && mLastX >= 0) {
            // Example: content 900 px and view 400 px give maxScroll 500; at 480, a 40 px drag to
            // the left makes 520, which is clamped to 500.
            int maxScroll = Math.max(0, getContentWidth() - getWidth());
            // Dragging left makes lastX minus x positive, so the offset grows and reveals later
            // children.
            mScrollX = Math.max(0, Math.min(maxScroll, mScrollX + (int) (mLastX - ev.getX())));
            mLastX = ev.getX();
            requestLayout();
        } else {
            // UP, CANCEL and any other action end the drag, so a MOVE without a preceding DOWN is
            // ignored.
            mLastX = -1;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public View getSelectedView() {
        // There is no selection model: nothing is ever selected, and setSelection below does
        // nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }
}
