/*
 * Builds requests for a chat, friend and game backend and hands the raw response text to a
 * caller's ResultListener. Each public method puts a "command" name into a Bundle and formats a
 * JSON payload with String.format. Most methods RC4-encrypt that payload with the key
 * createPrivateKey stores in ModelMoboChat, while the game methods only Base64-encode it. The
 * Bundle passes through one of four thin wrappers to post, which form-encodes it and sends it
 * through HTTPUtils with three attempts or one. Replies return through a shared Handler that
 * checks the server code before calling the listener, so createPrivateKey must run before any
 * encrypted request.
 */
package vn.lanbevan.mobo.sdk.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ChannelInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.util.LanguageUtil;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Used as one shared instance from getInstance. Every request method reads the current user's id
 * and token from ModelMoboUserInfo at call time, so a request uses whatever values that model
 * holds at that moment.
 */
public class ChatAPI {
    /**
     * Read once when the class loads, so the base address and the three endpoints derived from it
     * never follow a later change in ModelDomain.
     */
    private final static String URL = ModelDomain.getInstance().getUrlMoboApi();
    private final static String URL_GAME = URL + "/game";
    private final static String URL_CHAT = URL + "/chat";
    private final static String URL_FRIEND = URL + "/friend";
    private final static String TAG = "ChatAPI";

    private static ChatAPI instance = null;
    /**
     * Passed to post, where RETRY becomes three attempts and NON_RETRY a single attempt.
     */
    private final static boolean RETRY = true;
    private final static boolean NON_RETRY = false;

    /**
     * Built once at class load and sent as the "User-agent" header on every request, with " | Mobo
     * SDK" appended to the device's own string.
     */
    private static final String userAgent = PhoneInformation.getInstance().getUserAgent() + " | Mobo SDK";

    private ChatAPI() {
    }

    /**
     * Creates the instance on the first call and returns it afterwards. That first call also
     * constructs _handler, so it fixes which thread receives every listener callback.
     */
    public static ChatAPI getInstance() {
        if (instance == null)
            instance = new ChatAPI();
        return instance;
    }

    /**
     * Posts to the base address, which the user and friend-action commands use. callChatApi,
     * callFriendApi and callGameApi differ only in the path they append.
     */
    private void call(Bundle data, final ResultListener<String> callback, boolean retry) {
        post(URL, data, callback, retry);
    }

    private void callGameApi(Bundle data, final ResultListener<String> callback, boolean retry) {
        post(URL_GAME, data, callback, retry);
    }

    private void callChatApi(Bundle data, final ResultListener<String> callback, boolean retry) {
        post(URL_CHAT, data, callback, retry);
    }

    private void callFriendApi(Bundle data, final ResultListener<String> callback, boolean retry) {
        post(URL_FRIEND, data, callback, retry);
    }

