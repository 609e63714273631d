/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (Facebook sign-in), with
 * the members the project calls. No Facebook service is reached: opening a session plays the
 * login screen's part on the main looper. The session opens only for the user a test's own
 * call has given to StandInLogin.signIn, carrying that user's token and the permissions asked;
 * otherwise the login ends CLOSED_LOGIN_FAILED with a FacebookOperationCanceledException, as
 * when the user cancels. Callbacks hear each change of state, as in the real SDK.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Session";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			return setPermissions(Arrays.asList(permissions));
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = Collections.emptyList();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	/**
	 * The context is ignored in this stub; the SDK's constructor reads the application id and the
	 * token cache from it.
	 */
	public Session(Context currentContext) {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * A new session becomes the active one; with allowLoginUI it is opened for read at once,
	 * otherwise it stays CREATED (the stand-in keeps no token cache).
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		} else if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public final void openForRead(OpenRequest openRequest) {
		open(openRequest);
	}

	public final void openForPublish(OpenRequest openRequest) {
		// Opens exactly as openForRead in this stub; the SDK tells the login screen that the
		// permissions asked are publish ones.
		open(openRequest);
	}

	private void open(OpenRequest openRequest) {
		synchronized (this) {
			if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
				throw new UnsupportedOperationException(
						"Session: an attempt was made to open a session that has a pending request or is closed.");
			}
			if (openRequest != null && openRequest.callback != null) {
				addCallback(openRequest.callback);
			}
			state = SessionState.OPENING;
		}
		final List<String> asked = openRequest != null ? openRequest.permissions : new ArrayList<String>();
		// the login screen answers later, on the main thread, as the real one does
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				finishLogin(asked);
			}
		});
	}

	private void finishLogin(List<String> asked) {
		String token = StandInLogin.accessToken();
		synchronized (this) {
			if (state != SessionState.OPENING) {
				return; // closed meanwhile
			}
			if (token != null) {
				accessToken = token;
				permissions = Collections.unmodifiableList(new ArrayList<String>(asked));
				state = SessionState.OPENED;
			} else {
				state = SessionState.CLOSED_LOGIN_FAILED;
			}
		}
		Log.i(TAG, "login " + state + (token != null ? " for " + StandInLogin.userId() : ""));
		notifyCallbacks(state, token != null ? null : new FacebookOperationCanceledException("User canceled log in."));
	}

	private void notifyCallbacks(SessionState newState, Exception exception) {
		List<StatusCallback> copy;
		synchronized (callbacks) {
			copy = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : copy) {
			callback.call(this, newState, exception);
		}
	}

	/** No login activity is ever started by the stand-in, so no result belongs to a session. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		SessionState newState;
		synchronized (this) {
			accessToken = null;
			permissions = Collections.emptyList();
			if (state.isClosed()) {
				return;
			}
			state = state.isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED;
			newState = state;
		}
		notifyCallbacks(newState, null);
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	public final synchronized boolean isOpened() {
		return state.isOpened();
	}

	public final synchronized boolean isClosed() {
		return state.isClosed();
	}

	public final synchronized SessionState getState() {
		return state;
	}

	public final synchronized String getAccessToken() {
		return accessToken;
	}

	public final synchronized List<String> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", token:" + (accessToken == null ? "null" : "ACCESS_TOKEN_REMOVED")
				+ ", permissions:" + permissions + "}";
	}
}
