/*
 * Static helpers for the event SDK. They parse URL-style query strings into Bundles, run HTTP
 * requests on background threads that report through listener callbacks, and look up app and
 * device details from a Context. getWebviewMessage turns a web view callback URL into a Bundle of
 * key/value pairs, and doActionFromWebviewBundle reads that Bundle's "action" and "method" keys to
 * start a purchase, browser, store rating or Facebook flow. Those action paths call startActivity
 * on the Activity returned by MTSDK.getInstance().getActivity(), so it must be set before they
 * run. Each HTTP helper starts its own thread and calls its listener from that thread, not from
 * the UI thread.
 */
package vn.lanbevan.sdk.event.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.event.controller.facebook.FacebookActivity;
import vn.lanbevan.sdk.event.controller.facebook.FacebookController;
import vn.lanbevan.sdk.event.controller.facebook.FacebookService;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.mtsdk.OnCompleteListener;
import vn.lanbevan.sdk.event.view.GoogleInappActivity;

public class Utilities {

	/**
	 * Intent action names and extra keys for the billing flow; the first three use their own
	 * prefix and the rest share the com.android.vending.billing prefix.
	 */
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.example.dungeons.GET_PURCHASE_INFORMATION";
    public static final String ACTION_RESTORE_TRANSACTIONS = "com.example.dungeons.RESTORE_TRANSACTIONS";
    public static final String ACTION_CONFIRM_NOTIFICATION = "com.example.dungeons.CONFIRM_NOTIFICATION";

    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";

    public enum PurchaseState {
    	PURCHASED,
    	CANCELED,
    	REFUNDED;

    	/** Out-of-range indexes map to CANCELED. */
    	public static PurchaseState valueOf(int index) {
    		// values() is in declaration order, so the index is the ordinal: 1 gives CANCELED, 2
    		// gives REFUNDED, and 3 or -1 fall through to CANCELED.
    		PurchaseState[] values = PurchaseState.values();
    		if (index < 0 || index >= values.length){
    		        return CANCELED;
    		}
    		return values[index];
    	}
    }

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** Out-of-range indexes map to RESULT_ERROR. */
        public static ResponseCode valueOf(int index) {
            // The index is the ordinal: 0 gives RESULT_OK and 5 gives RESULT_DEVELOPER_ERROR,
            // while 7 is past the last index 6 and also yields RESULT_ERROR.
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length){
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    public static final String INAPP_RESPONSE_CODE = "response_code";

    public static final String INAPP_REQUEST_ID = "request_id";

    public static final String NOTIFICATION_ID = "notification_id";
    
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";

	
	
    private static final String UTF8 = "UTF-8";
    public static Bundle decodeUrl(String url) {
        String str = url.substring(url.indexOf("://") + 3);
        Bundle params = new Bundle();
        if (null != str) {
        	String array[] = str.split("&");
            for(String parameter : array) {
                // split drops trailing empty parts, so "k=" yields one part and stores k with an
                // empty value; "a=b=c" yields three parts and matches neither branch, so it is not
                // stored.
                String v[] = parameter.split("=");
                try {
                	if(2 == v.length)
                		params.putString(
                            URLDecoder.decode(v[0], UTF8),
                            URLDecoder.decode(v[1], UTF8));
                	else if (1 == v.length)
                		params.putString(
                            URLDecoder.decode(v[0], UTF8),
                            "");
                } catch (UnsupportedEncodingException ex) {
                }
            }
        }
        return params;
    }

	@Deprecated
	public static void sendHttpRequest(final String link,
			final IFaceBookListener onCompleted) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL localURL = new URL(link);
					URLConnection connection = localURL.openConnection();
					HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
					httpURLConnection.setRequestMethod("POST");
					InputStream is = connection.getInputStream();
					DataInputStream dis = new DataInputStream(is);
					String rs = dis.readLine();
					System.out.println("");
					if (onCompleted != null) {
						onCompleted.onSucceed(rs);
					}
				} catch (Exception exception) {
					if (onCompleted != null) {
						onCompleted.onFailed(exception);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sends a GET on a new thread and joins the body's lines without their line breaks. It then
	 * parses the body as a JSON object and passes its string "message" to the listener in a Bundle
	 * under the same key. Invalid JSON, a missing "message" key and any network error all reach
	 * the listener as onComplete(null, ex).
	 */
	public static void sendHttpRequest(final String link,
			final OnCompleteListener onCompleted) {
		new Thread(new Runnable() {

			@SuppressWarnings("static-access")			
			@Override
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.connect();
					BufferedReader rd = new BufferedReader(new InputStreamReader(
							c.getInputStream()));
					StringBuilder sb = null;
					// getContentLength returns -1 when the length is unknown, so the builder is
					// presized only for a positive length.
					int len = c.getContentLength();
					if (len > 0) {
						sb = new StringBuilder(len);
					} else {
						sb = new StringBuilder();
					}
					String line = null;
					while ((line = rd.readLine()) != null)
						sb.append(line);
					String httpResult = sb.toString();
					// The body is parsed only when a listener is present, so with a null listener
					// a malformed body causes no error.
					if (onCompleted != null) {
						JSONObject result = new JSONObject(httpResult);
						Bundle b = new Bundle();
						b.putString("message", result.getString("message"));
						onCompleted.onComplete(b, null);
					}
					c.disconnect();
				} catch (Exception ex) {
					if (onCompleted != null) {
						onCompleted.onComplete(null, ex);
					}
				}
			}
		}).start();
	}
	
