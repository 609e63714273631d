/*
 * Keeps one shared client whose static url, prefix and time offset are set by other code and read
 * by every instance method. The public methods only name the remote function and pair up their
 * arguments. call merges those pairs with a copy of the common parameters, encodes the form body,
 * sends it through HTTPUtils.sendHttpRequestRetry and reposts the outcome through a main-looper
 * Handler. setUrl and setParams must run before the first request, because call reads url and
 * params when it builds the request. timeOffset is only stored here, for other code to read.
 */
package vn.lanbevan.mobo.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Client of the SDK account API (the graph host). Every call POSTs to
 * {graph}?control=api&func=NAME with a form body holding the common parameters given by setParams,
 * the dialling prefix and the call's own parameters. The raw reply, a JSON envelope
 * {"code","message","data"}, is handed to the listener on the main thread.
 */
public class MoboAPI {
    private final static String TAG = "MoboAPI";

    private static MoboAPI instance = null;
    /**
     * Empty until setUrl runs; a request sent before that goes to a path that starts with
     * "?control=api" and has no host.
     */
    private static String url = "";
    private static String prefix = "";
    /**
     * Server time minus device time, in seconds. -2000L until the NTP call has answered.
     */
    private static long timeOffset = -2000L;

    /**
     * Never changed in place: setParams swaps in a new copy and call copies it again, so
     * per-request values stay out of the common set.
     */
    private Bundle params = new Bundle();

    private MoboAPI() {
    }

    public static MoboAPI getInstance() {
        if (instance == null)
            instance = new MoboAPI();
        return instance;
    }

    public static void setUrl(String graphUrl) {
        url = graphUrl;
    }

    /**
     * Takes the "(+84)" form shown by the country row and keeps the digits only.
     */
    public static void setPrefix(String countryCode) {
        if (countryCode == null) {
            prefix = "";
            return;
        }
        // Only the "(+" and ")" marks are removed, then the ends are trimmed: " (+1) " becomes
        // "1", and a plain "84" passes unchanged.
        prefix = countryCode.replace("(+", "").replace(")", "").trim();
    }

    public static long getTimeOffset() {
        return timeOffset;
    }

    public static void setTimeOffset(long offset) {
        timeOffset = offset;
    }

    /**
     * Replaces the common parameters sent with every request.
     */
    public void setParams(Bundle data) {
        // A null Bundle keeps the previous common parameters; because the Bundle is copied, later
        // edits to the caller's Bundle are not sent.
        if (data != null)
            params = new Bundle(data);
    }

