/*
 * Collects device, network, locale and location details for the SDK, mostly through
 * TelephonyManager and WifiManager instances cached in statics when the singleton is first built.
 * getInstance takes the activity from MoboSDK on the first call. The constructor reads its system
 * services from the static mActivity, so that field must be set before construction, as
 * getInstance does. setActivity changes the activity later calls use, but not the cached managers.
 * getDeviceInfo gathers most values into a Bundle and mirrors them into ChannelInfo, and
 * getDeviceId builds a dashed hex pseudo-id from hashes of several identifiers.
 */
package vn.lanbevan.mobo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ChannelInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;

public class PhoneInformation {

	/**
	 * Created lazily on the first getInstance call and then reused for every later call.
	 */
	private static PhoneInformation instance = null;
	/**
	 * Shared by all instance methods for resources, the content resolver and system services.
	 */
	private static Activity mActivity;
    /**
     * Null until setDeviceToken is called; nothing in this class sets it otherwise.
     */
    private String deviceToken;
    /**
     * Fetched once in the constructor and shared by getCarrier, getImeiNumber, getPhoneNumber and
     * the SIM and subscriber getters.
     */
    private static TelephonyManager telephonyManager = null;
    private static WifiManager wifiManager = null;

	private PhoneInformation(Activity activity) {
		telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
	}
	
	//khi su dung trong SDK thì su dung ham nay
    public static PhoneInformation getInstance() {
		// Later calls return the same instance even if MoboSDK's activity has changed since.
		if (instance == null) {
			mActivity = MoboSDK.getInstance().getActivity();
			instance = new PhoneInformation(mActivity);
		}
		return instance;
	}
	
	public static Activity getActivity() {
		return mActivity;
	}
	
