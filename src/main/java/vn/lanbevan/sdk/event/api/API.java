/*
 * Sends an HTTP GET for the given URL through HTTPUtils and relays the response text to the
 * caller's listener, logging the URL and each result under one tag.
 */
package vn.lanbevan.sdk.event.api;

import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;

public class API {
	private static String TAG = "M2API";
	public static <T> void sendRequestAsync(
			final String url, final ResultListener<String> resultListener) throws ClientProtocolException, IOException{
				Log.w(TAG, url);
				// Success is forwarded before it is logged but a failure is logged before it is
				// forwarded, so a listener that throws on success skips the log line.
				HTTPUtils.sendHttpRequest(url, "GET", new ResultListener<String>() {
				public void onSuccess(String t) {
					resultListener.onSuccess(t);
					Log.w(TAG, t);
				}
				@Override
				public void onFail(String t) {
					
					Log.w(TAG, t);
					resultListener.onFail(t);
				}
				
			});
			
		
	}

}
