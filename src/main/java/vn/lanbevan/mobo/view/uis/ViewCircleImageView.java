/*
 * Image view that stays circular by setting its corner radius to half its width when none is set.
 * It loads images by URL through Picasso, with a loading drawable as placeholder.
 */
package vn.lanbevan.mobo.view.uis;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import vn.lanbevan.mobo.sdk.R;

public class ViewCircleImageView extends ViewRoundedImage {

    public ViewCircleImageView(Context context) {
        super(context);
    }

    public ViewCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calculate corner radius with width of view
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An explicitly set positive radius is kept; only a zero or negative radius is replaced.
        if (super.getCornerRadius() <= 0) {
            // Integer division runs before the float conversion, so a width of 101 gives a radius
            // of 50, and 120 gives 60.
            float radius = (right - left) / 2;
            super.setCornerRadius(radius);
        }
    }

    public void setImageUrl(String imageUrl) {
        // imageUrl must not be null, because isEmpty is called on it; an empty string shows the
        // loading drawable alone.
        if (imageUrl.isEmpty())  {
            Picasso.with(getContext()).load(R.drawable.sdk_mobo_m_0_image_loading).into(ViewCircleImageView.this);
        }
        else {
            Picasso.with(getContext()).load(imageUrl).placeholder(R.drawable.sdk_mobo_m_0_image_loading).into(ViewCircleImageView.this);
        }
    }

    public void setImageUrlNoCache(String imageUrl) {
        // Unlike setImageUrl, null is handled here the same as an empty string.
        if (imageUrl == null || "".equals(imageUrl)) {
            Picasso.with(getContext()).load(R.drawable.sdk_mobo_m_0_image_loading).memoryPolicy(MemoryPolicy.NO_CACHE ).networkPolicy(NetworkPolicy.NO_CACHE).into(this);
        }
        else {
            // Skipping both the memory and network caches makes Picasso fetch the URL again each
            // time, so a changed image at the same address is shown.
            Picasso.with(getContext()).load(imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE ).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.sdk_mobo_m_0_image_loading).into(this);
        }
    }
}
