/*
 * Call setDomainName and setJson before openPaymentDialog, since every URL is built from the
 * stored hosts and channel values. Requests go through request, which parses the answer and posts
 * it to the main thread, where the ReplyListener callbacks run. A failure and a non-JSON answer
 * both arrive there as null. Receipts pass from verifyGoogleInapp to deliverVerify to
 * notifyResult, and unanswered ones wait in the recall stack of PaymentSDKProperties.
 */
package vn.lanbevan.paymentsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.me.billing.MeBillingActivity;
import com.me.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.sdk.event.utils.Utilities;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.OnSdkNotify;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The payment module: holds the payment hosts and the listener given by the host SDK, opens the
 * top-up dialog and sends the Google in-app receipts for verification. Results go back to the
 * listener as onSdkNotify(MODULE, code, message): CODE_CLOSED / CODE_LEVEL_UP when the dialog
 * closes, CODE_INAPP when it hands over to Google Play, CODE_ERROR when the pay-type list cannot
 * be had, CODE_NEED_PHONE when the server asks for the user's phone first, and the server's own
 * code for each transaction answered while the dialog stays open.
 */
public class Payment {
	public static final String MODULE = "PaymentSDK";
	public static final int CODE_CLOSED = 0;
	public static final int CODE_LEVEL_UP = 1;
	public static final int CODE_INAPP = 2;
	public static final int CODE_ERROR = 104;
	public static final int CODE_NEED_PHONE = 106;
	/** Transaction accepted by the payment service. */
	public static final int REQUEST_SUCCESS = 110;

	private static final String TAG = "PaymentSDK";
	private static Payment payment = null;

	/**
	 * Empty until setDomainName, which would make every URL start with the query.
	 */
	private String paymentDomain = "";
	private String mopayDomain = "";
	/**
	 * Replaced by both setDomainName and openPaymentDialog; the last call wins.
	 */
	private OnSdkNotify notify;
	private Logger logger = new Logger(TAG);
	/**
	 * Set only by openPaymentDialog, so startGoogleInapp and the result toasts need the dialog
	 * opened first.
	 */
	private Activity mActivity;
	private PaymentDialog dialog;
	/**
	 * Posts replies to the main looper, whatever thread HTTPUtils answers on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Payment() {
	}

	/**
	 * Lazy creation without synchronization, so it expects calls from one thread.
	 */
	public static Payment getInstance() {
		if (payment == null) {
			payment = new Payment();
		}
		return payment;
	}

	/**
	 * Sets the payment service and wallet (mopay) hosts and the listener of the results.
	 */
	public void setDomainName(String paymentService, String mopay, OnSdkNotify notify) {
		this.paymentDomain = paymentService;
		this.mopayDomain = mopay;
		this.notify = notify;
	}