	/**
	 * check if device is tablet
	 * this is used for checking screen resolution
	 * for set images
	 * @param context
	 * @return
	 */
	public static boolean isTablet(Activity context) {
	    // Keeps only the screen-size bits of screenLayout; large and xlarge count as tablets. For
	    // example, SIZE_NORMAL (2) is below SIZE_LARGE (3), so a normal phone returns false.
	    return (context.getApplicationContext().getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
    
    /**
     * Builds the pseudo-id from four inputs: Android ID, the telephony id, the SIM serial and the
     * MAC address. The first three fall back to a placeholder when missing. Each input's
     * String.hashCode is rendered by getStringIntegerHexBlocks as two four-digit hex blocks, and
     * the results are joined with dashes.
     */
    private String getUniqueId() {        

    	String androidID = "NoAndroidId";
    	String subsId = getSubscriberId();
    	if (subsId == null) {
    		subsId = "NoTelephonyId";
    	}
    	String serial = getSIMSerialNumber();
    	
    	try {
			androidID = Settings.Secure.getString(mActivity.getContentResolver(),
			        Settings.Secure.ANDROID_ID);
            if (androidID == null) {
            	androidID = "NoAndroidId";
            }
		} catch (Exception e) {
			MoboLogger.getInstance().error("PhoneInformation", "getUniqueId Error: " + e.getMessage());
		}
    	
    	String macAddress = getMacAddress();

    	// Returned unchanged if anything in the hashing block throws, for example when
    	// getMacAddress yields null.
    	String id = "0000-0000-1111-1111";
    	try {
	    	// For example, the fallback SIM serial "0" has hashCode 48, which is 0x30 and renders
	    	// as "0000-0030".
	    	String idAndroid = getStringIntegerHexBlocks(androidID.hashCode());
	    	String idTelephony = getStringIntegerHexBlocks(subsId.hashCode());

	    	String idSIM = "1111";
	    	if (serial != null && serial != "") {
    			idSIM = getStringIntegerHexBlocks(serial.hashCode());    			
    		}
	    	
	    	String idMAC = getStringIntegerHexBlocks(macAddress.hashCode());
	    	id = idAndroid + "-" + idTelephony + "-" + idSIM + "-" + idMAC;    		    	    		
    	} catch (Exception e) {
    		MoboLogger.getInstance().error("PhoneInformation", "getUniqueId Error: " + e.getMessage());
    	}
    	
    	return id;
    }
    
    public static void setActivity(Activity activity) {
		PhoneInformation.mActivity = activity;		
	}
    
    public String getAndroidId() {
    	// "0" is returned when the setting is null or the lookup throws.
    	String androidID = "0";

    	try {
			androidID = Settings.Secure.getString(mActivity.getContentResolver(),
			        Settings.Secure.ANDROID_ID);
			if (androidID == null) {
				androidID = "0";
			}

		} catch (Exception e) {
			MoboLogger.getInstance().error("PhoneInformation", "getAndroidId Error: " + e.getMessage());
		}
    	
    	return androidID;
    }

    public String getAndroidVersion() {
    	// Returns the os.version system property as is, which can be null.
    	String version = System.getProperty("os.version");
        return version;
    }

	public String getCarrier() {
		// Uses the cached TelephonyManager without a try block; getTelco is the variant that
		// catches exceptions.
		String carrierName = telephonyManager.getNetworkOperatorName();
        return carrierName;
	}
	
    public String getDeviceId() {
	   /*
	    * Pseudo-Unique ID built from the device identifiers
        */
    	String id = getUniqueId();    	
    	// Falls back to the raw Android ID only when getUniqueId returns null.
    	if (id == null) {
	    	String androidID = Settings.Secure.getString(mActivity.getContentResolver(),
			        Settings.Secure.ANDROID_ID);
	    	id =  androidID;
    	}
    	
    	return id;
    }    
    
    /**
     * Builds the device Bundle. Each value that is exactly "" becomes "empty", while a null value
     * is passed through. Each getter is called twice, once for the test and once for the value.
     * The first nine entries are also stored into ChannelInfo; the package name, SDK version and
     * Build fields go only into the Bundle.
     */
    public Bundle getDeviceInfo() {
    	Bundle data = new Bundle();
    	// Calling getDeviceId twice recomputes the id; the same inputs give the same hashes and so
    	// the same id.
    	String deviceId = "".equals(getInstance().getDeviceId()) ? "empty" : getInstance().getDeviceId();
    	String channel = "".equals(LanguageUtil.getInstance(mActivity).getChannel()) ? "empty" : LanguageUtil.getInstance(mActivity).getChannel();
    	String version = "".equals(LanguageUtil.getInstance(mActivity).getVersionName()) ? "empty" : LanguageUtil.getInstance(mActivity).getVersionName();
    	String lang = "".equals(LanguageUtil.getInstance(mActivity).getLanguage()) ? "empty" : LanguageUtil.getInstance(mActivity).getLanguage();
    	String appName = "".equals(LanguageUtil.getInstance(mActivity).getAppName()) ? "empty" : LanguageUtil.getInstance(mActivity).getAppName();
    	String telco = "".equals(getInstance().getCarrier()) ? "empty" : getInstance().getCarrier();
    	String userAgent = "".equals(getInstance().getUserAgent()) ? "empty" : getInstance().getUserAgent();
    	String phoneIP = "".equals(getInstance().getPhoneIp()) ? "empty" : getInstance().getPhoneIp();
    	String pckName = mActivity.getPackageName();
    	
    	data.putString("channel", channel);
    	ChannelInfo.getInstance().setChannel(channel);
    	data.putString("version", version);
    	ChannelInfo.getInstance().setVersion(version);
    	data.putString("lang", lang);
    	ChannelInfo.getInstance().setLanguage(lang);
    	data.putString("device_id", deviceId);
    	ChannelInfo.getInstance().setDeviceId(deviceId);
    	data.putString("app", appName);
    	ChannelInfo.getInstance().setAppName(appName);
    	data.putString("telco", telco);
    	ChannelInfo.getInstance().setTelco(telco);
    	data.putString("user_agent", userAgent);
    	ChannelInfo.getInstance().setUserAgent(userAgent);
    	// The platform is fixed to "android" rather than read from the device.
    	data.putString("platform", "android");
    	ChannelInfo.getInstance().setPlatform("android");
    	data.putString("ip_user", phoneIP);
    	ChannelInfo.getInstance().setIpUser(phoneIP);
    	data.putString("package_name", pckName);

    	data.putString("sdk_version", mActivity.getResources().getString(R.string.mobosdk_ver));
    	data.putString("brand", android.os.Build.BRAND);
    	data.putString("model", android.os.Build.MODEL);
    	data.putString("manufacturer", android.os.Build.MANUFACTURER);
    	return data;
    }

	/**
	 * Exceptions from TelephonyManager reach the caller here.
	 */
	public String getDeviceSoftwareVersion() {
		String imeNumber = telephonyManager.getDeviceSoftwareVersion();
        return imeNumber;
	}
	
    public String getDeviceToken() {
        return deviceToken;
    }
    
    public String getImeiNumber() {
		// Returns TelephonyManager.getDeviceId directly, with no fallback or exception handling.
		String imeNumber = telephonyManager.getDeviceId();
        return imeNumber;
	}

    /**
     * Scans the enabled providers in the order LocationManager lists them and uses the first one
     * with a last known location. It returns "" when none has one or when any step throws. Only
     * slot 0 of gps is used.
     */
    public String getLatitude() {
	   try {                
           LocationManager lm = (LocationManager) mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
           List<String> providers = lm.getProviders(true);

           /* Use the first enabled provider that has a last known location */
           Location l = null;

           for (int i=0; i<providers.size(); i++) {
                   l = lm.getLastKnownLocation(providers.get(i));
                   // The first non-null location wins, so later providers are never queried.
                   if (l != null) break;
           }

           double[] gps = new double[2];
           String lat = "";
           if (l != null) {
                   gps[0] = l.getLatitude();                       
                   lat = Double.toString(gps[0]);
           }

           return lat;
           
   } catch (Exception e) {
   	MoboLogger.getInstance().error("PhoneInformation", "getLatitude Error: " + e.getMessage());
   }
   return "";
	}

    public String getLocate() {
        // The country code of the resources' locale, for example "US" for en_US; it is "" when the
        // locale has no country.
        return mActivity.getResources().getConfiguration().locale.getCountry();
    }
	public String getLongitude() {
	   // Same provider scan as getLatitude, but it reads the longitude into slot 1.
	   try {                
           LocationManager lm = (LocationManager) mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
           List<String> providers = lm.getProviders(true);

           /* Use the first enabled provider that has a last known location */
           Location l = null;

           for (int i=0; i<providers.size(); i++) {
                   l = lm.getLastKnownLocation(providers.get(i));
                   if (l != null) break;
           }

           double[] gps = new double[2];
           String lng = "";
           if (l != null) {
                   gps[1] = l.getLongitude();
                   lng = Double.toString(gps[1]);
           }

           return lng;
           
   } catch (Exception e) {
   	MoboLogger.getInstance().error("PhoneInformation", "getLongitude Error: " + e.getMessage());
   }
   return "";
	}

    public String getMacAddress() {
    	// "" is returned if the lookup throws; WifiInfo itself may still return null.
    	String macAddress = "";
    	try {
    		WifiInfo wInfo = wifiManager.getConnectionInfo();
			macAddress = wInfo.getMacAddress();
		} catch (Exception e) {
			MoboLogger.getInstance().error("PhoneInformation", "getMacAddress Error: " + e.getMessage());
		}
        return macAddress;
    }
    
    public String getPhoneIp() {
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
	    String ip = Formatter.formatIpAddress(ipAddress);  
        return ip;
	}
    
    public String getPhoneNumber() {
		// Can be null or empty when the SIM does not expose a number.
		String mPhoneNumber = telephonyManager.getLine1Number();
		return mPhoneNumber;
	}

	public String getSIMSerialNumber() {
			// "0" is returned when the serial is null or the call throws, so callers get a
			// non-null string.
			String simSerialNumber = "0";
		try {
			simSerialNumber = telephonyManager.getSimSerialNumber();
		} catch (Exception e) {
			MoboLogger.getInstance().error("PhoneInformation", "getSIMSerialNumber Error: " + e.getMessage());
		}
			if (simSerialNumber == null) {
				simSerialNumber = "0";
			}
		return simSerialNumber;
	}

    public String getSettingISO3Language() {
        // Three-letter code of the default locale's language, for example "eng" for English.
        return Locale.getDefault().getISO3Language();
    }

    public String getSettingLanguage() {
    	// Two-letter code of the default locale's language, for example "en".
    	return Locale.getDefault().getLanguage();
    }

	/**
	 * get the hexa format of an integer as blocks of four digits, e.g. 0000-00ff
	 * -- the separator is (dash)
	 * @param v
	 * @return
	 */
	public String getStringIntegerHexBlocks(int v) {
	
    	// Example: v = 255 gives "ff", which is padded to "000000ff". The loop then walks from the
    	// right and prefixes a dash after every fourth digit, giving "-0000-00ff", and the leading
    	// dash is stripped to give "0000-00ff". Negative values show as two's complement, so -1
    	// gives "ffff-ffff".
    	String hexa = "";
    	String idEncoded = "";
    	    	
   		// toHexString gives at most eight digits, so the padding array below never has a negative
   		// length.
   		hexa = Integer.toHexString(v);

   		//left-pad with zeros to 8 hex digits
   		char[] add = new char[8-hexa.length()];
   		Arrays.fill(add, '0');
   		hexa = new String(add) + hexa;
   			
   		int count = 0;
	    for(int i=hexa.length()-1;i>=0;i--) {	    	
	    	count++;
	    	idEncoded = hexa.substring(i, i+1) + idEncoded;
	    	if (count == 4) {
	    		idEncoded = "-" + idEncoded;	    		
	    		count = 0;
	    	}
	    }
	    // With exactly eight digits the loop always ends with a leading dash, which is removed
	    // here.
	    if (idEncoded.startsWith("-")) {
	    	idEncoded = idEncoded.substring(1, idEncoded.length());
	    }
	    return idEncoded;
	}

    
    /**
     * Despite the name, reads TelephonyManager.getDeviceId. It returns "" if the call throws, and
     * null is logged but still returned, which getUniqueId then replaces.
     */
    public String getSubscriberId() {
		String deviceId = "";
		try {
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			MoboLogger.getInstance().error("PhoneInformation", "getSubscriberId Error: " + e.getMessage());
		}
		
		if (deviceId == null) {
			MoboLogger.getInstance().error("PhoneInformation", "device ID is unavailable");
		}
		return deviceId;
	}

    /**
     * Gets a fresh TelephonyManager from the application context instead of the cached one, and
     * returns "" if that throws.
     */
    public String getTelco () {
		TelephonyManager tm = null;
		String carrierName = "";
		try {
			tm = (TelephonyManager) mActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = tm.getNetworkOperatorName();
		} catch (Exception e) {
			MoboLogger.getInstance().error("PhoneInformation", "getTelco Error: " + e.getMessage());
		}
       
		
        return carrierName;
	}
	
	public String getTelco_id() {
		TelephonyManager tm = null;
		String mcc = "";
		try {
			tm = (TelephonyManager) mActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// getSimOperator gives the SIM provider's MCC+MNC digits, or "" on failure.
			mcc = tm.getSimOperator();
		} catch (Exception e) {
			MoboLogger.getInstance().error("PhoneInformation", "getTelco_id Error: " + e.getMessage());
		}
        return mcc;
	}
	
    public String getUserAgent() {
    	String userAgent;
        userAgent = System.getProperty("http.agent");     
        // Appends the SDK version from resources to the platform http.agent string, separated by
        // "|Mobo SDK ".
        userAgent = userAgent + "|Mobo SDK " + mActivity.getResources().getString(R.string.mobosdk_ver);
        return userAgent;
    }

    public boolean isHaveSim() {
    	// Relies on getSIMSerialNumber, which substitutes "0" for a missing or failing serial.
    	String serial = getSIMSerialNumber();
    	
    	if (serial != null) {
    		return true;
    	}		
    	return false;
	}
    
	/**
	 * Uses the activity passed in rather than mActivity. Only a network in the CONNECTED state
	 * counts; connecting or no active network returns false.
	 */
	public boolean isOnline(Activity activity) {
    	ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
