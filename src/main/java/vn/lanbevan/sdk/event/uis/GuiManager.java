/*
 * Singleton that shows the SDK's pages inside one shared MeDialog and builds the standalone
 * popups. The dialog is made from MTSDK's current activity; getInstance rebuilds it whenever that
 * activity changes, while the current layer is kept. gotoLayer puts a layer into the dialog and
 * shows it, hideDialog hides it, and showCurrentDialog puts the last layer back. The action, OK
 * and waiting popups are each a fresh full-screen translucent Dialog built from a layout.
 */
package vn.lanbevan.sdk.event.uis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.view.LayerEvent;

/**
 * The Class GUIManager.
 */
public class GuiManager {

	/** The Constant TAG. */
	private static final String TAG = GuiManager.class.getSimpleName();

	/** The m medialog. */
	private MeDialog mUnitDialog;

	/** The m current layer. */
	private LayerBase mCurrentLayer;

	/** The m manager. */
	private static GuiManager mManager;

	/**
	 * Set by showWaitingDialog; hideWatingDialog expects showWaitingDialog to have been called
	 * first.
	 */
	private Dialog waitingDialog;

	/** The activity the shared dialog was built from. */
	private Activity mDialogActivity;

	/**
	 * Holds the most recent action dialog; each Show...DiaLog call replaces the reference without
	 * dismissing the previous dialog.
	 */
	public static Dialog dialog;

	/**
	 * Returns true only when the active network exists, is connected and is available; the Wi-Fi
	 * check and the second lookup read the same active network, so any connected type counts.
	 */
	public static boolean checkConn(Context ct) {
		boolean is = false;
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		// check WIFI
		ConnectivityManager cm = (ConnectivityManager) ct
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (ni.isConnected() && ni.isAvailable()
					&& ni.getType() == ConnectivityManager.TYPE_WIFI) {
				haveConnectedWifi = true;
			}
		}

		if (!haveConnectedWifi) {

			// check any other active network
			NetworkInfo mobile = ((ConnectivityManager) ct
					.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (mobile != null) {
				if (mobile.isConnected() && mobile.isAvailable()) {
					haveConnectedMobile = true;
				}
			}
		}

		boolean enabled = true;
		if (!haveConnectedWifi && !haveConnectedMobile) {
			enabled = false;
		}
		if (enabled == true) {
			is = true;
		}

		return is;
	}

	/**
	 * Instantiates a new gui manager.
	 */
	private GuiManager() {
		// Expects MTSDK to already hold an activity, since the shared dialog is built on it.
		mDialogActivity = MTSDK.getInstance().getActivity();
		mUnitDialog = new MeDialog(mDialogActivity);
	}

	/**
	 * Gets the single instance of GUIManager.
	 * 
	 * @return single instance of GUIManager
	 */
	public static GuiManager getInstance() {
		if (mManager == null) {
			mManager = new GuiManager();
		} else {
			// A Dialog belongs to the activity window it was made from, so a new activity gets a
			// new MeDialog; the previous one is not dismissed here.
			Activity current = MTSDK.getInstance().getActivity();
			if (current != null && current != mManager.mDialogActivity) {
				mManager.mDialogActivity = current;
				mManager.mUnitDialog = new MeDialog(current);
			}
		}
		return mManager;
	}

