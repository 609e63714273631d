/*
 * Holds one shared instance whose stored Context backs four getters that are read when device
 * parameters are built. Each getter wraps its read in a catch-all that logs through MoboLogger.
 * Until getInstance has been given a non-null Context, the null context throws inside the try, so
 * every getter returns an empty string.
 */
package vn.lanbevan.mobo.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Locale;

import com.google.android.gcm.ReferrerReceiver;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.sdk.R;

/**
 * App facts sent with the device parameters: install channel, app version, current language and
 * the SDK app code. Values that cannot be read come back as "".
 */
public class LanguageUtil {
	private static LanguageUtil instance = null;
	private Context context;

	private LanguageUtil() {
	}

	/**
	 * A null context keeps whatever Context was stored before, so later callers that have no
	 * Context reuse the last one given.
	 */
	public static LanguageUtil getInstance(Context context) {
		if (instance == null) {
			instance = new LanguageUtil();
		}
		if (context != null) {
			instance.context = context;
		}
		return instance;
	}

	/**
	 * The utm_source of the install referrer, as ReferrerReceiver saved it.
	 */
	public String getChannel() {
		try {
			// Mode 0 is Context.MODE_PRIVATE; a key that ReferrerReceiver never wrote returns the
			// empty default.
			return context.getSharedPreferences(ReferrerReceiver.INSTALL_PREFERENCE, 0)
					.getString(ReferrerReceiver.utm_source_key, "");
		} catch (Exception e) {
			MoboLogger.getInstance().error("LanguageUtil", "getChannel Error: " + e.getMessage());
			return "";
		}
	}

	public String getVersionName() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName can be absent from the manifest, so a null value is turned into an empty
			// string here too.
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			MoboLogger.getInstance().error("LanguageUtil", "getVersionName Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Language code of the resources' locale, e.g. "vi" or "en" after DialogManager.changeLanguage.
	 */
	public String getLanguage() {
		try {
			Locale locale = context.getResources().getConfiguration().locale;
			return locale == null ? "" : locale.getLanguage();
		} catch (Exception e) {
			MoboLogger.getInstance().error("LanguageUtil", "getLanguage Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 * The SDK app code (R.string.mobosdk_app).
	 */
	public String getAppName() {
		try {
			return context.getString(R.string.mobosdk_app);
		} catch (Exception e) {
			MoboLogger.getInstance().error("LanguageUtil", "getAppName Error: " + e.getMessage());
			return "";
		}
	}
}
