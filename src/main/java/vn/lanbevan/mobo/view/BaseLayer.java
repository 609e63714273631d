/*
 * Gives each SDK screen a RelativeLayout that, when built, sets the shared dialog container's
 * background and a centred square size through DialogManager. Its input fields are routed to the
 * SDK keyboard. A touch focuses the field, picks the keyboard layout and asks the current layer to
 * lift the container by a pixel amount. moveViewUp applies that lift and later undoes it when
 * given -1. Building a layer needs MoboSDK's activity and DialogManager's keyboard dialog to exist
 * already.
 */
package vn.lanbevan.mobo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;

/**
 * Base of every screen shown in the SDK dialog. Only one layer is shown at a time, through
 * DialogManager.showLayer.
 */
@SuppressLint("NewApi")
public class BaseLayer extends RelativeLayout implements View.OnClickListener {
	/**
	 * Static, so it is shared by all layers: set when DialogManager.showLayer shows a layer, cleared
	 * on close. Building a layer (e.g. the hub that resetLayers rebuilds) does not set it.
	 */
	public static boolean showLayerFlag = false;

	/** Compared by DialogManager.resetLayers, so it is never null. */
	public String name = "";

	/** The parent view. */
	protected View parentView;
	/** The base y. */
	private int baseY = -1;
	/** The prev adjust. */
	private int prevAdjust = -1;

	/**
	 * Bolds the first occurrence of each text; texts not found are skipped.
	 */
	public static void bold(TextView textView, String... texts) {
		// The text is read as a plain string, so any spans already on the view are replaced; with
		// "Phone 0912 used" and "0912", characters 6 to 10 become bold.
		String txt = textView.getText().toString();
		SpannableString str = new SpannableString(txt);
		for (String s : texts) {
			if (s == null || s.isEmpty())
				continue;
			int start = txt.indexOf(s);
			if (start != -1)
				str.setSpan(new StyleSpan(Typeface.BOLD), start, start + s.length(), 0);
		}
		textView.setText(str);
	}

	public BaseLayer(Context context) {
		super(context);
		// Runs before any subclass code, so every layer starts with the square size until it
		// resizes itself.
		initStandarLayoutParams(context);
	}

