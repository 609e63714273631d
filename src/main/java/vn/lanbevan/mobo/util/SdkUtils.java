/*
 * Gathers static flags that several SDK screens read and write, plus helpers that need no
 * instance. The waiting dialog and the font are cached in static fields. Show and hide both reach
 * the dialog only from runnables queued on the MoboSDK activity's UI thread, so they never race
 * each other. Both silently do nothing while MoboSDK has no activity.
 */
package vn.lanbevan.mobo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.lib.HTTPUtils;

/**
 * Shared state flags and small helpers of the SDK: connectivity, the global waiting dialog,
 * input checks, the tap debounce and the SDK font.
 */
public class SdkUtils {
	/** Font asset applied to every SDK screen. */
	public static String fontPath = "fonts/DejaVuSans.ttf";

	/** Set while a payment dialog is open, so only one is opened at a time. */
	public static boolean paymentInProgress = false;
	/** Set once the update link was opened from an update dialog. */
	public static boolean openLinkFlag = false;
	/** Game info waiting for the time offset before it is sent. */
	public static boolean pendingGameInfo = false;
	/** Channel update waiting for a token and the time offset. */
	public static boolean pendingChannelUpdate = false;
	/** Server option "remind": offer the account upgrade after login. */
	public static boolean remindFlag = false;
	/** Set when the current login came through Facebook. */
	public static boolean facebookLogin = false;
	/** When true, showLayer does nothing. */
	public static boolean useCache = false;
	public static boolean deviceAuthPending = false;
	public static boolean changeAccountCancelled = false;
	/** Install referrer that came with the channel. */
	public static String referrer = "";

	/**
	 * Width of the debounce window used by isRapidClick, in milliseconds of
	 * SystemClock.elapsedRealtime.
	 */
	private static final long RAPID_CLICK_MS = 500;
	/**
	 * 0 means no tap has been accepted yet; elapsedRealtime counts from boot and does not follow
	 * wall-clock changes.
	 */
	private static long lastClickTime = 0;
	private static String sdkVersion = "1.0.0";
	/**
	 * At most one waiting dialog is tracked; hideWatingDialog clears it, so the next show builds a
	 * new one.
	 */
	private static Dialog waitingDialog = null;
	/**
	 * Loaded from fontPath on the first applyFontToTree call and reused after that; a failed load
	 * leaves it null, so the next call tries again.
	 */
	private static Typeface typeface = null;

	public static boolean checkConn(Context context) {
		try {
			// Any exception, such as one from a null context, is logged and read as offline.
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			MoboLogger.getInstance().error("SdkUtils", "checkConn Error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Shows the global waiting dialog over the SDK activity; a dialog already showing is kept.
	 */
	public static void showWaitingDialog() {
		final Activity activity = MoboSDK.getInstance().getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The check happens inside the queued runnable, because two quick calls may both
				// be queued before either one runs.
				if (waitingDialog != null && waitingDialog.isShowing()) {
					return;
				}
				waitingDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				waitingDialog.setContentView(R.layout.sdk_mobo_dialog_waiting);
				// Back cannot close it; only hideWatingDialog removes it.
				waitingDialog.setCancelable(false);
				waitingDialog.show();
			}
		});
	}

	public static void hideWatingDialog() {
		Activity activity = MoboSDK.getInstance().getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (waitingDialog != null) {
					try {
						waitingDialog.dismiss();
					} catch (Exception e) {
						MoboLogger.getInstance().error("SdkUtils", "hideWatingDialog Error: " + e.getMessage());
					}
					// Cleared even when dismiss threw, so a later show is not blocked by a stale
					// reference.
					waitingDialog = null;
				}
			}
		});
	}

	public static String getSdkVersion() {
		return sdkVersion;
	}

	public static void setSdkVersion(String version) {
		sdkVersion = version;
	}

	/**
	 * True for a non-null, non-empty string other than "0", which PreferenceStore gives for an
	 * absent key (a graph URL of "0" means the config is still to be fetched).
	 */
	public static boolean isValidString(String value) {
		// "abc" passes; null, "" and "0" fail.
		return value != null && value.length() > 0 && !"0".equals(value);
	}

	/**
	 * A password has 6 to 32 characters and no spaces.
	 */
	public static boolean isValidPassword(String password) {
		// "abcdef" passes; "abc12" (5 characters) and "abc 123" fail, as does any 33-character
		// string.
		return password != null && password.length() >= 6 && password.length() <= 32
				&& !password.matches(".*\\s.*");
	}

	/**
	 * Device clock in epoch seconds.
	 */
	public static long getDeviceTime(Context context) {
		// Integer division drops the milliseconds: 12999 ms gives 12.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Log host for HTTPUtils.sendLog.
	 */
	public static void setLogSdkUrl(String url) {
		HTTPUtils.setLogUrl(url);
	}

	public static void resetPaymentState() {
		paymentInProgress = false;
	}

	/**
	 * True when a signed-in user is on a device the server marked as multi-account, so the
	 * account chooser opens after login.
	 */
	public static boolean isFirstAccount(String accessToken) {
		return isValidString(accessToken) && ModelMoboUserInfo.getInstance().isMulti();
	}

	/**
	 * True when the previous accepted tap was less than half a second ago; such taps are
	 * dropped and do not restart the interval.
	 */
	public static boolean isRapidClick() {
		long now = SystemClock.elapsedRealtime();
		// With taps at 1000, 1300 and 1500 ms, the first is accepted, 1300 is dropped because 300
		// < 500, and 1500 is accepted because 500 is not less than the window.
		if (lastClickTime != 0 && now - lastClickTime < RAPID_CLICK_MS) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	/**
	 * Sets the SDK font on every TextView (buttons and edit fields included) under the view.
	 */
	public static void applyFontToTree(View view) {
		if (view == null) {
			return;
		}
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(view.getContext().getAssets(), fontPath);
			} catch (Exception e) {
				MoboLogger.getInstance().error("SdkUtils", "applyFontToTree Error: " + e.getMessage());
				return;
			}
		}
		// TextViews get the font directly; groups are walked depth-first, and any other view is
		// left as it is.
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyFontToTree(group.getChildAt(i));
			}
		}
	}
}
