/*
 * Fetches a payment list as JSON from a settable URL and turns it into a PaymentModel on
 * BaseProvider's worker thread. getData logs the raw body and stores code, desc, message and the
 * raw data string. It builds a model only for the two accepted codes. getStringOnData later reads
 * single fields back out of that stored data string.
 */
package com.me.provider;

import com.me.model.PaymentModel;
import com.me.utils.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPaymentListProvider extends BaseProvider {
	
	/**
	 * Either of these codes counts as success in getData. Every other code gives a null model and
	 * therefore onNetworkError.
	 */
	private static final int PAYMENT_LIST_SUCCESS = 100000;
	private static final int REQUEST_SUCCESS = 110;
	
	String url = "";
	
	private String getUrl() {
		return this.url;
	}
	
	public void setUrl(String newVal) {
		this.url = newVal;
	}
	
	/**
	 * Raw data field of the last response that parsed as far as the data key; empty until then.
	 */
	String jsonData = "";
	
	@Override
	protected PaymentModel _doGetData() {
		return getData();
	}
	
	@Override
	protected void _doUpdateData() {
		updateData();
	}
	
	private PaymentModel getData() {
		
		String jObjstr = getStringJsonFromUrl(getUrl());
		Log.debug("json=" + jObjstr);
		if (null != jObjstr) {
			try {
				JSONObject jObj = new JSONObject(jObjstr);
				// The four reads run in order, and a missing key throws and skips the later
				// assignments. For example, a response without message keeps the previous
				// jsonData.
				code = jObj.getInt("code");
				desc = jObj.getString("desc");
				msg = jObj.getString("message");
				jsonData = jObj.getString("data");
				
				if (code == PAYMENT_LIST_SUCCESS || code == REQUEST_SUCCESS) {
					PaymentModel resultModel = new PaymentModel(jObj
							.getString("data"));
					return resultModel;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Re-parses jsonData on every call. Returns an empty string when jsonData is empty or not a
	 * JSON object, or when the name is absent.
	 */
	public String getStringOnData(String name) {
		String result = "";
		try {
			JSONObject jTemp = new JSONObject(jsonData);
			result = jTemp.getString(name);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends a GET to the same URL with a default client. The status is read but unused, and
	 * protocol or IO errors are printed and swallowed.
	 */
	private void updateData() {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(getUrl());
		try {
			HttpResponse response = httpclient.execute(httpget);
			StatusLine status = response.getStatusLine();
			status.getStatusCode();
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
