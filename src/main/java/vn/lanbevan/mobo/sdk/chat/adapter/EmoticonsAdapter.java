/*
 * Shows a paged emoticon picker: each ViewPager page is a grid of 4 rows by 6 columns of
 * ImageViews built from a list of drawable ids. Page views are built on first request, stored in
 * pages when the pager destroys them, and re-added from there later instead of being rebuilt. Taps
 * go to the supplied listener, with each view's tag holding the item's index in emotionsIds.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;

import vn.lanbevan.mobo.sdk.R;

/**
 * Pages are keyed by Integer position in a HashMap, and this silences the lint hint to use a
 * SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class EmoticonsAdapter extends PagerAdapter {

    /**
     * With 55 ids, pages start at indexes 0, 23 and 46.
     */
    public static final int EMOTIONS_PER_PAGE = 23; // 4 rows x 6 columns, last cell left empty

    List<Integer>            emotionsIds;
    ViewPager                viewPager;
    Context                  context;
    /**
     * Filled only in destroyItem and never cleared, so views outlive their removal from the pager.
     */
    HashMap<Integer, View>   pages;
    OnClickListener          onItemClick;

    final int                ROW_SUM = 4;
    final int                COL_SUM = 6;

    int                      itemWidth;

    public EmoticonsAdapter(Activity context, List<Integer> emotionsIds, ViewPager viewPager, OnClickListener listener_){
        this.emotionsIds = emotionsIds;
        this.viewPager = viewPager;
        this.context = context;
        pages = new HashMap<Integer, View>();
        this.onItemClick = listener_;
        // One sixth of the screen width plus one pixel, e.g. 1080 px gives 181; the base width of
        // every cell.
        itemWidth = (getScreenSize(context).widthPixels / COL_SUM) + 1;
    }

    public static DisplayMetrics getScreenSize(Context _ctx) {
        WindowManager wm = (WindowManager) _ctx.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The first view stored for a position is kept; later ones are not written over it.
        if (!pages.containsKey(position)) pages.put(position, (View)object);
        viewPager.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Ceiling division: 55 ids give 2 full pages plus a remainder of 9, so 3 pages; 46 ids
        // give exactly 2; an empty list gives 0.
        return (emotionsIds.size() % EMOTIONS_PER_PAGE == 0)?
                emotionsIds.size() / EMOTIONS_PER_PAGE :
                emotionsIds.size()/EMOTIONS_PER_PAGE + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View fragment_page;

        // A cached page is re-attached as is, so later changes to emotionsIds do not show on pages
        // built earlier.
        if (pages.containsKey(position) && pages.get(position) != null){
            fragment_page = pages.get(position);
            viewPager.addView(fragment_page);

        } else {
            // createPage layout
            LinearLayout fl_page = new LinearLayout(context);
            fl_page.setOrientation(LinearLayout.VERTICAL);
            fl_page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fl_page.setWeightSum(ROW_SUM);
            int stIndex = position * EMOTIONS_PER_PAGE;
            for(int r = 0; r < ROW_SUM; r ++){
                final LinearLayout fl_row = new LinearLayout(context);
                LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                rowParam.weight = 1;
                fl_row.setOrientation(LinearLayout.HORIZONTAL);
                fl_row.setLayoutParams(rowParam);
                fl_row.setWeightSum(COL_SUM);
                for (int c = 0; c < COL_SUM; c++){
                    // Rows step by 6 while pages step by 23, so the bottom-right cell lands on the
                    // next page's first index; that cell gets no image, tag or listener and stays
                    // blank.
                    int index = stIndex + r * COL_SUM + c;
                    // When the list runs out the row stops early, and later rows are added empty
                    // but still weighted, so a short last page keeps its four-row height.
                    if(index < emotionsIds.size()) {
                        ImageView emt = new ImageView(context);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                        param.gravity = Gravity.CENTER;
                        emt.setLayoutParams(param);
                        // This params object was already passed to setLayoutParams, but it is the
                        // same instance, so the weight still applies at layout.
                        param.weight    = 1;
                        if (r == ROW_SUM - 1 && c == COL_SUM - 1){
                            param.width = itemWidth;
                        } else {
                            emt.setImageResource(emotionsIds.get(index));
                            emt.setBackgroundResource(R.drawable.bogoc_background);
                            // The tag is the overall index into emotionsIds, not the cell's place
                            // on the page, so the listener can look up the chosen item directly.
                            emt.setTag(index);
                            emt.setOnClickListener(onItemClick);
                            emt.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                        fl_row.addView(emt);
                    } else break;
                }
                fl_page.addView(fl_row);
            }


            fragment_page = fl_page;
            viewPager.addView(fragment_page);
        }
        return fragment_page;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity check is enough.
        return view == object;
    }
}
