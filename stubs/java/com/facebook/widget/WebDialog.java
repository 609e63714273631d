/*
 * Stand-in for com.facebook.widget.WebDialog of the Facebook Android SDK 3.x (feed and
 * app-request dialogs served by Facebook's web site). The stand-in has no Facebook site to
 * show: a shown dialog closes at once and reports what a user's cancel reports, no values and
 * a FacebookOperationCanceledException, on the main thread.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	private static final String TAG = "WebDialog";

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final String action;
	private final OnCompleteListener onCompleteListener;

	WebDialog(Context context, String action, OnCompleteListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.action = action;
		this.onCompleteListener = listener;
	}

	@Override
	public void show() {
		super.show();
		Log.i(TAG, action + " dialog: no Facebook site in the stand-in, cancelled");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (onCompleteListener != null) {
					onCompleteListener.onComplete(null, new FacebookOperationCanceledException("User canceled the " + action + " dialog"));
				}
			}
		});
	}

	public static class BuilderBase<T extends BuilderBase<?>> {
		private final Context context;
		private final String action;
		final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * The session is neither kept nor checked here; the SDK's builder throws a
		 * FacebookException when the session is not open.
		 */
		BuilderBase(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters != null ? parameters : new Bundle();
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		/**
		 * Parameters, including title, message and to, never reach the dialog in this stub; the
		 * SDK builds the dialog's web address from them.
		 */
		public WebDialog build() {
			return new WebDialog(context, action, listener);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session) {
			super(context, session, "apprequests", null);
		}

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}

		public RequestsDialogBuilder setTitle(String title) {
			parameters.putString("title", title);
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			parameters.putString("message", message);
			return this;
		}

		public RequestsDialogBuilder setTo(String id) {
			parameters.putString("to", id);
			return this;
		}
	}
}