	/**
	 * The field keeps its input type, but the system keyboard is not raised for it: a touch shows
	 * the SDK's own keyboard and moves the layer up by number pixels.
	 */
	private void registerEditText(final EditText edittext, final int type, final int number) {
		// setShowSoftInputOnFocus is an API 21 method, which is why the class suppresses the
		// NewApi lint check.
		edittext.setShowSoftInputOnFocus(false);
		InputMethodManager imm = (InputMethodManager) edittext.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(edittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		edittext.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edittext.requestFocus();
				// Puts the cursor at the end, because the consumed touch below never reaches the
				// field's own cursor handling.
				edittext.setSelection(edittext.getText().toString().length());
				DialogManager.getInstance().switchKeyboard(type);
				// Moves the current layer, not necessarily the one that registered this field.
				BaseLayer layer = DialogManager.getInstance().getCurrentLayer();
				if (layer != null)
					layer.moveViewUp(number);
				// Returning true consumes the event, so the field's default touch handling,
				// including tap-to-place cursor and text selection, does not run.
				return true;
			}
		});
	}

	/**
	 * Returns text wrapped in bold font tags of the given colour, for Html.fromHtml.
	 */
	public String getNameBoldWithColor(String color, String text) {
		// Both values are inserted as they are, so any tags inside them become part of the markup.
		return "<font color='" + color + "'><b>" + text + "</b></font>";
	}

	/**
	 * Close button pressed.
	 */
	public void closeButtonPressed() {
		// Cleared before hiding, so the shared flag is already off whatever hideDialog does.
		showLayerFlag = false;
		DialogManager.getInstance().hideDialog();
	}

	/**
	 * Only a null message or null text is handled, with the network failure dialog.
	 */
	public void handleMessage(MessageEvent message) {
		// A message that carries text is left untouched here.
		if (message == null || message.getMessage() == null) {
			Resources res = getResources();
			String m = res.getString(R.string.error_dialog_network_fail);
			String t = res.getString(R.string.error_dialog_title);
			String b = res.getString(R.string.error_dialog_button);
			DialogManager.getInstance().showOKDialog(m, t, b);
		}
	}

	/**
	 * A square 90% of the shorter screen side, centred. Layers with another shape call
	 * DialogManager.resizeLayer themselves after this.
	 */
	public void initStandarLayoutParams(Context context) {
		DialogManager.getInstance().getKeyboardDialog().getLayerContainer()
				.setBackgroundResource(R.drawable.sdk_mobo_bogoc_dialog);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// On a 1080 x 1920 screen the side is 0.9 x 1080 = 972, so left = 540 - 486 = 54 and top =
		// 960 - 486 = 474; the halves use int division, so odd sizes round down.
		int regWidth = (int) (0.9 * Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels));
		float left = displaymetrics.widthPixels / 2 - regWidth / 2;
		float top = displaymetrics.heightPixels / 2 - regWidth / 2;
		DialogManager.getInstance().resizeLayer(left, top, regWidth, regWidth);
	}

	/**
	 * Puts the top of the dialog's layer container adjust pixels above the screen top, so the
	 * fields stay above the keyboard; -1 puts it back.
	 */
	public void moveViewUp(int adjust) {
		MarginLayoutParams temp = (MarginLayoutParams) (DialogManager.getInstance().getKeyboardDialog()
				.getLayerContainer().getLayoutParams());
		boolean change = false;
		// When a shift is already active, the base margin is restored first so shifts do not add
		// up.
		if (adjust != -1 && prevAdjust != -1) {
			change = true;
			temp.topMargin = baseY;
		}
		// The resting margin is captured once, before the first shift, and forgotten again when
		// the shift is undone.
		if (baseY == -1) {
			baseY = temp.topMargin;
		}
		if (!change) {
			// Trace with a resting margin of 474: moveViewUp(200) saves 474 and sets -200;
			// moveViewUp(300) restores 474, then sets -300; moveViewUp(-1) puts back 474 and
			// clears baseY. A -1 while no shift is active changes nothing.
			change = adjust == -1 ? prevAdjust != -1 : prevAdjust == -1;
		}
		if (change) {
			prevAdjust = adjust;
			if (adjust != -1) {
				temp.topMargin = -prevAdjust;
			} else {
				temp.topMargin = baseY;
				baseY = -1;
			}
			DialogManager.getInstance().getKeyboardDialog().getLayerContainer().setLayoutParams(temp);
		}
	}

	/**
	 * Called by MoboSDK when the activity resumes with this layer current.
	 */
	public void resume() {
		refreshLayout();
	}

	/**
	 * Lays the layer out and draws it again, on the main thread: the push token's callback calls
	 * this from the service's thread.
	 */
	public void refreshLayout() {
		// Needs a non-null MoboSDK activity.
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requestLayout();
				invalidate();
			}
		});
	}

	@Override
	public void onClick(View arg0) {
	}

	/**
	 * type picks the keyboard layout (0 default, other lowercase); the layer is not shifted.
	 */
	public void showKeyBoard(int type, EditText edittext) {
		Log.i("TAG", "showKeyBoard");
		registerEditText(edittext, type, 0);
	}

	public void showKeyBoard(final int type, final EditText edittext, final int number) {
		Log.i("TAG", "showKeyBoard");
		registerEditText(edittext, type, number);
	}

	/**
	 * Same as showKeyBoard: no field here has its input type blocked.
	 */
	public void showKeyBoardWithOutType(final int type, final EditText edittext, final int number) {
		Log.i("TAG", "showKeyBoard");
		registerEditText(edittext, type, number);
	}
}
