/*
 * Passes the value straight to SecurityUtils.getMD5 and returns its result unchanged.
 */
package vn.lanbevan.mobo.util;

import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * One-way hash of device values: lower-case hex MD5.
 */
public class HashUtils {
	public static String hash(String value) {
		return SecurityUtils.getMD5(value);
	}
}
