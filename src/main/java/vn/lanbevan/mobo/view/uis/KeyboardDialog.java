/*
 * Every layer is swapped into this single dialog through setContentLayer. DialogManager positions
 * the container with resizeWithRatio and calls refreshLayer after changes. The container and the
 * bottom panel share one full-screen window.
 */
package vn.lanbevan.mobo.view.uis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.view.BaseLayer;

/**
 * The one SDK dialog: it holds the current layer in a container that DialogManager sizes and
 * moves, and the SDK's keyboard and emoticon panel at the bottom of the screen.
 */
@SuppressLint("NewApi")
public class KeyboardDialog extends Dialog {

	/** The content. */
	private FrameLayout content;

	/** The sdk layout. */
	private RelativeLayout sdk_layout;

	public KeyboardDialog(Activity activity) {
		// Full-screen translucent window; the system keyboard is never raised for the SDK's fields.
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.sdk_mobo_keyboard_dialog);
		// Back and outside taps do not close it.
		setCancelable(false);
		sdk_layout = (RelativeLayout) findViewById(R.id.sdk_dialog_layout);
		content = (FrameLayout) findViewById(R.id.f_content);
	}

	public RelativeLayout getLayerContainer() {
		return sdk_layout;
	}

	/**
	 * Only one layer is shown at a time; the old one is removed first.
	 */
	public void setContentLayer(BaseLayer layer) {
		// A view can have only one parent, so a layer still attached elsewhere is detached first.
		// Adding it while attached would throw IllegalStateException.
		if (layer.getParent() instanceof ViewGroup) {
			((ViewGroup) layer.getParent()).removeView(layer);
		}
		content.removeAllViews();
		content.addView(layer);
	}

	/**
	 * Lays the container out again after its size or background changed.
	 */
	public void refreshLayer() {
		// requestLayout redoes measurement and placement, and invalidate redraws.
		sdk_layout.requestLayout();
		sdk_layout.invalidate();
	}

	/**
	 * Places the layer container at left/top with the given width and height, in pixels.
	 */
	public void resizeWithRatio(float leftRatio, float topRatio, float widthRatio, float heightRatio) {
		Window dialogWindow = getWindow();
		// The window fills the screen, so the margins below are measured from its edges.
		dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialogWindow.setGravity(Gravity.CENTER);
		// A fresh RelativeLayout.LayoutParams is built from the current one, then overwritten.
		// Values are cut toward zero, so (100.7, 50, 800.9, 600) places the container at 100, 50
		// with size 800 by 600.
		RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(sdk_layout.getLayoutParams());
		layerParams.width = (int) widthRatio;
		layerParams.height = (int) heightRatio;
		layerParams.topMargin = (int) topRatio;
		layerParams.leftMargin = (int) leftRatio;
		sdk_layout.setLayoutParams(layerParams);
	}
}
