/*
 * Stand-in for com.facebook.internal.Utility of the Facebook Android SDK 3.x (the one helper
 * the project calls).
 */
package com.facebook.internal;

public final class Utility {

	private Utility() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
