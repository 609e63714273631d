/*
 * Stand-in part of the Facebook Android SDK 3.x replacement (no such class in the real SDK).
 * It holds the one Facebook user that the login screen of the stand-in "accepts": nothing is
 * signed in until a test's own call gives a user id, name and access token
 * through signIn. Session reads it when a session is opened, and Request answers Graph calls
 * for it; without it every login ends cancelled.
 */
package com.facebook;

public final class StandInLogin {

	private static String userId;
	private static String name;
	private static String accessToken;

	private StandInLogin() {
	}

	/** The user that the next login accepts, with the token the session will carry. */
	public static synchronized void signIn(String id, String userName, String token) {
		userId = id;
		name = userName;
		accessToken = token;
	}

	/** No user any more: logins end cancelled and Graph calls fail. */
	public static synchronized void signOut() {
		userId = null;
		name = null;
		accessToken = null;
	}

	static synchronized String userId() {
		return userId;
	}

	static synchronized String name() {
		return name;
	}

	static synchronized String accessToken() {
		return accessToken;
	}
}
