/*
 * Shows an event web page in a layer sized to 90% of the screen and builds signed request URLs for
 * the event server. The constructor stores the JSON settings in the SDKProperties singleton and
 * caches its secret key and time offset in static fields, which getAPI and getSecretKey read.
 * verifyGoogleInapp is static but relies on those statics, so a LayerEvent must have been built,
 * or setJson called, first. getAPI appends the shared client parameters, a time-based code and a
 * token derived from them to any endpoint.
 */
package vn.lanbevan.sdk.event.view;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.net.URLEncoder;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.uis.GuiManager;
import vn.lanbevan.sdk.event.uis.LayerBase;
import vn.lanbevan.sdk.event.utils.Utilities;
import vn.lanbevan.sdk.event.webviewclient.MTWebviewClient;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.TOTPUtils;

public class LayerEvent extends LayerBase {

	private static final String TAG = "LayerEvent";
	private static String TOTPUtils_KEY = "";
	/**
	 * Offset in seconds added to the device clock before the time code is computed; read from the
	 * "dtime" setting.
	 */
	static long dTime = 0;
	private String link="";
	private WebView webView;
	private ResultListener<String> applistenner = new ResultListener<String>() {

		@Override
		public void onSuccess(String data) {
			if (data.equals("start")) {

			}
		}

		@Override
		public void onFail(String error) {

		}
	};
	ResultListener<String> listenner;
	public LayerEvent(Context context, String json,
			ResultListener<String> listenner) {
		super(context);
		this.listenner = listenner;
		LayoutInflater.from(context).inflate(R.layout.sdk_mobo_event_webview_event, this);
		webView = (WebView) findViewById(R.id.wb_webview);		
		closeButton = (Button) findViewById(R.id.btn_event_close);
		closeButton.setOnClickListener(this);
		// Published through a static MTSDK field so code outside this layer can reach the same
		// WebView.
		MTSDK.web = webView;
		SDKProperties.getInstance().setJson(json);
		TOTPUtils_KEY = SDKProperties.getInstance().getSecretKey();
		dTime = SDKProperties.getInstance().getDTime();
		sInfoEncode = Utilities.encodeParam(json);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = MTSDK.getInstance().getActivity()
				.getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		double WIDTH_FACTOR = 0.9;
		double HEIGHT_FACTOR = 0.9;

		// Example: on a 1080x1920 screen, width is 972 and height 1728, so x = 540 - 486 = 54 and
		// y = 960 - 864 = 96, which centres the layer.
		int width = (int) (metrics.widthPixels * WIDTH_FACTOR);
		int height = (int) (metrics.heightPixels * HEIGHT_FACTOR);

		int x = metrics.widthPixels / 2 - (width / 2);
		int y = metrics.heightPixels / 2 - (height / 2);
		GuiManager.getInstance().resizeLayer(x, y, width, height);
		// Runs last because getAPI needs the secret key and dTime cached above.
		iniWebview();
	}

	public WebView getWebview() {
		return webView;
	}

	/**
	 * Refreshes the settings and the cached key and offset without reloading the WebView; later
	 * getAPI calls use the new values.
	 */
	public void setJson(Activity _aContext, String json) {
		SDKProperties.getInstance().setJson(json);
		TOTPUtils_KEY = SDKProperties.getInstance().getSecretKey();
		dTime = SDKProperties.getInstance().getDTime();
	}

	static String sInfoEncode = "";

