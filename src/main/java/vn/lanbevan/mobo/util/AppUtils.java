/*
 * Collects device and account identifiers on Android. getDeviceHash combines the IMEI from
 * getImei, the Wi-Fi MAC from getMacAddress2, the SIM serial, the Android ID and Build.SERIAL into
 * one hashed string, putting "0" in place of most missing pieces. getAccountEmails joins the
 * account names that look like email addresses. fetchAdvertisingId reads the advertising ID on a
 * background AsyncTask and hands it to an AdIdCallback from onPostExecute.
 */
package vn.lanbevan.mobo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.regex.Pattern;

import vn.lanbevan.mobo.common.MoboLogger;

public class AppUtils {

    public static String getAccountEmails(Context pContext){
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        String emails = "";
        Account[] accounts = AccountManager.get(pContext).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String email = account.name;
                if(!emails.contains(email)){
                    // The separator is added only once something is already in the string, so the
                    // result never starts with "-".
                    if(!emails.equals("")) emails += "-";
                    emails += email;
                }
            }
        }
        return emails;
    }

    /**
     * The order of the parts and the "-" separators fix the hash input, so reordering or adding a
     * part changes the hash for every device.
     */
    public static String getDeviceHash(Context pContext){
        String simID = ((TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if(TextUtils.isEmpty(simID)){simID="0";}

        String deviceId = getImei(pContext);

        String serial = Build.SERIAL;

        String macAddress = getMacAddress2(pContext);
        if (TextUtils.isEmpty(macAddress)) {macAddress = "0";}

        // Stays "0" if the lookup throws.
        String androidId = "0";
        try{
            androidId = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e){
            MoboLogger.getInstance().error("DeviceInfo","getDeviceID2 Error: "+e.getMessage());
        }

        return HashUtils.hash( deviceId + "-"+androidId+"-"+macAddress+"-"+simID+"-"+serial);
    }


    /**
     * Returns "0" instead of an empty or null device id, so the hash input always has a token in
     * this position.
     */
    public static String getImei(Context mContext){
        String deviceId = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {deviceId = "0";}

        return deviceId;
    }

    /**
     * Returns "0" when the lookup throws; a null from getMacAddress is passed through, and
     * getDeviceHash turns empty values into "0".
     */
    public static String getMacAddress2(Context mContext){
        String macAddress="0";
        try{
            WifiManager wifiMan = (WifiManager) mContext.getSystemService( Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        }catch (Exception e){
            MoboLogger.getInstance().error("DeviceInfo","getMacAddress Error: "+e.getMessage());
        }
        return macAddress;
    }

    /**
     * The app's Linux user id.
     */
    public static String getUid(Activity activity){
        return String.valueOf(activity.getApplicationInfo().uid);
    }

    /**
     * Android release and API level, e.g. "Android 14 (API 34)".
     */
    public static String getOsInfo(Activity activity){
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public interface AdIdCallback{
        void onAdIdReceived(String adId);
    }

    /**
     * Starts the lookup and returns at once; the callback gets the ID later, or "0" on failure.
     * AsyncTask requires execute to be called on the main thread.
     */
    public static void fetchAdvertisingId(Context pContext, AdIdCallback pAdIdCallback) {
        AdIdTask task = new AdIdTask(pAdIdCallback);
        task.execute(pContext);
    }

    private static class AdIdTask extends AsyncTask<Context,Void,String> {
        AdIdCallback listener =null;
        public AdIdTask(AdIdCallback pListener) {
            listener = pListener;
        }
        /**
         * Runs off the main thread because getAdvertisingIdInfo blocks and refuses to run on the
         * main thread; any exception is logged and yields null.
         */
        protected String doInBackground(Context... args) {
            String idStr = null;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(args[0]);
                idStr = adInfo.getId();
            } catch (Exception e) {
                MoboLogger.getInstance().error("DeviceInfo","getAdId Error: "+e.getMessage());
                idStr =null;
            }
            return idStr;
        }

        /**
         * Runs on the main thread and maps null to "0", so the callback never receives null.
         */
        protected void onPostExecute(String adId) {
            MoboLogger.getInstance().debug("deviceinfo","adv == "+adId);
            if(listener!=null){
                listener.onAdIdReceived(adId == null ? "0" : adId);
            }
            super.onPostExecute(adId);
        }
    }
}
