/*
 * Persists one partner code as the "key_partner" entry of a properties file in the app's private
 * files directory. savePartnerCode writes the file and readPartnerCode reads it back, and both
 * swallow I/O errors after printing them.
 */
package asia.mobibaba.sdk.receiver;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class StringHelper {
	/**
	 * Builds the file's base name, so "com.Example.app" becomes "comexampleapp".
	 */
	private static String getSanitizedPackageName(Context context) {
		return context.getApplicationContext().getPackageName()
				.replace(".", "").trim().toLowerCase();
	}

	/**
	 * Returns null when the file is absent, has no "key_partner" entry, or cannot be read.
	 */
	public static String readPartnerCode(Context context) {
		String partnerCode = null;
		Properties properties = new Properties();
		String fileName = context.getFilesDir() + "/"
				+ getSanitizedPackageName(context) + ".properties";
		try {
			File file = new File(fileName);
			if (file.exists()) {
				properties.load(new FileInputStream(fileName));
				partnerCode = properties.getProperty("key_partner");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return partnerCode;
	}

	public static void savePartnerCode(Context context, String partner) {
		// A null referrer leaves any stored code untouched.
		if (partner == null) {
			return;
		}
		Properties properties = new Properties();
		String fileName = context.getFilesDir() + "/"
				+ getSanitizedPackageName(context) + ".properties";
		try {
			// Opening the stream truncates the file, so each save replaces the whole file with the
			// single new entry.
			FileOutputStream fileOutputStream = new FileOutputStream(fileName);
			properties.setProperty("key_partner", partner);
			properties.store(fileOutputStream, null);
			fileOutputStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
