/*
 * Base view for each page shown inside the shared MeDialog. Building one sets showLayerFlag and
 * sizes the dialog's container to a centered square, so GuiManager and MTSDK's activity must be
 * ready first. It shifts the container up when an edit field is touched (moveViewUp, driven by the
 * showKeyBoard methods), routes the back and close buttons to overridable handlers, and offers
 * text-styling helpers.
 */
package vn.lanbevan.sdk.event.uis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.model.ModelReturnMessage;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;

/**
 * The Class LayerBase.
 */

@SuppressLint("NewApi")
public class LayerBase extends RelativeLayout implements View.OnClickListener {
	/**
	 * Set in initView when a layer is built and cleared by closeButtonPressed.
	 */
	public static boolean showLayerFlag = false;
	/** The back butan. */
	public Button backButon;

	/** The close butan. */
	public Button closeButton;

	/** The parent view. */
	protected View parentView;
	/** The base y. */
	private int baseY = -1;
	/** The prev adjust. */

	private int prevAdjust = -1;

	/**
	 * Bold.
	 * 
	 * @param textView
	 *            the text view
	 * @param texts
	 *            the texts
	 */
	public static void bold(TextView textView, String... texts) {
		String txt = textView.getText().toString();
		SpannableString str = new SpannableString(txt);
		// Only the first occurrence of each text is bolded, and texts not found are skipped.
		for (String s : texts) {
			int start = txt.indexOf(s);
			int length = s.length();
			if (start != -1)
				str.setSpan(new StyleSpan(Typeface.BOLD), start, start
						+ length, 0);
		}
		textView.setText(str);
	}

	/**
	 * Instantiates a new layer base.
	 * 
	 * @param context
	 *            the context
	 */
	public LayerBase(Context context) {
		// initView runs before any subclass field initializers, so an override can't rely on those
		// fields.
		super(context);
		initView();
		initStandarLayoutParams(context);
	}

	/**
	 * Register edit text.
	 * 
	 * @param edittext
	 *            the edittext
	 * @param number
	 *            the number
	 */

