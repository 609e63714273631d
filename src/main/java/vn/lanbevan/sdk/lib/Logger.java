/*
 * Gates Android logcat output and remote log upload behind two process-wide flags whose values
 * come from a server. Constructing with a non-empty device id sends a POST to the device status
 * endpoint. Its asynchronous reply sets mEnableLog and mUpload, so d, e, i, v and w stay silent
 * until that reply arrives, and the result applies to every instance once it does. Each level
 * method writes to logcat when logging is enabled and, separately, passes the tag and message to
 * sendLog when uploading is enabled.
 */
package vn.lanbevan.sdk.lib;

import android.util.Log;

import java.net.URLEncoder;

import vn.lanbevan.mobo.model.ModelLog;

public class Logger {
    /**
     * Static, so flags set by one instance's status request apply to all Logger instances.
     */
    private static boolean mUpload = false;
    private final static String TAG = "Logger";
    private static boolean mEnableLog = false;
    /**
     * Static base for both endpoints; setDomainURL replaces it for every instance, and only
     * requests built after that call use the new value.
     */
    private static String URL_LOG = "http://log.example:6868";
    private static String deviceId;
    private String sdkVersion;

    public Logger(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public Logger(String deviceId, String sdkVersion) {
        this.sdkVersion = sdkVersion;
        // With a null or empty id no status request is made, so both flags keep their current
        // values, which start as false.
        if (deviceId == null || "".equals(deviceId)) {
            return;
        }
        this.deviceId = deviceId;
        requestLogStatus();
    }

    private void requestLogStatus() {
        String url = URL_LOG + "/sdk-web-api/api/log/device";
        try {
            url = url + "?device_id=" + URLEncoder.encode(deviceId) + "&sdk_version=" + URLEncoder.encode(sdkVersion);
            HTTPUtils.sendHttpRequest(url, "POST", new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d(TAG, "Success result = " + result);
                    Message msg = Message.fromJson(result, Message.class);
                    if (msg != null) {
                        ModelLog modelLog = msg.getDataObject(ModelLog.class);
                        // When the status is missing, the else branch clears both flags. When it
                        // is present, each flag can only be set to true here, so a status of 0
                        // keeps an earlier true.
                        if(modelLog != null && modelLog.getStatus() != null) {
                            if (modelLog.getStatus() == 1) {
                                Log.d(TAG, "log status = " + modelLog.getStatus());
                                mEnableLog = true;
                            }
                            if (modelLog.getUpload() == 1) {
                                Log.d(TAG, "log status = " + modelLog.getStatus());
                                mUpload = true;
                            }
                        } else {
                            mEnableLog = false;
                            mUpload = false;
                        }
                    }
                }

                @Override
                public void onFail(String error) {
                    // A failed request turns off logcat output but leaves mUpload as it was.
                    mEnableLog = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendLog(final String tag, final String msg) {
        String url = URL_LOG + "/sdk-web-api/api/log/data/";
        try {
            final String android = URLEncoder.encode(tag, "UTF-8");
            // The sdk_version pair is added before encoding, so its & and = become %26 and %3D
            // inside the message text rather than forming a separate query parameter.
            final String message = URLEncoder.encode(msg + "&sdk_version=" + this.sdkVersion, "UTF-8");
            // Only the Tag: part sits under the android parameter. The Msg: part follows an & as
            // its own query token, for example ?android=Tag:A&Msg:hi%26sdk_version%3D… for tag A
            // and message hi.
            url = url + "?android=" + "Tag:" + android + "&" + "Msg:" + message;
            final String logMsg = "Tag:" + android + " " + "I" + " " + message;
            HTTPUtils.sendHttpRequest(url, "POST", new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("ServerLog", logMsg);
                }

                @Override
                public void onFail(String error) {
                    Log.e(TAG, "Error: " + error);
                }
            });
        } catch (Exception e) {
            // Encoding or request setup failures are logged to logcat and not rethrown, so callers
            // of the level methods never see them.
            Log.d(TAG, "Send log error: " + e.getMessage());
        }
    }

    public void d(String tag, String msg) {
        if (mEnableLog) {
            Log.d(tag, msg);
        }
        if (mUpload) {
            sendLog(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        if (mEnableLog) {
            Log.e(tag, msg);
        }
        if (mUpload) {
            sendLog(tag, msg);
        }
    }

    public void i(String tag, String msg) {
        if (mEnableLog) {
            Log.i(tag, msg);
        }
        if (mUpload) {
            sendLog(tag, msg);
        }
    }

    public void setDomainURL(String url){
        URL_LOG = url;
    }

    public void v(String tag, String msg) {
        if (mEnableLog) {
            Log.v(tag, msg);
        }
        if (mUpload) {
            sendLog(tag, msg);
        }
    }

    public void w(String tag, String msg) {
        if (mEnableLog) {
            Log.w(tag, msg);
        }
        if (mUpload) {
            sendLog(tag, msg);
        }
    }
}
