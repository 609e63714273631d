/*
 * Loads pictures through Picasso into the rounded parent view, so its corner clipping applies to
 * whatever arrives.
 */
package vn.lanbevan.mobo.view.uis;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;

import vn.lanbevan.mobo.sdk.R;

/**
 * Rounded image loaded from a URL (flags, game icons).
 */
public class ViewFeedImage extends ViewRoundedImage {

	public ViewFeedImage(Context context) {
		super(context);
	}

	public ViewFeedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewFeedImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * A null or empty URL shows the loading drawable.
	 */
	public void setImageUrl(String imageUrl) {
		if (imageUrl == null || imageUrl.isEmpty()) {
			Picasso.with(getContext()).load(R.drawable.sdk_mobo_m_0_image_loading).into(this);
		} else {
			// The loading drawable shows until the download lands. Picasso drops an earlier
			// request into the same view, so reused views do not show stale pictures.
			Picasso.with(getContext()).load(imageUrl).placeholder(R.drawable.sdk_mobo_m_0_image_loading).into(this);
		}
	}
}
