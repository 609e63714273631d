/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x: the states a
 * stand-in Session goes through (created, opening, opened, closed).
 */
package com.facebook;

public enum SessionState {
	CREATED(false, false),
	CREATED_TOKEN_LOADED(false, false),
	OPENING(false, false),
	/**
	 * The SDK also has OPENED_TOKEN_UPDATED, an open state after a token refresh; this stub has no
	 * such state.
	 */
	OPENED(true, false),
	CLOSED_LOGIN_FAILED(false, true),
	CLOSED(false, true);

	private final boolean opened;
	private final boolean closed;

	SessionState(boolean opened, boolean closed) {
		this.opened = opened;
		this.closed = closed;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isClosed() {
		return closed;
	}
}