    /**
     * Turns the Bundle into a form-urlencoded body and posts it. Both outcomes are forwarded to
     * _handler instead of calling the listener directly from the HTTPUtils callback.
     */
    private void post(final String url, final Bundle data, final ResultListener<String> callback, boolean retry) {
        String body = "";
        // Keys come out in the Bundle's own order, so the order of fields in the body is not
        // fixed.
        Set<String> keys = data.keySet();
        for (String key : keys) {
            String value = "";
            String bValue = data.getString(key);
            try {
                // Every value is encoded here, including "data", which the request methods have
                // already encoded once. Any reserved character in it is therefore encoded twice;
                // for example "+" becomes "%2B" and then "%252B". Java always supports UTF-8, so
                // the catch never leaves a value empty in practice.
                value = URLEncoder.encode(bValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Each pair ends with "&", so the body keeps a trailing "&". For example, two keys
            // give "command=X&token=abc&".
            body = body + key + "=" + value + "&";
        }
        // Kept so the failure path and _handler can search the sent body for the U_GET_USER_INFO
        // command.
        final String request = body;
        // The listener below wraps the reply in a MeHandlerMessage for _handler. The last argument
        // is 3 when a retry was requested and 1 otherwise.
        HTTPUtils.sendHttpRequestRetry("User-agent", userAgent, url, body, "POST", new ResultListener<String>() {

            @Override
            public void onSuccess(String result) {
                // With no listener, a success is dropped here and never reaches _handler, so the
                // handler's success branch can rely on callBack being set.
                if (callback != null) {
                    MeHandlerMessage handlerMessage = new MeHandlerMessage();
                    handlerMessage.callBack = callback;
                    handlerMessage.request = request;
                    handlerMessage.result = result;
                    android.os.Message msg = new android.os.Message();
                    msg.obj = handlerMessage;
                    _handler.sendMessage(msg);
                }
            }

            @Override
            public void onFail(String result) {
                // This is a plain substring test over the whole form body. Every failed request
                // except the user-info one raises an SDK notification with code -4, before the
                // listener hears of the failure through _handler.
                if (!request.contains("U_GET_USER_INFO")) {
                    MoboSDK.getInstance().onSdkNotify("LoginSDK", -4, "");
                }
                // Unlike the success path, the failure message is queued even when callback is
                // null. _handler checks for null before calling onFail.
                MeHandlerMessage handlerMessage = new MeHandlerMessage();
                handlerMessage.callBack = callback;
                handlerMessage.request = request;
                handlerMessage.result = result;
                android.os.Message msg = new android.os.Message();
                msg.obj = handlerMessage;
                // An arg1 of -1 is the only failure marker. A new Message has arg1 0, which
                // _handler treats as success.
                msg.arg1 = -1;
                _handler.sendMessage(msg);
            }

        }, retry ? 3 : 1);
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the singleton. The first
     * getInstance call must therefore run on a thread that has a Looper, such as the main thread,
     * and all listeners are called on that thread.
     */
    private Handler _handler = new Handler(new Handler.Callback() {

        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(android.os.Message msg) {
            MeHandlerMessage handlerMsg = (MeHandlerMessage) msg.obj;
            // On failure, the raw failure text goes to onFail without any parsing.
            if (msg.arg1 == -1) {
                if (handlerMsg.callBack != null) {
                    handlerMsg.callBack.onFail(handlerMsg.result);
                }
            } else if (handlerMsg != null) {
                // On success, the body is parsed into vn.lanbevan.sdk.lib.Message only to read its
                // code; the listener still receives the unparsed text.
                vn.lanbevan.sdk.lib.Message responseMsg = vn.lanbevan.sdk.lib.Message.fromJson(handlerMsg.result,
                        vn.lanbevan.sdk.lib.Message.class);
                // If parsing yields null, neither onSuccess nor onFail runs, and the caller gets
                // no answer at all.
                if (responseMsg != null) {
                    // A code of "-7" for an active user is swallowed: neither branch below calls
                    // the listener. If the user is not active, a -7 reply goes to onSuccess like
                    // any other response.
                    if ("-7".equals(responseMsg.getCode()) && ModelMoboUserInfo.getInstance().isUserActive()) {
                        // The user-info request always sets the logout flag. Any other request
                        // sets it only once user info has been loaded, and otherwise the -7 reply
                        // has no effect at all.
                        if (handlerMsg.request.contains("U_GET_USER_INFO")) {
                            ModelMoboChat.getInstance().setLogout(true);
                            MoboLogger.getInstance().error(TAG, "User logout on another device [Code = -7]");
                        } else if (ModelMoboChat.getInstance().isGetUserInfoDone()) {
                            ModelMoboChat.getInstance().setLogout(true);
                            MoboLogger.getInstance().error(TAG, "User logout on another device [Code = -7]");
                        }
                    } else {
                        // callBack is non-null here because the success path only posts a message
                        // when a listener was given.
                        handlerMsg.callBack.onSuccess(handlerMsg.result);
                    }
                }
            }
            return true;
        }

    });

    // ------------------------------- USER -------------------------
    public void createPrivateKey() {
        // Derives the RC4 key used by every encrypted request. The token and user id are joined,
        // Base64-encoded without line breaks, hashed with SecurityUtils.getMD5 and cut to the
        // first 10 characters. The key is stored in ModelMoboChat rather than recomputed, so this
        // must run after login and again whenever the token or id changes. Java string joining
        // turns a null token or id into the text "null".
        String accessToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String key = Base64.encodeToString((accessToken + userId).getBytes(), Base64.NO_WRAP);
        key = SecurityUtils.getMD5(key);
        key = key.substring(0, 10); // Get first 10 characters
        ModelMoboChat.getInstance().setPrivateKey(key);
    }

    // ------------------------------- USER -------------------------
    public void userCounter(int type, ResultListener<String> callback) throws Exception {
        // Sends U_COUNTER to the base address with a single attempt. It is the only request that
        // adds a "version" form field.
        MoboLogger.getInstance().debug(TAG, "goto api ~~> userCounter");
        Bundle data = new Bundle();
        data.putString("command", "U_COUNTER");

        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        // Values are inserted by String.format without JSON escaping. Here type is unquoted, so 5
        // gives {"type":5}. String arguments in every method must contain no quotes or
        // backslashes, or the payload stops being valid JSON.
        String bodyFormat = "{\"type\":%1$s}";
        String bodyData = String.format(bodyFormat, type);

        // Encrypted with the key stored by createPrivateKey, then URL-encoded; post encodes the
        // result a second time.
        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        data.putString("version", "2");
        call(data, callback, NON_RETRY);
    }


    /**
     * Requests the user's profile with up to three attempts. Its command name is what post and
     * _handler look for: its failures skip the -4 notification, and a -7 reply to it always sets
     * the logout flag.
     */
    public void getUserInfo(ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getUserInfo");
        Bundle data = new Bundle();
        data.putString("command", "U_GET_USER_INFO");

        String id = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
        String clientToken = PhoneInformation.getInstance().getDeviceToken();
        String deviceId = PhoneInformation.getInstance().getDeviceId();

        String bodyFormat = "{\"id\":\"%1$s\",\"os\":%2$s,\"env\":\"%3$s\",\"app_id\":\"%4$s\",\"device_token\":\"%5$s\"}";
        // os, env and app_id are fixed values. os is written as a bare number, while env and
        // app_id are quoted strings.
        String bodyData = String.format(bodyFormat, id, 2, "0", "1", clientToken);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        // device_id travels as a plain form field outside the encrypted payload, whereas the
        // device token goes inside it.
        data.putString("device_id", deviceId);
        call(data, callback, RETRY);
    }

    /**
     * Sends the language as a bare number, so 1 gives {"language":1}. It uses a single attempt.
     */
    public void updateUserInfo(int language, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> updateUserInfo");
        Bundle data = new Bundle();
        data.putString("command", "U_UPDATE_USER_INFO");

        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
        String bodyFormat = "{\"language\":%1$s}";
        String bodyData = String.format(bodyFormat, language);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, NON_RETRY);
    }

    /**
     * The coordinates are inserted in quotes, so the server receives them as text rather than
     * numbers. It uses a single attempt.
     */
    public void updateLocation(String longitude, String latitude, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> updateLocation");
        Bundle data = new Bundle();
        data.putString("command", "L_LOCATION_UPDATE");

        String id = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"longitude\":\"%2$s\",\"latitude\":\"%3$s\"}";
        String bodyData = String.format(bodyFormat, id, longitude, latitude);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, NON_RETRY);

    }

    /**
     * Asks the /friend endpoint for online friends with a single attempt. The payload carries only
     * the user id.
     */
    public void getFriendOnline(ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getFriendOnline");
        Bundle data = new Bundle();
        data.putString("command", "F_FRIEND_ONLINE_ALL");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\"}";
        String bodyData = String.format(bodyFormat, userId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callFriendApi(data, callback, NON_RETRY);

    }

    /**
     * Fetches offline system messages for one room from /chat with a single attempt.
     */
    public void getSystemMessagesOffline(String roomId, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getSystemMessagesOffline");
        Bundle data = new Bundle();
        data.putString("command", "C_GET_SYSTEM_MESSAGES_OFFLINE");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"room_id\":\"%2$s\"}";
        String bodyData = String.format(bodyFormat, userId, roomId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callChatApi(data, callback, NON_RETRY);

    }

    /**
     * time is written as a bare number; for example, 1000 gives "time":1000. Up to three attempts.
     */
    public void getSupportMessages(long time, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getSupportMessages");
        Bundle data = new Bundle();
        data.putString("command", "C_GET_SUPPORT_MESSAGES");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"time\":%2$s}";
        String bodyData = String.format(bodyFormat, userId, time);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callChatApi(data, callback, RETRY);

    }

    public void getSupportMessagesOffline(long time, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getSupportMessagesOffline");
        Bundle data = new Bundle();
        data.putString("command", "C_GET_SUPPORT_MESSAGES_OFFLINE");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        // Ask for messages strictly after the given time
        String bodyFormat = "{\"user_id\":\"%1$s\",\"time\":%2$s}";
        // For example, time 1000 is sent as 1001. If time is Long.MAX_VALUE, the sum wraps to
        // Long.MIN_VALUE.
        String bodyData = String.format(bodyFormat, userId, 1L + time);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callChatApi(data, callback, NON_RETRY);

    }

    /**
     * contacts is inserted without quotes, so it must already be JSON text such as an array. A
     * plain word would make the payload invalid.
     */
    public void uploadContact(String contacts, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> uploadContact");
        Bundle data = new Bundle();
        data.putString("command", "U_UPLOAD_CONTACTS");

        String id = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"id\":\"%1$s\",\"contacts\":%2$s}";
        String bodyData = String.format(bodyFormat, id, contacts);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, NON_RETRY);
    }


    // Get ConversationsSystem
    public void getSystemConversations(ResultListener<String> callback) throws Exception {
        // Lists system conversations from /chat with up to three attempts; the payload carries
        // only the user id.
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getSystemConversation");
        Bundle data = new Bundle();
        data.putString("command", "C_GET_SYSTEM_CONVERSATIONS");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\"}";
        String bodyData = String.format(bodyFormat, userId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callChatApi(data, callback, RETRY);

    }

    public void getSystemMessages(long conversationId, String conversationName, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getSystemMessages");
        Bundle data = new Bundle();
        data.putString("command", "C_GET_SYSTEM_MESSAGES");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"room_id\":\"%2$s\",\"time\":%3$s}";
        // conversationId is sent as the "time" field and conversationName as "room_id". For
        // example, (42, "sys") gives {"user_id":"u","room_id":"sys","time":42}.
        String bodyData = String.format(bodyFormat, userId, conversationName, conversationId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callChatApi(data, callback, RETRY);

    }

    /**
     * Posts to the base address, not /friend, and adds a fixed "source" of "sdk" to the payload.
     */
    public void getGeneralInfo(String friendId, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getGeneralInfo");
        Bundle data = new Bundle();
        data.putString("command", "F_GET_GENERAL_INFO");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"friend_id\":\"%2$s\",\"source\":\"sdk\"}";
        String bodyData = String.format(bodyFormat, userId, friendId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, RETRY);
    }

    // Get Group Info
    public void getGroupInfo(String roomId, ResultListener<String> callback) throws Exception {
        // Reads room details from /chat with up to three attempts, keyed by user id and room id.
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getGroupInfo");
        Bundle data = new Bundle();
        data.putString("command", "C_GET_ROOM_INFO");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"room_id\":\"%2$s\"}";
        String bodyData = String.format(bodyFormat, userId, roomId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callChatApi(data, callback, RETRY);
    }

    /**
     * Fetches the friend id list from /friend with up to three attempts.
     */
    public void getFriendIDList(ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getFriendIDList");
        Bundle data = new Bundle();
        data.putString("command", "F_GET_FRIEND_ID_LIST");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\"}";
        String bodyData = String.format(bodyFormat, userId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callFriendApi(data, callback, RETRY);

    }

    public void getFriendList(int page, int limit, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getFriendList");
        Bundle data = new Bundle();
        data.putString("command", "F_FRIEND_LIST");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"id\":\"%1$s\",\"page\":%2$s,\"limit\":%3$s}";
        // Uses the key "id" rather than "user_id", and page and limit go in as bare numbers. For
        // example, (2, 20) gives "page":2,"limit":20.
        String bodyData = String.format(bodyFormat, userId, page, limit);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, RETRY);

    }

    public void getGroupMembers(String roomId, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getGroupMembers");
        Bundle data = new Bundle();
        data.putString("command", "C_GET_GROUP_MEMBERS");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"room_id\":\"%2$s\"}";
        String bodyData = String.format(bodyFormat, userId, roomId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        // Members are fetched from /chat with up to three attempts, using the same payload shape
        // as getGroupInfo.
        callChatApi(data, callback, RETRY);

    }

    // Get Page
    public void getGroupPage(int page, ResultListener<String> callback) throws Exception {
        // The payload holds only the page number; the user is identified only by the token form
        // field.
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getGroupPage");
        Bundle data = new Bundle();
        data.putString("command", "C_GET_GROUP_PAGES");

        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"page\":%1$s}";
        String bodyData = String.format(bodyFormat, page);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        callChatApi(data, callback, RETRY);

    }

    public void getGroupPageInfo(String roomId, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> getGroupPageInfo");
        Bundle data = new Bundle();
        data.putString("command", "C_GROUP_PAGE_INFO");

        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"room_id\":\"%1$s\"}";
        String bodyData = String.format(bodyFormat, roomId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        // Page info for one room, sent to /chat with a single attempt.
        callChatApi(data, callback, NON_RETRY);

    }

    public void friendAccept(String friendId, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> friendAccept");
        Bundle data = new Bundle();
        data.putString("command", "F_FRIEND_ACCEPT");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"from\":\"%1$s\",\"to\":\"%2$s\"}";
        // "from" is the friend and "to" is the current user, the reverse of the order friendInvite
        // uses.
        String bodyData = String.format(bodyFormat, friendId, userId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, RETRY);

    }

    public void friendInvite(String friendId, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> friendInvite");
        Bundle data = new Bundle();
        data.putString("command", "F_FRIEND_INVITE");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"from\":\"%1$s\",\"to\":\"%2$s\"}";
        // "from" is the current user and "to" is the friend; friendAccept swaps them.
        String bodyData = String.format(bodyFormat, userId, friendId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, RETRY);

    }

    public void friendDeny(String cid, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> friendDeny");
        Bundle data = new Bundle();
        data.putString("command", "F_FRIEND_DENY");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        // The denial is identified by cid together with the user id, and is sent to the base
        // address with up to three attempts.
        String bodyFormat = "{\"user_id\":\"%1$s\",\"cid\":\"%2$s\"}";
        String bodyData = String.format(bodyFormat, userId, cid);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, RETRY);

    }

    public void friendSuggest(int page, String latitude, String longitude, int sex, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> friendSuggest");
        Bundle data = new Bundle();
        data.putString("command", "F_FRIEND_SUGGEST");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"id\":\"%1$s\",\"page\":%2$s,\"latitude\":\"%3$s\",\"longitude\":\"%4$s\",\"sex\":%5$s}";
        // latitude and longitude are inserted quoted as text, while page and sex are bare numbers.
        String bodyData = String.format(bodyFormat, userId, page, latitude, longitude, sex);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        call(data, callback, RETRY);

    }

    public void deleteSystemMessages(String cid, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> deleteSystemMessages");
        Bundle data = new Bundle();
        data.putString("command", "C_DELETE_SYSTEM_MESSAGES");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"cid\":\"%2$s\"}";
        String bodyData = String.format(bodyFormat, userId, cid);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        // Deletes one system message, identified by cid, on /chat with up to three attempts.
        callChatApi(data, callback, RETRY);

    }

    public void deleteAllSystemMessages(String roomId, ResultListener<String> callback) throws Exception {
        MoboLogger.getInstance().debug(TAG, "goto api ~~> deleteAllSystemMessages");
        Bundle data = new Bundle();
        data.putString("command", "C_DELETE_MESSAGES_ALL");

        String userId = ModelMoboUserInfo.getInstance().getUserId();
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

        String bodyFormat = "{\"user_id\":\"%1$s\",\"room_id\":\"%2$s\"}";
        String bodyData = String.format(bodyFormat, userId, roomId);

        String body = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getPrivateKey(), bodyData);
        data.putString("data", URLEncoder.encode(body, "UTF-8"));

        data.putString("token", token);
        // Sends C_DELETE_MESSAGES_ALL for one room to /chat with up to three attempts.
        callChatApi(data, callback, RETRY);
    }

    public void gameList(int page, int platform, String source, ResultListener<String> callback) {
        // Unlike the chat and friend requests, this one needs no private key: the payload is only
        // Base64-encoded, and the token is optional.
        MoboLogger.getInstance().debug(TAG, "goto api ~~> gameList");
        Bundle data = new Bundle();
        data.putString("command", "G_GAME_LIST_SDK");

        String bodyFormat = "{\"page\":%1$s,\"platform\":%2$s,\"resolution\":\"%3$s\",\"channel_id\":\"%4$s\",\"app\":\"%5$s\"}";

        // getAppName may be looked up twice. A null or empty name is replaced with "empty", so the
        // "app" field always has text.
        String appName = TextUtils.isEmpty(LanguageUtil.getInstance(MoboSDK.getInstance().getActivity()).getAppName()) ? "empty" : LanguageUtil.getInstance(MoboSDK.getInstance().getActivity()).getAppName();
        String channelId = ChannelInfo.getInstance().getChannel();
        String bodyData = String.format(bodyFormat, page, platform, source, channelId, appName);

        // NO_WRAP keeps the Base64 text on one line. This value is not URL-encoded beforehand, so
        // post encodes it only once, turning "+", "/" and "=" into percent escapes.
        String body = Base64.encodeToString(bodyData.getBytes(), Base64.NO_WRAP);
        data.putString("data", body);

        // ADD TOKEN if it has
        String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
        // The token is added only when it is present, so the game list can be requested before
        // login.
        if (!TextUtils.isEmpty(token)) {
            data.putString("token", token);
        }
        callGameApi(data, callback, RETRY);
    }

    // Game Information
    public void gameInfo(String gameId, int platform, String source, ResultListener<String> callback) {
        // Works like gameList but for a single game, and it never sends a token, even when a user
        // is logged in.
        MoboLogger.getInstance().debug(TAG, "goto api ~~> gameInfo");
        Bundle data = new Bundle();
        data.putString("command", "G_GAME_INFO_SDK");

        String bodyFormat = "{\"game_id\":\"%1$s\",\"platform\":%2$s,\"resolution\":\"%3$s\",\"channel_id\":\"%4$s\",\"app\":\"%5$s\"}";

        String appName = TextUtils.isEmpty(LanguageUtil.getInstance(MoboSDK.getInstance().getActivity()).getAppName()) ? "empty" : LanguageUtil.getInstance(MoboSDK.getInstance().getActivity()).getAppName();
        String channelId = ChannelInfo.getInstance().getChannel();
        String bodyData = String.format(bodyFormat, gameId, platform, source, channelId, appName);

        String body = Base64.encodeToString(bodyData.getBytes(), Base64.NO_WRAP);
        data.putString("data", body);

        callGameApi(data, callback, RETRY);

    }
}