    /**
     * Created when the client is built and bound to the main looper, so listener callbacks always
     * run on the UI thread, whatever thread HTTPUtils answers on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void call(String func, final ResultListener<String> callback, String... pairs) {
        Bundle data = new Bundle(params);
        // The prefix goes in before the call's pairs, so a pair named "prefix" would replace it.
        if (prefix.length() > 0)
            data.putString("prefix", prefix);
        // pairs are read as key, value, key, value; a trailing key with no value is ignored, and a
        // key given twice keeps its later value. A null value is stored too. Because the body loop
        // skips nulls, it hides a common parameter of the same name: registerQuickly(null, cb)
        // sends no "phone" field at all.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        String body = "";
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value == null)
                continue;
            try {
                // Only values are URL-encoded, keys go in raw, and every field ends with "&":
                // phone "0912 345" gives "phone=0912+345&", and with no fields the body stays
                // empty.
                body = body + key + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8") + "&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String path = url + "?control=api&func=" + func;
        // A user_agent common parameter "X" is sent as "X | Mobo SDK"; without one, the header is
        // just "Mobo SDK".
        String userAgent = data.getString("user_agent");
        MoboLogger.getInstance().debug(TAG, "goto api ~~> " + func);
        HTTPUtils.sendHttpRequestRetry("User-agent", userAgent == null ? "Mobo SDK" : userAgent + " | Mobo SDK",
                path, body, "POST", new ResultListener<String>() {
                    @Override
                    public void onSuccess(final String result) {
                        handler.post(new Runnable() {
                            public void run() {
                                // The null check runs on the main thread, so a null listener makes
                                // the call fire-and-forget.
                                if (callback != null)
                                    callback.onSuccess(result);
                            }
                        });
                    }

                    @Override
                    public void onFail(final String reason) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (callback != null)
                                    callback.onFail(reason);
                            }
                        });
                    }
                }, 1);
    }

    // ------------------------------- DEVICE -------------------------
    public void getNtp(ResultListener<String> callback) {
        // Takes no parameters of its own, so only the common ones and the prefix are posted.
        call("getNtp", callback);
    }

    public void sendInformation(String type, String env, String firstInstall, String deviceIdentity,
                                String countryInfo, long deviceTime, ResultListener<String> callback) {
        // deviceTime goes as its decimal string and deviceIdentity under the short key "di"; a
        // null string argument leaves its field out of the body.
        call("sendInformation", callback, "type", type, "env", env, "first_install", firstInstall,
                "di", deviceIdentity, "country_info", countryInfo, "device_time", String.valueOf(deviceTime));
    }

    public void sendTracking(int type, ResultListener<String> callback) {
        // The int type is sent as its decimal text, so 3 becomes "3".
        call("sendTracking", callback, "type", String.valueOf(type));
    }

    public void updateChannel(String channel, String referrer, String token, ResultListener<String> callback) {
        call("updateChannel", callback, "channel", channel, "referrer", referrer, "access_token", token);
    }

    public void sendGameInfo(String token, String gameInfo, String deviceToken, String env,
                             ResultListener<String> callback) {
        call("sendGameInfo", callback, "access_token", token, "info", gameInfo, "device_token", deviceToken,
                "env", env);
    }

    public void trackAppsFlyer(String appsflyerId, String token, ResultListener<String> callback) {
        call("trackAppsFlyer", callback, "appsflyer_id", appsflyerId, "access_token", token);
    }

    public void getServerList(ResultListener<String> callback) {
        call("getServerList", callback);
    }

    public void getPhoneCode(ResultListener<String> callback) {
        call("getPhoneCode", callback);
    }

    // ------------------------------- ACCOUNT -------------------------
    public void authorizeDevice(String token, ResultListener<String> callback) {
        // The token goes under "access_token", the same key that every token-taking call here
        // uses.
        call("authorizeDevice", callback, "access_token", token);
    }

    public void getLoginAccount(ResultListener<String> callback) {
        call("getLoginAccount", callback);
    }

    public void registerQuickly(String phone, ResultListener<String> callback) {
        call("registerQuickly", callback, "phone", phone);
    }

    public void registerGuest(ResultListener<String> callback) {
        call("registerGuest", callback);
    }

    public void authorize(String phone, String password, ResultListener<String> callback) {
        call("authorize", callback, "phone", phone, "password", password);
    }

    public void authorizeServiceMap(String phone, String password, String token, ResultListener<String> callback) {
        call("authorizeServiceMap", callback, "phone", phone, "password", password, "access_token", token);
    }

    public void logout(String token, ResultListener<String> callback) {
        call("logout", callback, "access_token", token);
    }

    public void getUserInfo(String token, ResultListener<String> callback) {
        call("getUserInfo", callback, "access_token", token);
    }

    public void checkLevel(String token, ResultListener<String> callback) {
        call("checkLevel", callback, "access_token", token);
    }

    public void checkPhoneService(String phone, ResultListener<String> callback) {
        call("checkPhoneService", callback, "phone", phone);
    }

    public void checkPhone(String phone, ResultListener<String> callback) {
        call("checkPhone", callback, "phone", phone);
    }

    public void sendActiveCode(String phone, String token, ResultListener<String> callback) {
        call("sendActiveCode", callback, "phone", phone, "access_token", token);
    }

    public void activateAccount(String userId, String pin, String password, String token,
                                ResultListener<String> callback) {
        // userId is sent under the key "mobo_id", matching changePassword and authorizeService.
        call("activateAccount", callback, "mobo_id", userId, "pin", pin, "password", password,
                "access_token", token);
    }

    public void sendForgetCode(String phone, ResultListener<String> callback) {
        call("sendForgetCode", callback, "phone", phone);
    }

    public void forgotPassword(String pin, String newPassword, String phone, ResultListener<String> callback) {
        // The new password goes under "password"; changePassword sends the old one beside it under
        // "old_password".
        call("forgotPassword", callback, "pin", pin, "password", newPassword, "phone", phone);
    }

    public void changePassword(String userId, String oldPassword, String newPassword, String token,
                               ResultListener<String> callback) {
        call("changePassword", callback, "mobo_id", userId, "old_password", oldPassword,
                "password", newPassword, "access_token", token);
    }

    // ------------------------------- FACEBOOK -------------------------
    public void authorizeFacebook(String fbToken, ResultListener<String> callback) {
        call("authorizeFacebook", callback, "fb_token", fbToken);
    }

    public void authorizeFacebookV2(String fbToken, ResultListener<String> callback) {
        call("authorizeFacebookV2", callback, "fb_token", fbToken);
    }

    public void registerFacebook(String fbToken, String phone, ResultListener<String> callback) {
        call("registerFacebook", callback, "fb_token", fbToken, "phone", phone);
    }

    public void mapFacebookAccount(String phone, String password, String fbToken, ResultListener<String> callback) {
        call("mapFacebookAccount", callback, "phone", phone, "password", password, "fb_token", fbToken);
    }

    // ------------------------------- SERVICE (game accounts) -------------------------
    public void listService(String token, ResultListener<String> callback) {
        call("listService", callback, "access_token", token);
    }

    public void addService(String token, String name, ResultListener<String> callback) {
        call("addService", callback, "access_token", token, "name", name);
    }

    public void authorizeService(String tokenLogin, String moboId, String moboServiceId, String token,
                                 ResultListener<String> callback) {
        // The login token and the access token are separate fields, "token_login" and
        // "access_token".
        call("authorizeService", callback, "token_login", tokenLogin, "mobo_id", moboId,
                "mobo_service_id", moboServiceId, "access_token", token);
    }
}