	private void registerEditText(final EditText edittext, final int number) {

		// The original input type is kept so the touch handler can restore it; TYPE_NULL stops the
		// keyboard from opening until the field is touched.
		final int inType = edittext.getInputType();
		edittext.setInputType(InputType.TYPE_NULL);
		InputMethodManager imm = (InputMethodManager) edittext.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(edittext.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		edittext.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edittext.setSelection(edittext.getText().toString().length());
				if (v != null) {
					String num = (String) v.getTag();
					if (num == null) {
					}
				}
				{
					// Restores the saved type with suggestions turned off, then focuses the field
					// and shifts the current layer up by number; returning true consumes the
					// touch.
					edittext.setInputType(inType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

					edittext.requestFocus();
					GuiManager.getInstance().getCurrentLayer()
							.moveViewUp(number);
					return true;
				}
			}
		});
	}

	/**
	 * Like registerEditText but leaves the input type alone, so the field stays editable before it
	 * is touched.
	 */
	private void registerEditTextWithOut(final EditText edittext,
			final int number) {

		InputMethodManager imm = (InputMethodManager) edittext.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(edittext.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		edittext.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edittext.setSelection(edittext.getText().toString().length());
				if (v != null) {
					String num = (String) v.getTag();
					if (num == null) {
					}
				}
				{
					edittext.requestFocus();
					GuiManager.getInstance().getCurrentLayer()
							.moveViewUp(number);
					return true;
				}
			}
		});
	}

	/**
	 * Back button pressed.
	 */
	public void backButtonPressed() {
	}

	/**
	 * Bolds the with color.
	 * 
	 * @param textView
	 *            the text view
	 * @param color
	 *            the color
	 * @param words
	 *            the words
	 */
	public void boldWithColor(TextView textView, String color, String... words) {
		String coloredString = textView.getText().toString();
		for (String s : words) {
			if (s == null || "".equals(s))
				continue;
			// replaceAll treats each word as a regular expression and wraps every match; the whole
			// text is then parsed as HTML.
			coloredString = coloredString.replaceAll(s, "<font color='" + color
					+ "'><b>" + s.toString() + "</b></font>");
		}
		textView.setText(Html.fromHtml(coloredString),
				TextView.BufferType.SPANNABLE);
	}

	/**
	 * Close button pressed.
	 */
	public void closeButtonPressed() {
		showLayerFlag = false;
		MTSDK.getInstance().hide(MTSDK.getInstance().getActivity());
	}

	/**
	 * Handle message.
	 * 
	 * @param message
	 *            the message
	 */
	public void handleMessage(ModelReturnMessage message) {
		// Only a missing message or missing text is handled here, by showing a network-failure OK
		// dialog; a message with text does nothing in this base class.
		if (message == null || message.getMessage() == null) {
			message = new ModelReturnMessage();
			message.setTag(-100);
			Resources res = getResources();
			String m = res.getString(R.string.error_dialog_network_fail);
			String t = res.getString(R.string.error_dialog_title);
			String b = res.getString(R.string.error_dialog_button);
			GuiManager.getInstance().showOKDialog(m, t, b);

		}
	}

	/**
	 * Inits the standar layout params.
	 * 
	 * @param context
	 *            the context
	 */
	public void initStandarLayoutParams(Context context) {
		GuiManager
				.getInstance()
				.getMedialog()
				.getLayerContainer()
				.setBackgroundDrawable(
						MTSDK.getInstance().getActivity().getResources()
								.getDrawable(R.drawable.sdk_mobo_bogoc_dialog));
		DisplayMetrics displaymetrics = new DisplayMetrics();
		MTSDK.getInstance().getActivity().getWindowManager()
				.getDefaultDisplay().getMetrics(displaymetrics);
		int width, height;
		// Example: on a 1080x1920 screen, 0.9 x 1080 gives 972, so left = 540 - 486 = 54 and top =
		// 960 - 486 = 474; the halves use integer division before the float conversion.
		int regWidth = (int) ((double) 0.9 * (double) Math.min(
				displaymetrics.widthPixels, displaymetrics.heightPixels));

		width = height = regWidth;
		float left = displaymetrics.widthPixels / 2 - width / 2;
		float top = displaymetrics.heightPixels / 2 - height / 2;
		GuiManager.getInstance().resizeLayer(left, top, width, height);
	}

	/**
	 * Inits the view.
	 */
	protected void initView() {
		showLayerFlag = true;
	}

	/**
	 * Move view up.
	 * 
	 * @param adjust
	 *            the adjust
	 */
	public void moveViewUp(int adjust) {
		MarginLayoutParams temp;
		boolean change = false;
		temp = (MarginLayoutParams) (GuiManager.getInstance().getMedialog()
				.getLayerContainer().getLayoutParams());
		// baseY keeps the container's resting top margin and prevAdjust the last shift, with -1
		// meaning none. With a resting margin of 50: moveViewUp(200) saves baseY 50 and sets the
		// margin to -200; moveViewUp(300) resets to 50, then sets -300; moveViewUp(-1) restores 50
		// and clears baseY. A -1 with no shift active changes nothing.
		if (adjust != -1 && prevAdjust != -1) {
			change = true;
			temp.topMargin = baseY;
		}
		if (baseY == -1) {
			baseY = temp.topMargin;
		}
		if (!change) {
			// With no shift active, only a real adjust counts as a change; with one active, only
			// -1 does.
			change = adjust == -1 ? prevAdjust != -1 : prevAdjust == -1;
		}
		if (change) {
			prevAdjust = adjust;
			if (adjust != -1) {
				// Edits the fetched layout params object in place; the margin is the negative of
				// the shift.
				temp.topMargin = -prevAdjust;
			} else {
				temp.topMargin = baseY;
				baseY = -1;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View arg0) {
		// Compared by identity, so the handlers fire only if a subclass assigns these fields and
		// sets this layer as the buttons' click listener.
		if (arg0 == backButon) {
			backButtonPressed();
		}
		if (arg0 == closeButton) {
			closeButtonPressed();
		}
	}

	/**
	 * Uses a shift of 0, which puts the container's top margin at 0 when the field is touched.
	 */
	public void showKeyBoard(int stt, EditText edittext) {
		Log.i("TAG", "showKeyBoard");
		registerEditText(edittext, 0);
	}

	/**
	 * Show key board.
	 * 
	 * @param stt
	 *            the stt
	 * @param edittext
	 *            the edittext
	 * @param number
	 *            the number
	 */
	public void showKeyBoard(final int stt, final EditText edittext,
			final int number) {
		Log.i("TAG", "showKeyBoard");
		registerEditText(edittext, number);
	}

	/**
	 * Variant that keeps the field's input type, through registerEditTextWithOut.
	 */
	public void showKeyBoardWithOutType(final int stt,
			final EditText edittext, final int number) {
		Log.i("TAG", "showKeyBoard");
		registerEditTextWithOut(edittext, number);
	}
}
