/*
 * Singleton module that shows and hides an event dialog over a host Activity and reports Google
 * in-app purchase receipts to a server. init stores the SDK JSON. show later checks that JSON for
 * an access token before handing off to GuiManager. show, hide and the purchase failure path
 * report to the host through OnSdkNotify callbacks. The activity, data strings and WebView sit in
 * static fields shared by every caller. init must run before show, and setEVENT_LIB_DOMAIN_NAME
 * must run before submitToM2ApterinAppSuccess.
 */
package vn.lanbevan.sdk.event.mtsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.sdk.event.api.API;
import vn.lanbevan.sdk.event.uis.GuiManager;
import vn.lanbevan.sdk.event.view.SDKProperties;
import vn.lanbevan.sdk.lib.IModuleSDK;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.OnSdkNotify;
import vn.lanbevan.sdk.lib.ResultListener;

@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.KITKAT)
public class MTSDK implements IModuleSDK {

	private static final String		TAG	= "M2Event";
	/**
	 * Created lazily by getInstance; the static fields below are shared no matter which reference
	 * is used.
	 */
	private static MTSDK			moboSDK		= null;

	/**
	 * Assigned outside this class; reloadWebview does nothing while it is null.
	 */
	public static WebView web;
	private static Activity			mActivity;
	public static String			moboSDKData;
	public static String			gameData;
	public static String			metaData;
	public static String			inapppurchasedData;
	public static GuiManager		guimanager;
	public static String			user_id;

	/**
	 * onSdkNotify is set by show and used by hide, while notify is set by setEVENT_LIB_DOMAIN_NAME
	 * and used by the purchase failure callback.
	 */
	private OnSdkNotify				onSdkNotify;
	public OnSdkNotify				notify;
	public static boolean			openPaymentFlag	= false;
	public static boolean			openEventFlag	= false;
	public static boolean isInAppSuccess = false;

	private Logger					logger = new Logger(TAG);
	/**
	 * Base URL for purchase requests; stays empty until setEVENT_LIB_DOMAIN_NAME is called.
	 */
	private String	EVENT_LIB_DOMAIN_NAME = "";
	
	private MTSDK() {}

	public static MTSDK getInstance() {
		if (moboSDK == null) {
			moboSDK = new MTSDK();
		}
		return moboSDK;
	}

	@Override
	public void init(Activity activity, String data) {
		// These assignments write static fields through this, so every caller sees the latest
		// activity and data.
		this.mActivity = activity;
		this.moboSDKData = data;
	}

	public void onASC(Activity act) {
		this.mActivity = act;
	}

	@Override
	public void show(Activity act, String data) {

	}

	public void show(Activity act, String data, OnSdkNotify notify) {

		try {
			// moboSDKData comes from init; malformed JSON ends in the catch block without showing
			// anything.
			JSONObject jObj = new JSONObject(moboSDKData);
			if (jObj != null && jObj.has(SDKProperties.KEY_ACCESS_TOKEN)) {
				String accessToken = jObj.getString(SDKProperties.KEY_ACCESS_TOKEN);
				// The event screen is only shown for a non-blank access token
				if (accessToken != null && !"".equals(accessToken) && !" ".equals(accessToken)) {
					this.mActivity = act;
					this.gameData = data;
					this.onSdkNotify = notify;
					
					// The host is told with code -2 before the dialog opens.
					onSdkNotify.onSdkNotify("M2EventSDK", -2, "");

					guimanager = GuiManager.getInstance();
					guimanager.showDialog();
				}
			}

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void showEvenSDKAfterResum(){
		
	}

	@Override
	public void hide(Activity act) {
		GuiManager.getInstance().hideDialog();
		// The host is told with code -1 after the dialog is closed.
		onSdkNotify.onSdkNotify("M2EventSDK", -1, "");
	}

	/**
	 * Returns false only for the back key and true for any other key code.
	 */
	public static boolean onBack(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return true;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {
		Log.w(TAG, "onResume");
	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onPause() {
		
		Log.w(TAG, "onPause");
		
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onDestroy() {
		GuiManager.getInstance().destroyDialog();
	}

	public void setActivity(Activity activity) {
		MTSDK.mActivity = activity;
	}

	public void setGameData(String gameData) {
		MTSDK.gameData = gameData;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void submitToM2ApterinAppSuccess(String receipt_data, String meta_data){
		/*payment google*/
		String url = getEVENT_LIB_DOMAIN_NAME();
		
		// Each parameter is URL-encoded as UTF-8 and appended to the domain base. For example, a
		// receipt value "a b" becomes "a+b".
		try {
			url += "?control="+URLEncoder.encode("payment", "UTF-8");
			url += "&func="+URLEncoder.encode("payment_google", "UTF-8");
			url += "&receipt_data="+URLEncoder.encode(receipt_data, "UTF-8");
			url += "&meta_data="+URLEncoder.encode(meta_data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			// The reply is expected to be JSON holding data.url_return, and that URL is then
			// loaded into the WebView.
			API.sendRequestAsync(url, new ResultListener<String>() {
				
				@Override
				public void onSuccess(String data) {
					try {
						JSONObject obj = new JSONObject(data);
						if (obj != null) {
							JSONObject dataJs = obj.getJSONObject("data");
							String url = dataJs.getString("url_return");
							reloadWebview(url);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFail(String message) {
					// On failure the host receives code -4 through the callback stored by
					// setEVENT_LIB_DOMAIN_NAME.
					getLogger().d(TAG, "google_in_app_fail");
					notify.onSdkNotify("EventSDK", -4, ""); 
				}
			});
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void reloadWebview(final String url){
		if (web != null) {
			// The load is posted to the UI thread because WebView calls belong there, while this
			// method may be reached from the request callback.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					web.loadUrl(url);
				}
			});
		}
	}

	public void setEVENT_LIB_DOMAIN_NAME(String eVENT_LIB_DOMAIN_NAME, OnSdkNotify notify) {
		this.EVENT_LIB_DOMAIN_NAME = eVENT_LIB_DOMAIN_NAME;
		this.notify = notify;
	}	

	public String getEVENT_LIB_DOMAIN_NAME() {
		return this.EVENT_LIB_DOMAIN_NAME;
	}

	public Logger getLogger() {
		return logger;
	}
}
