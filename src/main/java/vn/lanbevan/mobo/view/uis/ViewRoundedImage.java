/*
 * Clips the ImageView's own drawing in onDraw. setCornerRadius invalidates, so a new radius shows
 * at the next draw.
 */
package vn.lanbevan.mobo.view.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn with rounded corners of cornerRadius pixels; 0 draws square corners.
 */
public class ViewRoundedImage extends ImageView {
	private float cornerRadius = 0;
	/**
	 * Kept and reset on each draw instead of built anew, so drawing allocates nothing.
	 */
	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();

	public ViewRoundedImage(Context context) {
		super(context);
	}

	public ViewRoundedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewRoundedImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public float getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(float radius) {
		cornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Negative radii are treated like 0 and skip clipping.
		if (cornerRadius > 0) {
			bounds.set(0, 0, getWidth(), getHeight());
			clipPath.reset();
			clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
			// save and restore limit the clip to this view's own drawing. A 100 by 60 view with
			// radius 8 gets 8-pixel round corners.
			canvas.save();
			canvas.clipPath(clipPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
