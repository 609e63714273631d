/*
 * Holds only the listener, which may be null; every callback checks it, so the client also works
 * with no listener. Each page callback calls the superclass first and then reports. Command
 * detection depends only on the URL prefix and the string resource, and it runs again on every
 * navigation.
 */
package vn.lanbevan.sdk.event.webviewclient;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.utils.Utilities;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * WebViewClient of the event page. A link in the app's own scheme (R.string.cliect_id + "://",
 * any case) is a command from the page: it is read by Utilities.getWebviewMessage and run by
 * Utilities.doActionFromWebviewBundle, and the web view stays where it is. Other links load in
 * the web view; the listener hears "start" and "finish" for each page, and onFail with the error
 * text when a page cannot load.
 */
public class MTWebviewClient extends WebViewClient {

	private static final String TAG = "MTWebviewClient";
	private ResultListener<String> listener;

	public MTWebviewClient(ResultListener<String> listener) {
		this.listener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String scheme = view.getContext().getString(R.string.cliect_id).toLowerCase() + "://";
		if (url != null && url.toLowerCase().startsWith(scheme)) {
			Log.w(TAG, "Page command: " + url);
			Bundle bundle = Utilities.getWebviewMessage(url);
			// getWebviewMessage may return null for a command it cannot read; that command is then
			// dropped without action.
			if (bundle != null) {
				Utilities.doActionFromWebviewBundle(bundle);
			}
			// Returns true for every scheme match, even an unreadable one, so the web view never
			// tries to load a command link.
			return true;
		}
		// false lets the web view load the URL itself.
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (listener != null) {
			listener.onSuccess("start");
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (listener != null) {
			listener.onSuccess("finish");
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (listener != null) {
			// The listener receives only the error description, not the code or failing URL.
			listener.onFail(description);
		}
	}
}
