/*
 * Base for data providers that fetch a model off the main thread and report it back through a
 * callback. getData stores the callback, runs the subclass's _doGetData on a new thread, then
 * posts the outcome to the Handler made when the provider was built: a non-null model goes to
 * onDataReceived, null to onNetworkError. updateData runs _doUpdateData the same way but posts
 * nothing back. Subclasses read replies with getStringJsonFromUrl and the getInt and getString
 * helpers.
 */
package vn.lanbevan.sdk.event.provider;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.sdk.event.model.BaseModel;

public class BaseProvider {

	/**
	 * Created with the constructing thread's Looper, so the provider is built on a thread that has
	 * one, usually the main thread, and the callbacks then run on that thread.
	 */
	private Handler handler = new Handler();
	protected String data, msg, desc;
	protected int code;
	protected DataReceivedHandler onReceived;
	/**
	 * Written by the worker thread and read in the posted Runnable; a second getData replaces
	 * onReceived at once, and its worker rewrites this field.
	 */
	BaseModel result = null;

	public int getCode() {
		return code;
	}

	protected BaseModel _doGetData() {
		return null;
	}

	protected void _doUpdateData() {

	}

	public void getData(DataReceivedHandler onReceived) {
		this.onReceived = onReceived;
		DownloadBGTask download = new DownloadBGTask();
		Thread t = new Thread(download);
		t.start();
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Returns 0 when the object or key is null, the key is absent, the value is JSON null, or it
	 * can't be read as an int.
	 */
	protected int getInt(JSONObject oj, String nameKey) {
		int sum = 0;
		if (oj != null) {
			if (nameKey != null) {
				if (oj.has(nameKey)) {
					if (!oj.isNull(nameKey)) {
						try {
							sum = oj.getInt(nameKey);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}
		return sum;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Returns an empty string for a null object or key, a missing key or JSON null, but null when
	 * getString throws.
	 */
	protected String getString(JSONObject oj, String nameKey) {
		String value = "";
		if (oj != null) {
			if (nameKey != null) {
				if (oj.has(nameKey)) {
					if (!oj.isNull(nameKey)) {
						try {
							value = oj.getString(nameKey);
						} catch (JSONException e) {
							e.printStackTrace();
							value = null;
						}
					}
				}
			}
		}
		return value;
	}

	public String getStringData() {
		return data;
	}

	/**
	 * Sends a GET and returns the body only for status 200; readLine drops line breaks, so lines
	 * are joined with nothing between them. Any other status, or a caught I/O or protocol error,
	 * gives null.
	 */
	protected String getStringJsonFromUrl(String url) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEnity = response.getEntity();
				InputStream inputStream = httpEnity.getContent();
				try {
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inputStream), 8192);
					StringBuilder sBuilder = new StringBuilder();
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						sBuilder.append(line);
					}
					inputStream.close();
					return sBuilder.toString();
				} catch (Exception e) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void updateData(DataReceivedHandler onReceived) {
		this.onReceived = onReceived;
		UpdateBGTask updateTask = new UpdateBGTask();
		Thread t = new Thread(updateTask);
		t.start();
	}

	public interface DataReceivedHandler {
		public void onDataReceived(BaseModel bm);

		public void onNetworkError();
	}

	class DownloadBGTask implements Runnable {

		@Override
		public void run() {
			result = BaseProvider.this._doGetData();
			BaseProvider.this.handler.post(new Runnable() {

				@Override
				public void run() {

					// A null model is how _doGetData signals failure; with no callback set,
					// nothing happens.
					if (onReceived != null && BaseProvider.this.result != null) {
						onReceived.onDataReceived(BaseProvider.this.result);
					} else if (onReceived != null) {
						onReceived.onNetworkError();
					}

				}

			});
		}

	}

	class UpdateBGTask implements Runnable {

		@Override
		public void run() {
			BaseProvider.this._doUpdateData();
		}
	}
}
