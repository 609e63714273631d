/*
 * Base for classes that fetch data on a background thread and deliver it on the thread that
 * created the provider. getData stores the callback and runs _doGetData on a new thread. It then
 * posts to the Handler, so onDataReceived or onNetworkError runs on the original thread. A null
 * model counts as a network error. Subclasses override _doGetData and can use getStringJsonFromUrl
 * and the null-tolerant JSON helpers below.
 */
package vn.lanbevan.sdk.event.view;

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

public class BaseProvider {
	public interface DataReceivedHandler {
		void onDataReceived(BaseModel data);
		void onNetworkError();
	}

	/**
	 * Bound to the Looper of the constructing thread, so the provider must be created on a thread
	 * that has one, such as the main thread.
	 */
	private Handler handler = new Handler();
	protected DataReceivedHandler onReceived;
	protected int code;
	protected String desc;
	protected String msg;
	protected String data;
	protected BaseModel _doGetData() {
		return null;
	}
	protected void _doUpdateData() {
	}

	public int getCode() {
		return code;
	}

	public void getData(DataReceivedHandler onReceived) {
		this.onReceived = onReceived;
		new Thread(new DownloadBGTask()).start();
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Returns 0 for a null object, null key, missing key or JSON null, and also when the value
	 * cannot be read as an int.
	 */
	protected int getInt(JSONObject jSrc, String key) {
		int ret = 0;
		if (jSrc != null && key != null) {
			if (jSrc.has(key) && !jSrc.isNull(key)) {
				try {
					ret = jSrc.getInt(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public String getMsg() {
		return msg;
	}

	protected String getString(JSONObject jSrc, String key) {
		String msg = "";
		if (jSrc != null && key != null) {
			if (jSrc.has(key) && !jSrc.isNull(key)) {
				try {
					msg = jSrc.getString(key);
				} catch (JSONException e) {
					e.printStackTrace();
					// A value that cannot be read as a string yields null, while a missing key
					// yields an empty string.
					msg = null;
				}
			}
		}
		return msg;
	}

	public String getStringData() {
		return data;
	}

	protected String getStringJsonFromUrl(String url) {
		String ret = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response;

			response = httpclient.execute(httpget);
			// Only a 200 response is read; any other status, or any failure while connecting or
			// reading, returns null.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is), 8192);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						// readLine strips line breaks, so a multi-line body is joined into one
						// line without them.
						sb.append(line);
					}
					is.close();
					ret = sb.toString();
				} catch (Exception e) {
					ret = null;
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Written by the background thread and read by the posted runnable; one field shared by every
	 * call on this instance.
	 */
	BaseModel result = null;

	class UpdateBGTask implements Runnable {

		@Override
		public void run() {
			// Unlike DownloadBGTask, the posted runnable here is empty, so updateData never
			// invokes the stored callback.
			_doUpdateData();
			handler.post(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
	}

	class DownloadBGTask implements Runnable {

		@Override
		public void run() {
			result =  _doGetData();
			handler.post(new Runnable() {

				@Override
				public void run() {

					// A non-null callback always gets exactly one of the two calls; with no
					// callback the result is dropped.
					if (onReceived != null && result != null) {
						onReceived.onDataReceived(result);
					} else if (onReceived != null) {
						onReceived.onNetworkError();
					}
				}
			});
		}
	}

	public void updateData(DataReceivedHandler onReceived) {
		this.onReceived = onReceived;
		new Thread(new UpdateBGTask()).start();
	}
};