	/**
	 * A null value is returned unchanged. Otherwise this uses the one-argument URLEncoder.encode,
	 * which relies on the platform default charset and turns a space into '+'.
	 */
	public static String encodeParam(String value) {
		return value != null ? URLEncoder.encode(value) : value;
	}

	public static String decodeParam(String value) {
		return value != null ? URLDecoder.decode(value) : value;
	}
	
	/**
	 * Falls back to "(unknown)" when the package lookup throws NameNotFoundException and leaves ai
	 * null.
	 */
	public static String getAppName(Context context) {
		String appName = "(unknown)";
		PackageManager pm = context.getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// try below
		}
		if (ai != null) {
			appName = (String) pm.getApplicationLabel(ai);
		}
		return appName;
	}
	
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	/**
	 * Returns true while a network is still connecting, not only once it is fully connected, and
	 * false when there is no active network.
	 */
	public static boolean checkNetworkConnected(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ninfo = cm.getActiveNetworkInfo();
		if (ninfo != null && ninfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * startActivity throws ActivityNotFoundException when no app handles the URL, and this method
	 * does not catch it.
	 */
	public static void openBrowser(Context context, String astrURL) {
		Intent astrBrowser = new Intent(Intent.ACTION_VIEW);
		astrBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
		astrBrowser.setData(Uri.parse(astrURL));
		context.startActivity(astrBrowser);
	}
	
	/**
	 * Returns "emulator" only when getting the telephony service or the operator name throws; an
	 * empty operator name is returned as it is.
	 */
	public static String getCarrier(Context context) {
		String carrier = "emulator";
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			carrier = telephony.getNetworkOperatorName();
		} catch (Exception e) {
			carrier = "emulator";
		}
		
		return carrier;
	}
	
	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
	
	/**
	 * Returns an empty string when the app's own package is not found.
	 */
	public static String getVersionName(Context context) {  
		String appVersion = "";
	    try  
	    {  
	        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
	        appVersion = info.versionName;
	    }  
	    catch (PackageManager.NameNotFoundException e)  
	    {  
	    }  
	      
        return appVersion;		
	}
	
	/**
	 * userInfo and dataInfo are parsed and written back out, so invalid JSON in either makes the
	 * whole result null instead of a partial Bundle. A null inappInfo becomes "{}". appID is
	 * stored without any check.
	 */
	public static Bundle getResultParams(String userInfo, String dataInfo, String appID, String inappInfo) {
		Bundle params = null;
		
		try {
			
			params = new Bundle();
			JSONObject userI = new JSONObject(userInfo);
			JSONObject dataI = new JSONObject(dataInfo);
			JSONObject inappI = new JSONObject(inappInfo == null ? "{}" : inappInfo);
			
			params.putString("user_info", userI.toString());
			params.putString("data_info", dataI.toString());
			params.putString("client_id", appID);
			params.putString("inapp_info", inappI.toString());
		}
		catch (JSONException e) {
			e.printStackTrace();
			params = null;
		}
		
		return params;
	}
	
	/**
	 * Dispatches on the "action" key, and an unknown or missing action does nothing. The purchase
	 * screen opens only when action is "event" and method is "google". "data" is stored in
	 * MTSDK.metaData before GoogleInappActivity is started, so the value is already set when the
	 * purchase screen opens.
	 */
	public static void doActionFromWebviewBundle(Bundle bundle) {
		String action = bundle.getString("action");
		String method = bundle.getString("method");
		if ("event".equals(action) && "google".equals(method)) {
			
			MTSDK.metaData = bundle.getString("data");
			String product_id = bundle.getString("code");
			Intent intent = new Intent(MTSDK.getInstance().getActivity(), GoogleInappActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("code", product_id);
			MTSDK.getInstance().getActivity().startActivity(intent);
		} else if ("open_browser".equals(action)) {
			String link = bundle.getString("url");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(link));
			MTSDK.getInstance().getActivity().startActivity(intent);
		} else if ("rating_app".equals(action)) {
			String packageName = bundle.getString("package_name");
			ratingApp(packageName);
		} else if ("like_facebook".equals(action)) {
			String facebook_page_id = bundle.getString("facebook_page_id");
			FacebookController.getInstance().likePage(facebook_page_id);
		} else if ("share_facebook".equals(action)) {
			
			// The share fields go to FacebookActivity as one JSON string in the "json" extra. A
			// field missing from the bundle is null, and JSONObject.put with a null value removes
			// the key, so that field is left out of the JSON.
			String image = bundle.getString("image");
			String url = bundle.getString("url");
			String message = bundle.getString("message");
			String name = bundle.getString("name");
			String description = bundle.getString("description");
			String caption = bundle.getString("caption");
			
			JSONObject json = new JSONObject();
			try {
				json.put("image", image);
				json.put("url", url);
				json.put("message", message);
				json.put("name", name);
				json.put("description", description);
				json.put("caption", caption);
				
				Intent intent = new Intent(MTSDK.getInstance().getActivity(), FacebookActivity.class);
				intent.putExtra("json", json.toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MTSDK.getInstance().getActivity().startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("invite_friend".equalsIgnoreCase(action)){
			String link = bundle.getString("facebook_page_id");
			FacebookService.getInstance().inviteFriend();
		}
	}
	
	public static void ratingApp(String packageName) {

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("market://details?id=" + packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MTSDK.getInstance().getActivity().startActivity(intent);

		} catch (Exception e) {
			// Open play store error.
		}
	}
	
	/**
	 * Keeps the text after "<cliect_id>://" and parses it as &-separated pairs. The lower-case
	 * prefix is checked first and the exact-case prefix second, so when both match, the exact-case
	 * split wins. The single-space sentinel means no prefix was found, and in that case null is
	 * returned instead of an empty Bundle.
	 */
	public static Bundle getWebviewMessage(String dataString) {
		Bundle map = new Bundle();
		
		String param = " ";
		if (dataString.contains( MTSDK.getInstance().getActivity().getString(R.string.cliect_id).toLowerCase() + "://")) {
			param = dataString.split(MTSDK.getInstance().getActivity().getString(R.string.cliect_id).toLowerCase() + "://")[1];
		}
		if (dataString.contains( MTSDK.getInstance().getActivity().getString(R.string.cliect_id) + "://")) {
			param = dataString.split(MTSDK.getInstance().getActivity().getString(R.string.cliect_id) + "://")[1];
		}
		
		if (!" ".equals(param)) {
			String[] args = param.split("&");
			for (String arg : args) {
				// Only the first '=' splits a pair, so "k=a=b" stores k="a=b", and a part without
				// '=' becomes a key with an empty value. Keys are stored raw, while values are
				// URL-decoded, so "url=x%3Fy" gives url="x?y".
				int eindex = arg.indexOf("=");
				if (eindex < 0) {
					map.putString(arg, "");
					continue;
				}
				map.putString(arg.substring(0, eindex), URLDecoder.decode(arg.substring(eindex + 1)));
			}
		} else {
			map = null;
		}
		
		return map;
	}
	
	/**
	 * Follows the same GET, read and "message" flow as the OnCompleteListener overload of
	 * sendHttpRequest, including calling the listener on the background thread and reporting every
	 * failure as onComplete(null, ex).
	 */
	public static void updateHttpRequest(final String link,
			final OnCompleteListener onCompleted) {
		new Thread(new Runnable() {

			@SuppressWarnings("static-access")			
			@Override
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.connect();
					BufferedReader rd = new BufferedReader(new InputStreamReader(
							c.getInputStream()));
					StringBuilder sb = null;
					int len = c.getContentLength();
					if (len > 0) {
						sb = new StringBuilder(len);
					} else {
						sb = new StringBuilder();
					}
					String line = null;
					while ((line = rd.readLine()) != null)
						sb.append(line);
					String httpResult = sb.toString();
					if (onCompleted != null) {
						JSONObject result = new JSONObject(httpResult);
						Bundle b = new Bundle();
						b.putString("message", result.getString("message"));
						onCompleted.onComplete(b, null);
					}
					c.disconnect();
				} catch (Exception ex) {
					if (onCompleted != null) {
						onCompleted.onComplete(null, ex);
					}
				}
			}
		}).start();
	}
	/**
	 * Callback for the deprecated POST helper: onSucceed receives the first line of the response
	 * as a String, or null if the body is empty, and onFailed receives the caught Exception.
	 */
	public interface IFaceBookListener {
		void onSucceed(Object result);

		void onFailed(Object exception);
	}


}