	/**
	 * The channel info JSON of the signed-in user (access token, mobo id, secret key, dtime...).
	 */
	public void setJson(String info) {
		PaymentSDKProperties.getInstance().setJson(info);
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Opens the top-up dialog over activity; gameInfo (character and server of the game) goes with
	 * every request. A dialog already showing is kept.
	 */
	public void openPaymentDialog(Activity activity, String gameInfo, OnSdkNotify notify) {
		// Assigned before the showing check, so a second call while the dialog is open still moves
		// the results to the new listener.
		this.mActivity = activity;
		this.notify = notify;
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		Log.debug(TAG, "openPaymentDialog " + gameInfo);
		// A receipt left from an earlier run is sent before the new dialog is built.
		resendRecall(activity.getApplicationContext());
		dialog = new PaymentDialog(activity, this, gameInfo);
		dialog.show();
	}

	PaymentDialog getDialog() {
		return dialog;
	}

	Activity getActivity() {
		return mActivity;
	}

	void notifyResult(int code, String msg) {
		Log.debug(TAG, "notify " + code + " " + msg);
		if (notify != null) {
			notify.onSdkNotify(MODULE, code, msg);
		}
	}

	/**
	 * Starts the Google Play purchase of sku for the transaction the server opened.
	 */
	void startGoogleInapp(String sku, String transactionId, String publicKey) {
		Intent intent = new Intent(mActivity, MeBillingActivity.class);
		intent.putExtra("item_id", sku);
		intent.putExtra("transaction_id", transactionId);
		intent.putExtra("google_inapp_public_key", publicKey);
		mActivity.startActivity(intent);
	}

	/**
	 * Sends a Google Play receipt of transactionId to the payment service. A receipt that does not
	 * get an answer is kept in the recall stack and sent again when the dialog next opens.
	 */
	public void verifyGoogleInapp(String purchaseJson, String transactionId) {
		// Only the transaction id and the receipt are encoded here; the common parameters go in as
		// paymentUrl gives them.
		final String url = paymentUrl("verify_google") + "&transaction_id=" + Utilities.encodeParam(transactionId)
				+ "&receipt_data=" + Utilities.encodeParam(purchaseJson);
		// Taken now, since the reply may come after the activity changes. With no activity yet, an
		// unanswered receipt is not stored.
		final Context context = mActivity != null ? mActivity.getApplicationContext() : null;
		request(url, new ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				// A null reply also covers an answer that was not JSON, so such a receipt is
				// stored and resent too.
				if (reply == null) {
					if (context != null) {
						PaymentSDKProperties.getInstance().pushRecall(context, url, transactionId);
					}
					return;
				}
				deliverVerify(reply);
			}
		});
	}

	private void deliverVerify(JSONObject reply) {
		// A missing code reads as 0, which never matches REQUEST_SUCCESS.
		int code = reply.optInt("code");
		String msg = reply.optString("message");
		if (mActivity != null) {
			Log.makeToastLong(mActivity, msg);
		}
		JSONObject data = reply.optJSONObject("data");
		// Code 110 with level_up equal to 1 in data gives CODE_LEVEL_UP. Code 110 without it, or
		// any other code, goes to the branch below.
		if (code == REQUEST_SUCCESS && data != null && data.optInt("level_up") == 1) {
			notifyResult(CODE_LEVEL_UP, msg);
		} else {
			// after the dialog has closed, the host hears what the dialog's own close tells
			notifyResult(dialog != null && dialog.isShowing() ? code : CODE_CLOSED, msg);
		}
	}

	/**
	 * Sends the newest receipt left from an earlier verification; it leaves the stack once the
	 * service has answered it.
	 */
	private void resendRecall(final Context context) {
		final PaymentSDKProperties prop = PaymentSDKProperties.getInstance();
		// recallURL is read only after loadRecall reports a stored receipt.
		if (!prop.loadRecall(context)) {
			return;
		}
		request(prop.recallURL, new ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				// Without an answer, the receipt stays for the next opening.
				if (reply != null) {
					prop.delRecall(context);
					deliverVerify(reply);
				}
			}
		});
	}

	/**
	 * The payment service URL of func with the user's common parameters.
	 */
	String paymentUrl(String func) {
		// For example, paymentUrl("verify_google") gives the payment host, then
		// ?control=payment&func=verify_google&access_token=… and the other user parameters.
		return withParams(paymentDomain, "payment", func);
	}

	String mopayUrl(String func) {
		return withParams(mopayDomain, "wallet", func);
	}

	private String withParams(String domain, String control, String func) {
		PaymentSDKProperties prop = PaymentSDKProperties.getInstance();
		// Only the package name and the SDK version are encoded; the other values are appended as
		// they are.
		return domain + "?control=" + control + "&func=" + func
				+ "&access_token=" + prop.getAccessToken()
				+ "&mobo_id=" + prop.getMoboID()
				+ "&channel=" + prop.getChannel()
				+ "&lang=" + prop.getLang()
				+ "&app=" + prop.getApp()
				+ "&platform=" + prop.getPlatform()
				+ "&version=" + prop.getVersion()
				+ "&device_id=" + prop.getDeviceID()
				+ "&package_name=" + Utilities.encodeParam(prop.getPackageName())
				+ "&sdk_version=" + Utilities.encodeParam(prop.getSDKVersion());
	}

	interface ReplyListener {
		/** The parsed reply on the main thread, or null when the service could not be reached. */
		void onReply(JSONObject reply);
	}

	void request(String url, final ReplyListener listener) {
		Log.debug(TAG, "request " + url);
		// Always a GET, so every parameter, the receipt included, travels in the query string.
		HTTPUtils.sendHttpRequest(url, "GET", new ResultListener<String>() {
			@Override
			public void onSuccess(String result) {
				JSONObject reply = null;
				try {
					reply = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Posted even when parsing failed, so a parse error reaches the listener as null
				// rather than never.
				post(listener, reply);
			}

			@Override
			public void onFail(String error) {
				Log.debug(TAG, "request failed " + error);
				post(listener, null);
			}
		});
	}

	private void post(final ReplyListener listener, final JSONObject reply) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReply(reply);
			}
		});
	}
}
