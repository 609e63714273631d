/*
 * Adds two calls that pair a visibility change with an animation the caller supplies; everything
 * else is KeyboardView's own.
 */
package vn.lanbevan.mobo.view.uis;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

/**
 * The SDK's own keyboard, shown at the bottom of the KeyboardDialog.
 */
public class ViewCustomKeyboard extends KeyboardView {

	public ViewCustomKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewCustomKeyboard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void showWithAnimation(Animation animation) {
		// Made visible before the animation starts, so there is something for it to draw.
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}

	public void hideWithAnimation(Animation animation) {
		setVisibility(View.GONE);
		startAnimation(animation);
	}
}
