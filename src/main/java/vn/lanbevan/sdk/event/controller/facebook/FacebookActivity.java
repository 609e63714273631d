/*
 * Posts a feed story to Facebook from JSON passed in the launching intent's "json" extra, then
 * closes itself. onCreate parses the extra and starts login with a callback that opens the feed
 * dialog. A session that is already open gets the dialog at once; otherwise the session status
 * callback shows it once the state turns opened. The dialog's outcome is reported in an alert, and
 * the activity finishes after the dialog completes. UiLifecycleHelper is created in onCreate and
 * each lifecycle override forwards to it.
 */
package vn.lanbevan.sdk.event.controller.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;

public class FacebookActivity extends Activity {

	/**
	 * Permission asked for whenever a session is opened for publishing here; the public login()
	 * opens for read without it.
	 */
	private static final String PERMISSION_PUBLISH = "publish_actions";

	/**
	 * Created in onCreate; the lifecycle overrides and onActivityResult dereference it, so they
	 * rely on onCreate having run first.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Post fields from the "json" extra; stays null when the extra is missing or fails to parse,
	 * and then publishFeedDialog does nothing.
	 */
	private JSONObject data;

	private enum FacebookStatus {
		LOGIN, LOGOUT;
	}

	/**
	 * Used by openActiveSession and the public login(); its onComplete and status fields are never
	 * set in this class.
	 */
	SessionStatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * On any state change it opens the feed dialog once the session is opened; closed and other
	 * states do nothing.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		public IRequestCallback onComplete;
		public Object status;

		@Override
		public void call(final Session session, final SessionState state,
				final Exception exception) {

			if (state.isOpened()) {
				publishFeedDialog();
			} else if (state.isClosed()) {

			}

		}
	}

	private final SessionStatusCallback onSessionStatusCallback = new SessionStatusCallback();

	/**
	 * Stores the callback, detaches it from any active session so it is not attached twice, then
	 * picks a path: no session builds a new one, an opened session reports success at once, a
	 * session neither opened nor closed is opened for publish, and a closed one goes through
	 * Session.openActiveSession with UI allowed.
	 */
	private void login(final IRequestCallback onComplete) {
		onSessionStatusCallback.onComplete = onComplete;
		onSessionStatusCallback.status = FacebookStatus.LOGIN;
		final Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(onSessionStatusCallback);
		}

		if (session == null) {
			openActiveSession(this, onSessionStatusCallback);
		} else {
			if (session.isOpened()) {
				Log.w(getClass().getSimpleName(),
						"login: session already opened");
				// Only this branch calls onComplete; on the opening paths the feed dialog comes
				// from the session callback instead.
				if (onComplete != null) {
					onComplete.onSuccess(null);
				}
				return;
			}
			if (!session.isOpened() && !session.isClosed()) {
				final Session.OpenRequest openRequest = new Session.OpenRequest(
						this).setCallback(onSessionStatusCallback).setPermissions(PERMISSION_PUBLISH);
				session.openForPublish(openRequest);
			} else {
				Session.openActiveSession(this, true, onSessionStatusCallback);
			}
		}
	}

	/**
	 * Builds a fresh session, makes it the active one and opens it for publishing; an exception
	 * here is only printed, so no dialog or callback follows.
	 */
	private void openActiveSession(final Activity acticity,
			final SessionStatusCallback callback) {
		try {
			// build a new session
			Session session = new Session.Builder(acticity).build();
			if (!SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
			}
			Session.setActiveSession(session);
			Session.OpenRequest openRequest = new Session.OpenRequest(acticity)
					.setCallback(statusCallback).setPermissions(PERMISSION_PUBLISH);
			session.openForPublish(openRequest);
		} catch (final Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Copies six strings from data into the feed parameters, using a single space for a missing
	 * key; "image" becomes "picture", "url" becomes "link", the rest keep their names. Example:
	 * {"url":"u"} gives link "u" and five single-space values.
	 */
	private void publishFeedDialog() {
		if (data != null) {

			String name = " ", message = " ", caption = " ", description = " ", link = " ", picture = " ";

			try {
				picture = data.has("image") ? data.getString("image")
						: picture;
				link = data.has("url") ? data.getString("url") : link;
				message = data.has("message") ? data.getString("message")
						: message;
				name = data.has("name") ? data.getString("name") : name;
				description = data.has("description") ? data
						.getString("description") : description;
				caption = data.has("caption") ? data.getString("caption")
						: caption;

				Bundle params = new Bundle();

				params.putString("name", name);
				params.putString("message", message);
				params.putString("caption", caption);
				params.putString("description", description);
				params.putString("link", link);
				params.putString("picture", picture);

				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
						Session.getActiveSession(), params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values,
									FacebookException error) {

								// Only a result carrying post_id counts as success; a result
								// without one, a cancellation (which also shows a toast) and any
								// other error all show the failure text.
								if (error == null) {
									// A post id means the story was posted
									final String postId = values
											.getString("post_id");
									if (postId != null) {
										showInfoDialog(getString(R.string.common_dialog_success));

									} else {
										showInfoDialog(getString(R.string.common_dialog_fail));

									}
								} else if (error instanceof FacebookOperationCanceledException) {
									Toast.makeText(getApplicationContext(),
											"Publish cancelled",
											Toast.LENGTH_SHORT).show();

									showInfoDialog(getString(R.string.common_dialog_fail));
								} else {
									// Generic, ex: network error
									showInfoDialog(getString(R.string.common_dialog_fail));

								}

								// Runs for every dialog outcome, so the activity closes once the
								// post attempt ends.
								finish();

							}

						}).build();
				feedDialog.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The alert is built on the MTSDK activity rather than this one, which finish() closes right
	 * after the feed dialog result.
	 */
	private void showInfoDialog(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				MTSDK.getInstance().getActivity());
		alertDialogBuilder
				.setTitle(
						getString(R.string.error_dialog_title));
		alertDialogBuilder.setMessage(message).setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Dereferences the active session at once, so one must already exist; a session neither opened
	 * nor closed is opened for read, any other goes through openActiveSession.
	 */
	public void login() {
		final Session session = Session.getActiveSession();

		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		} else {
			openActiveSession(this, statusCallback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The helper's dialog callback finishes the activity on both error and completion.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Log.e("Activity",
								String.format("Error: %s", error.toString()));
						FacebookActivity.this.finish();
					}

					@Override
					public void onComplete(
							FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i("Activity", "Success!");
						FacebookActivity.this.finish();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String json = this.getIntent().getStringExtra("json");

		try {
			data = json != null ? new JSONObject(json) : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The helper gets no status callback of its own; session changes arrive through the
		// callbacks given to the open requests.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		// login reports success only for an already opened session, and then the feed dialog
		// opens; failure does nothing.
		login(new IRequestCallback() {

			@Override
			public void onFail(Object t) {

			}

			@Override
			public void onSuccess(Object t) {
				 publishFeedDialog();
			}
		});
	}

	/**
	 * Each remaining override calls super first, then the matching UiLifecycleHelper method.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
}