	/**
	 * f is prepended to the signed text. Callers pass the control and func names joined, plus any
	 * extra query values in order. Each value appears in the signed text in the same order as in
	 * the appended query, so changing one without the other changes the token.
	 */
	public static String getAPI(String api, String f) {
		// Computed once so the same time code goes into both the signed text and the otp
		// parameter.
		String subSign = getSecretKey();
		String tokenEncode = SDKProperties.getInstance().getAccessToken();
		String channelEncode = SDKProperties.getInstance().getChannel();
		String platFormEncode = SDKProperties.getInstance().getPlatform();
		String userAgentEncode = SDKProperties.getInstance().getUserAgent();
		String telcoEncode = SDKProperties.getInstance().getTelco();
		String langEncode = SDKProperties.getInstance().getLang();
		String ipEncode = SDKProperties.getInstance().getIPUser();
		String versionEncode = SDKProperties.getInstance().getVersion();
		String appEncode = SDKProperties.getInstance().getApp();
		String deviceidEncode = SDKProperties.getInstance().getDeviceID();

		String infoEncode = Utilities.encodeParam(MTSDK.gameData);

		String sign = f + tokenEncode + channelEncode + platFormEncode
				+ userAgentEncode + telcoEncode + langEncode + ipEncode
				+ versionEncode + appEncode + deviceidEncode + infoEncode
				+ subSign;
		try {
			// Signs the decoded form of the concatenated values with the cached secret key; the
			// result is sent as the token parameter.
			String md5 = TOTPUtils.getToken(TOTPUtils_KEY,
					Utilities.decodeParam(sign));
			String URI = api;

			// SDKProperties getters already return URL-encoded values
			URI += "&access_token="
					+ SDKProperties.getInstance().getAccessToken();
			URI += "&channel="
					+ SDKProperties.getInstance().getChannel();
			URI += "&platform="
					+ SDKProperties.getInstance().getPlatform();
			URI += "&user_agent="
					+ SDKProperties.getInstance().getUserAgent();
			URI += "&telco="
					+ SDKProperties.getInstance().getTelco();
			URI += "&lang="
					+ SDKProperties.getInstance().getLang();
			URI += "&ip_user="
					+ SDKProperties.getInstance().getIPUser();

			URI += "&version="
					+ SDKProperties.getInstance().getVersion();
			URI += "&app="
					+ SDKProperties.getInstance().getApp();

			URI += "&device_id="
					+ SDKProperties.getInstance().getDeviceID();
			URI += "&info=" + Utilities.encodeParam(MTSDK.gameData);
			URI += "&otp=" + subSign;

			URI += "&token=" + md5;
			return URI;

		} catch (Exception e) {
			return api;
		}
	}

	private static String getSecretKey() {
		// Whole seconds since the epoch, shifted by dTime, so the code follows the corrected clock
		// rather than the raw device time.
		long curDate = System.currentTimeMillis() / 1000;
		curDate = curDate + dTime;
		String secret = TOTPUtils.getCode(TOTPUtils_KEY, curDate);
		return secret;
	}

	private void iniWebview() {	
		// "eventget_link" is the control and func values of this query joined together, as getAPI
		// expects for f.
		link = getAPI(MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME()+"/?control=event&func=get_link","eventget_link");
		Log.w(TAG, "Opening event link");
		openWapSite(link);
	}

	private void openWapSite(String url) {
		webView.getSettings().setJavaScriptEnabled(true);
		MTWebviewClient webViewClient = new MTWebviewClient(listenner);
		webView.setWebViewClient( webViewClient);
		webView.loadUrl(url);
	}

	  public static void verifyGoogleInapp(String receipt,String metaData) {
		  // Encoded before f is built, so the signed text holds the same encoded forms that appear
		  // in the query string.
		  receipt = java.net.URLEncoder.encode(receipt);
		  metaData = java.net.URLEncoder.encode(metaData);
			String URI = "/?control=payment&func=payment_google&meta_data="
					+ metaData + "&receipt_data=" + receipt
					+ "&transaction_id=empty"
					+ "&package_name="+java.net.URLEncoder.encode(Utilities.getPackageName(MTSDK.getInstance().getActivity()));

			// Same order as the query: control, func, then each query value, including the literal
			// "empty" transaction id and the encoded package name.
			String f = "payment" + "payment_google" + metaData + receipt +"empty" + java.net.URLEncoder.encode(Utilities.getPackageName(MTSDK.getInstance().getActivity()));
			URI = getAPI(URI, f);
			// Both callbacks ignore the response, so the caller learns nothing about the outcome
			// of this request.
			HTTPUtils.sendHttpRequest(MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME() + URI, "GET",
					new ResultListener<String>() {
						@Override
						public void onSuccess(String data) {
						}

						@Override
						public void onFail(String error) {
						}

					});
	}
	  
	
	 
	    public String getLink() {
			
			
	        // Builds a fresh URL on every call, so the time code and token reflect the current
	        // time rather than the link field set when the layer opened.
	        return getAPI(MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME()+"/?control=event&func=get_link","eventget_link");
	    }

}
