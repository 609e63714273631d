/*
 * Receives push messages through the GCM base service and turns each one into a status-bar
 * notification. onMessage reads the "message", "type" and "data" extras and parses data as a JSON
 * array. It passes them to displayNotification, which picks the tap target by type (this app,
 * another app, its store page or a web page), may add a downloaded big picture, and posts the
 * notification. onRegistered forwards the device token to the static onRegisterCompleted callback,
 * which has to be set before registration finishes if the token is to be received.
 */
package vn.lanbevan.mobo.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONArray;
import org.json.JSONException;

import vn.lanbevan.mobo.common.MoboLogger;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	/**
	 * A static hook shared by every instance. While it is null, the registration token is only
	 * logged; once set, its onOK gets the token on every onRegistered call.
	 */
	public static IPushNotificationCallback onRegisterCompleted = null;

	/**
	 * Displaying notification on Android's notification bar to notify user
	 * about the new message.
	 * 
	 * @param context
	 *            : Context of your application.
	 * @param message
	 *            : This will be shown as ticker and content text of the
	 *            notification.
	 * @param type
	 *            : Fixed(1: open your app), App promotion (2: open the app,
	 *            the store or web on your browser), Web promotion (3: web
	 *            link via your browser)
	 * @param data
	 *            : Type 1: optional image URL at index 1. Type 2: package
	 *            name at index 1, link at index 2 (a non-http link opens
	 *            the store page of the package) and optional image URL at
	 *            index 3. Type 3: web URL at index 1 and optional image URL
	 *            at index 2. The image is shown as a big picture in the
	 *            notification.
	 */
	private void displayNotification(Context context, String message,
			String type, JSONArray data) {
		try {
			String displayTitle = "";
			String packageName = "";
			String urlLink = null;
			String imageUrl = null;

			// Stays -1 if the package lookup below fails, and is then passed as-is to
			// setSmallIcon.
			int smallIcon = -1;

			try {
				// packageName starts as this app's own package so type 1 can launch it; type 2
				// overwrites it with the target package.
				packageName = context.getPackageName();
				ApplicationInfo aInfo = context.getPackageManager()
						.getApplicationInfo(packageName, 0);

				smallIcon = aInfo.icon;
				displayTitle = context.getPackageManager()
						.getApplicationLabel(aInfo).toString();

			} catch (PackageManager.NameNotFoundException e) {
				MoboLogger.getInstance().error(TAG,
						"displayNotification Error: " + e.getMessage());
			}

			Intent notificationIntent = null;

			// Index 0 of data is never read here; each type reads its fields from index 1 up. Any
			// other type leaves notificationIntent null, so the setFlags call below throws and the
			// outer catch only logs it.
			if ("1".equals(type)) {
				if (data.length() >= 2) {
					imageUrl = data.getString(1);
				}
				notificationIntent = context.getPackageManager()
						.getLaunchIntentForPackage(packageName);

			} else if ("2".equals(type)) {
				// getString throws JSONException when an index is absent, and the outer catch logs
				// it, so type 2 needs at least three entries in data.
				packageName = data.getString(1);
				urlLink = data.getString(2);

				boolean isExistApp = isExistApp(context, packageName);
				if (isExistApp == true) {
					notificationIntent = context.getPackageManager()
							.getLaunchIntentForPackage(packageName);
				} else {
					if (urlLink.startsWith("https://")
							|| urlLink.startsWith("http://")) {
						notificationIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(urlLink));
						// Targets the stock browser activity first. If nothing resolves for that
						// component, the component is cleared so the system chooses any handler
						// for the URL.
						notificationIntent.setComponent(new ComponentName(
								"com.android.browser",
								"com.android.browser.BrowserActivity"));
						if (context.getPackageManager().resolveActivity(
								notificationIntent, 0) == null) {
							notificationIntent.setComponent(null);
						}
					} else {
						notificationIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + packageName));
					}
				}
				if (data.length() >= 4) {
					imageUrl = data.getString(3);
				}

			} else if ("3".equals(type)) {
				urlLink = data.getString(1);
				if (data.length() >= 3) {
					imageUrl = data.getString(2);
				}
				notificationIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(urlLink));
				notificationIntent.setComponent(new ComponentName(
						"com.android.browser",
						"com.android.browser.BrowserActivity"));
				if (context.getPackageManager().resolveActivity(
						notificationIntent, 0) == null) {
					notificationIntent.setComponent(null);
				}
			}
			NotificationCompat.Builder notification = new NotificationCompat.Builder(
					context);
			notification.setWhen(System.currentTimeMillis());
			notification.setTicker(message);
			notification.setContentTitle(displayTitle);
			notification.setContentText(message);
			// SINGLE_TOP and CLEAR_TOP make a tap reuse an activity already in the task rather
			// than stacking a new copy on top.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent
							.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
			notification.setContentIntent(contentIntent);
			notification.setAutoCancel(true);

			notification.setSmallIcon(smallIcon);

			if (imageUrl != null) {
				try {
					// The download runs before notify is called. A null bitmap or a thrown error
					// leaves the notification as plain text and still posts it.
					Bitmap bitmap = ImageDownloader.downloadBitmap(imageUrl);
					if (bitmap != null) {
						notification.setStyle(new NotificationCompat.BigPictureStyle()
								.bigPicture(bitmap));
					}

				} catch (Exception e) {
					MoboLogger.getInstance().error(TAG,
							"displayNotification Error: " + e.getMessage());
				}
			}

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 means each new push replaces the notification shown before it rather
			// than adding another.
			mNotificationManager.notify(0, notification.getNotification());
		} catch (Exception e) {
			MoboLogger.getInstance().error(TAG,
					"displayNotification Error: " + e.getMessage());
		}

	}

	/**
	 * Returns true when the package manager knows the package. NameNotFoundException is the only
	 * sign that it is absent, and it is turned into false.
	 */
	public boolean isExistApp(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean isExistApp = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			isExistApp = true;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return isExistApp;
	}

	@Override
	protected void onError(Context context, String error) {
		MoboLogger.getInstance().debug(TAG, error);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// message and type may be null. Only a missing data extra stops the notification;
		// malformed JSON is printed and dropped.
		String message = intent.getStringExtra("message");
		String type = intent.getStringExtra("type");

		try {
			String jsonString = intent.getStringExtra("data");
			if (jsonString != null) {
				JSONArray data = new JSONArray(jsonString);
				this.displayNotification(context, message, type, data);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onRegistered(Context context, String deviceToken) {
		MoboLogger.getInstance().debug(TAG, "onRegistered " + deviceToken);

		if (onRegisterCompleted != null) {
			onRegisterCompleted.onOK(deviceToken);
		}
	}

	@Override
	protected void onUnregistered(Context context, String deviceToken) {
		MoboLogger.getInstance().debug(TAG, deviceToken);
	}

}
