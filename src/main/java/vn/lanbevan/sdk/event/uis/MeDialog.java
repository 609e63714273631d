package vn.lanbevan.sdk.event.uis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import vn.lanbevan.mobo.sdk.R;

/**
 * The Class MeDialog.
 */

@SuppressLint("NewApi")
public class MeDialog extends Dialog {

	/** The content. */
	private static FrameLayout content;

	/** The sdk layout. */
	private RelativeLayout sdk_layout;

	/**
	 * Instantiates a new me dialog.
	 * 
	 * @param context
	 *            the context
	 */
	public MeDialog(Context context) {
		// Full-screen translucent window; ADJUST_RESIZE lets the window shrink when the keyboard
		// appears.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.sdk_mobo_stake_holder);
		setCancelable(false);
		sdk_layout = (RelativeLayout) findViewById(R.id.sdk_dialog_layout);
		content = (FrameLayout) findViewById(R.id.f_content);
	}

	/**
	 * Walks the whole view tree, hiding the keyboard for every EditText and setting the window to
	 * keep it hidden.
	 */
	public void clearFocus(View v) {
		if (v instanceof EditText) {
			Log.i("TAG", "clear focus");
			EditText text = (EditText) v;
			text.clearFocus();
			InputMethodManager imm = (InputMethodManager) text.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) text).getWindowToken(), 0);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				clearFocus(g.getChildAt(i));
			}
		}
	}

	/**
	 * Gets the layer container.
	 * 
	 * @return the layer container
	 */
	public RelativeLayout getLayerContainer() {
		return sdk_layout;
	}

	/**
	 * Go to layer.
	 * 
	 * @param layer
	 *            the layer
	 */
	public void goToLayer(LayerBase layer) {
		// Only one layer is shown at a time; the old one is removed first, and a layer that
		// already has a different parent makes addView throw.
		content.removeAllViews();
		content.addView(layer);
	}

	/**
	 * Resize with ratio.
	 * 
	 * @param leftRatio
	 *            the left ratio
	 * @param topRatio
	 *            the top ratio
	 * @param widthRatio
	 *            the width ratio
	 * @param heightRatio
	 *            the height ratio
	 */
	public void resizeWithRatio(float leftRatio, float topRatio,
			float widthRatio, float heightRatio) {
		Window dialogWindow = getWindow();
		dialogWindow.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		dialogWindow.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(
				sdk_layout.getLayoutParams());
		layerParams.width = (int) widthRatio;
		layerParams.height = (int) heightRatio;
		layerParams.topMargin = (int) topRatio;
		layerParams.leftMargin = (int) leftRatio;
		sdk_layout.setLayoutParams(layerParams);
	}
}