	/**
	 * Show info mobile dialog
	 * */
	public Dialog ShowActionDiaLog(String title, String message,
			String button1Txt, String button2Txt, View.OnClickListener button1Clk,
			View.OnClickListener button2Clk) {
		// Button clicks go straight to the given listeners and nothing here closes the dialog for
		// them, so the caller dismisses it through the returned reference or the static field.
		Activity layout = MTSDK.getInstance().getActivity();
		dialog = new Dialog(layout,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		dialog.setContentView(R.layout.sdk_mobo_dialog_action);

		dialog.setCancelable(true);
		TextView txtTitle = (TextView) dialog
				.findViewById(R.id.tvMoboDialogTitle);
		TextView txtMessage = (TextView) dialog
				.findViewById(R.id.tvDialogMessage);
		TextView button1 = (TextView) dialog.findViewById(R.id.btnMoboDialog1);
		TextView button2 = (TextView) dialog.findViewById(R.id.btnMoboDialog2);

		txtTitle.setText(title);
		txtMessage.setText(message);
		button1.setText(button1Txt);
		button2.setText(button2Txt);
		button1.setOnClickListener(button1Clk);
		button2.setOnClickListener(button2Clk);

		dialog.show();
		return dialog;
	}

	/**
	 * Same as ShowActionDiaLog, with a single button and its own layout.
	 */
	public Dialog ShowForceActionDiaLog(String title, String message,
			String button1Txt, View.OnClickListener button1Clk) {
		Activity layout = MTSDK.getInstance().getActivity();
		dialog = new Dialog(layout,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		dialog.setContentView(R.layout.sdk_mobo_dialog_action_force_update);

		dialog.setCancelable(true);
		TextView txtTitle = (TextView) dialog
				.findViewById(R.id.tvMoboDialogTitleForeUpdate);
		TextView txtMessage = (TextView) dialog
				.findViewById(R.id.tvDialogMessageForceUpdate);

		TextView button1 = (TextView) dialog
				.findViewById(R.id.btnMoboDialog1ForceUpdate);

		txtTitle.setText(title);
		txtMessage.setText(message);
		button1.setText(button1Txt);
		button1.setOnClickListener(button1Clk);
		dialog.show();
		return dialog;
	}

	/**
	 * Destroy dialog.
	 */
	public void destroyDialog() {
		// Dismisses on the caller's thread, unlike hideDialog, which posts to the UI thread.
		if (mUnitDialog != null)
			mUnitDialog.dismiss();
	}

	/**
	 * Gets the current layer.
	 * 
	 * @return the current layer
	 */
	public LayerBase getCurrentLayer() {
		return mCurrentLayer;
	}

	/**
	 * Gets the meddialog.
	 * 
	 * @return the meddialog
	 */
	public MeDialog getMedialog() {
		return mUnitDialog;
	}

	/**
	 * Goto layer.
	 * 
	 * @param layer
	 *            the layer
	 */
	public void gotoLayer(LayerBase layer) {
		// MeDialog.goToLayer clears its content frame before adding, so only one layer is shown at
		// a time.
		this.mCurrentLayer = layer;
		mUnitDialog.goToLayer(mCurrentLayer);
		mUnitDialog.show();
	}

	/**
	 * Hide dialog.
	 */
	public void hideDialog() {
		if (mUnitDialog != null) {
			// Posted to the UI thread so it can be called from a worker; hide keeps the dialog, so
			// showCurrentDialog can bring it back.
			MTSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mUnitDialog.hide();
				}
			});
		}
	}

	public void hideWatingDialog() {
		waitingDialog.dismiss();
	}

	/**
	 * Resize layer.
	 * 
	 * @param left
	 *            the left
	 * @param top
	 *            the top
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public void resizeLayer(float left, float top, float width, float height) {
		// The values are pixels, truncated to int and used as the container's width, height, top
		// margin and left margin.
		mUnitDialog.resizeWithRatio(left, top, width, height);
	}

	/**
	 * Sets the current layer.
	 * 
	 * @param _layer
	 *            the new current layer
	 */
	public void setCurrentLayer(LayerBase _layer) {
		this.mCurrentLayer = _layer;
	}

	/**
	 * Show current dialog.
	 */
	public void showCurrentDialog() {
		if (mCurrentLayer != null)
			gotoLayer(mCurrentLayer);
	}

	/**
	 * Show dialog: the event page, built from the JSON MTSDK was given at init.
	 */
	public void showDialog() {
		// A new LayerEvent is built on every call from the data MTSDK holds.
		gotoLayer(new LayerEvent(MTSDK.getInstance().getActivity(), MTSDK.moboSDKData, null));
	}

	/**
	 * Can be called off the UI thread: the strings are looked up and the OK dialog built inside
	 * runOnUiThread.
	 */
	public void showGetHttpFail() {
		MTSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Resources res = MTSDK.getInstance().getActivity()
						.getResources();
				String m = res.getString(R.string.error_dialog_network_fail);
				String t = res.getString(R.string.common_title_report);
				String b = res.getString(R.string.common_title_ok);
				showOKDialog(m, t, b);
			}
		});
	}

	/**
	 * Builds and shows views, so it is called on the UI thread, as showGetHttpFail does; the
	 * button is the view with id well_come_text_header, and clicking it only cancels the dialog.
	 */
	public void showOKDialog(final String msg, final String title,
			final String button) {
		Activity layout = MTSDK.getInstance().getActivity();
		final Dialog dialogOK = new Dialog(layout,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		dialogOK.setContentView(R.layout.sdk_mobo_dialog_ok);

		dialogOK.setCancelable(true);
		TextView txtTitle = (TextView) dialogOK
				.findViewById(R.id.tvMoboDialogTitle);
		TextView txtMessage = (TextView) dialogOK
				.findViewById(R.id.tvDialogMessage);
		TextView button1 = (TextView) dialogOK
				.findViewById(R.id.well_come_text_header);

		txtTitle.setText(title);
		txtMessage.setText(msg);
		button1.setText(button);

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogOK.cancel();
			}
		});

		dialogOK.show();
	}

	/**
	 * Show waiting dialog.
	 */
	public void showWaitingDialog() {
		// Each call replaces waitingDialog without dismissing an earlier one, so hideWatingDialog
		// only closes the latest.
		Activity layout = MTSDK.getInstance().getActivity();
		waitingDialog = new Dialog(layout,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		waitingDialog.setContentView(R.layout.sdk_mobo_dialog_waiting);
		waitingDialog.setCancelable(true);
		waitingDialog.show();
	}
}
