/*
 * Keeps one shared SmartFoxServer client connection for the chat SDK and sends it login, ping and
 * extension requests such as chat, group changes and group creation. connectSmartfox is the entry
 * point: it either fetches user info to learn the port and ping interval, or reuses stored values,
 * and then calls connectAndLogin. connectAndLogin closes any old client, connects again, and on
 * success logs in, starts the ping timer, renews the session id and then syncs user info, system
 * conversations and friend ids. All state is static, so every caller shares the same client, ping
 * timer, ping interval and in-flight flag.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import com.google.gson.reflect.TypeToken;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelUserInfo;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelChatContent;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriendIdList;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.model.ModelSystemConversation;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.util.PreferenceStore;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class SmartfoxService {

    private static final String TAG = "SmartfoxService";

    /**
     * The single client used by every request method; close sets it back to null, and connect
     * creates a new one only when it is null.
     */
    private static SmartfoxClient smartfoxClient;
    /**
     * Repeating timer that sends ping requests; it is non-null only between doPing and stopPing.
     */
    private static Timer timerPing;

    /**
     * Ping period in milliseconds, as passed to Timer.schedule; this class assigns it only from
     * the user-info response, and while it is 0 doPing schedules nothing.
     */
    public static long pingTimeStep = 0;
    /**
     * Set while a getUserInfo call started by connectSmartfox is pending, so a second
     * connectSmartfox call returns early instead of starting another; every result path clears it
     * again.
     */
    public static boolean isApiRunning = false;

    /**
     * Sends a semicolon-joined id list; callers must pass at least one id, because trimming the
     * trailing separator needs a non-empty string.
     */
    public static void addUserToGroup(String groupId, List<String> userIdList) {
        String userIds = "";
        for (String id : userIdList) {
            userIds += id + ";";
        }
        // Drops the trailing separator, for example ["a","b"] builds "a;b;" and becomes "a;b".
        userIds = userIds.substring(0, userIds.length() - 1);

        SFSObject sfsObject = new SFSObject();
        sfsObject.put("groupId", new SFSDataWrapper(SFSDataType.UTF_STRING, groupId));
        sfsObject.put("userIds", new SFSDataWrapper(SFSDataType.UTF_STRING, userIds));
        // A fresh random request_id is attached to each request, so two calls with the same group
        // and users still send different ids.
        sfsObject.put("request_id", new SFSDataWrapper(SFSDataType.UTF_STRING, UUID.randomUUID().toString()));
        sendExtensionRequest("addUserToGroup", sfsObject);
    }

    /**
     * Always sends groupId; the name key is added only when the new name is non-null and
     * non-empty, so a blank name sends a request with groupId alone.
     */
    public static void changeGroupInfo(String groupId, String name) {
        SFSObject sfsObject = new SFSObject();
        sfsObject.put("groupId", new SFSDataWrapper(SFSDataType.UTF_STRING, groupId));
        if (name != null && !name.isEmpty()) {
            sfsObject.put("name", new SFSDataWrapper(SFSDataType.UTF_STRING, name));
        }

        sendExtensionRequest("changeGroupInfo", sfsObject);
    }

    /**
     * Does nothing when no client exists, so repeated calls are harmless; otherwise the ping timer
     * is stopped before the disconnect so no ping is sent on a closing client.
     */
    public static void close() {
        if (smartfoxClient != null) {
            stopPing();
            smartfoxClient.disconnect();
            // Clearing the reference makes the next connect build a new client with a new message
            // handler.
            smartfoxClient = null;
        }
    }

    /**
     * The listener is bound to the client only when the client is created; if a client already
     * exists, cb is not attached and the handler built with the earlier listener stays in use.
     */
    public static void connect(ResultListener<String> cb) {
        try {
            if (smartfoxClient == null) {
                smartfoxClient = new SmartfoxClient(new SmartfoxMessageHandler(cb));
            }
            // Host and port come from ModelMoboChat; a port that is not a number makes parseInt
            // throw, and that failure, like any connect failure, is only logged here.
            smartfoxClient.connect(ModelMoboChat.getInstance().getSmartfoxIp(), Integer.parseInt(ModelMoboChat.getInstance().getSmartfoxPort()));
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "connect Error: " + e.getMessage());
        }
    }

    /**
     * Closing first makes connect always create a new client, so the listener below is the one
     * attached to the new handler.
     */
    public static void connectAndLogin() {
        close();
        connect(new ResultListener<String>() {
            @Override
            public void onFail(String response) {
                // A failed connection drops the client so the next attempt starts from scratch.
                SmartfoxService.close();
            }

            @Override
            public void onSuccess(String response) {
                // Login is sent first, before any other request on the new connection.
                login();
                // Starts pinging only when connected and pingTimeStep is non-zero; an earlier
                // timer is cancelled inside doPing.
                doPing();

                // update session id
                String sessionId = UUID.randomUUID().toString();
                // Each successful connection gets a new random session id.
                SessionManagement.getInstance().updateSessionId(sessionId);

                try {
                    int languageId = PreferenceStore.getInstance().getIntPreferenceOrZero("mobo_language");
                    // The language id defaults to 0 when the preference is unset; the two
                    // follow-up syncs below run only after this update succeeds.
                    ChatAPI.getInstance().updateUserInfo(languageId, new ResultListener<String>() {
                        @Override
                        public void onFail(String response) {
                            MoboLogger.getInstance().error(TAG, "updateUserInfo onFail: " + response);
                        }

                        @Override
                        public void onSuccess(String response) {

                            try {
                                // Issued from updateUserInfo's success callback; the friend-list
                                // request below is in its own try, so it is still issued if this
                                // call throws.
                                ChatAPI.getInstance().getSystemConversations(new ResultListener<String>() {
                                    @Override
                                    public void onFail(String response) {
                                        MoboLogger.getInstance().error(TAG, "getSystemConversation onFail: " + response);
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        try {
                                            Message msg = Message.GSON.fromJson(response, Message.class);
                                            // Only response code "1" is processed; any other code
                                            // leaves local data unchanged without logging.
                                            if ("1".equals(msg.getCode())) {
                                                // Response data is RC4-decrypted with the private
                                                // key and then parsed as a JSON list of system
                                                // conversations.
                                                String decData = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), msg.getData().toString());
                                                Type type = new TypeToken<List<ModelSystemConversation>>() {}.getType();
                                                List<ModelSystemConversation> systemConversationList = Message.GSON.fromJson(decData, type);

                                                // The catch wraps the whole loop, so an exception on
                                                // one conversation, such as a non-numeric admin id,
                                                // skips every conversation after it.
                                                if(systemConversationList != null) {
                                                    for(ModelSystemConversation systemConversation : systemConversationList) {
                                                        // update admin mobo
                                                        DBModelMoboAdmin dbModelMoboAdmin = systemConversation.getMoboAdmin();
                                                        // Each admin from the server is stored as shown and
                                                        // unread.
                                                        dbModelMoboAdmin.setIsShown(1);
                                                        dbModelMoboAdmin.setIsRead(0);
                                                        ModelManagement.getInstance().addOrUpdateMoboAdmin(dbModelMoboAdmin);

                                                        ModelMoboMessage modelMoboMessage = systemConversation.getMoboMessage();
                                                        // The message content is itself a JSON string; its
                                                        // time, room id, chat id and activity type feed both
                                                        // records below.
                                                        ModelChatContent content = Message.GSON.fromJson(modelMoboMessage.getContent(), ModelChatContent.class);

                                                        // update mobo message
                                                        DBModelMoboMessage dbModelMoboMessage = new DBModelMoboMessage(content.getTime(),
                                                                modelMoboMessage.getUserId(),
                                                                modelMoboMessage.getFullname(),
                                                                modelMoboMessage.getAvatar(),
                                                                content.getRoomId(),
                                                                URLDecoder.decode(content.getMessage(), "UTF-8"),
                                                                modelMoboMessage.getTime(),
                                                                content.getChatId(),
                                                                content.getActivityType(),
                                                                1);
                                                        // The stored message text is URL-decoded as UTF-8,
                                                        // so a "+" in the payload becomes a space.
                                                        ModelManagement.getInstance().addOrUpdateMoboMessage(dbModelMoboMessage);

                                                        // update chat recent
                                                        String textContent = "2".equals(
                                                                dbModelMoboAdmin.getAdminId()) ?
                                                                !"1".equals(content.getActivityType()) ?
                                                                        MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_compose_recent_single_media_message) :
                                                                        URLDecoder.decode(content.getMessage(), "UTF-8") :
                                                                URLDecoder.decode(content.getMessage(), "UTF-8");

                                                        // The recent-chat row uses the admin id both as a
                                                        // number and as text; its preview text is the
                                                        // decoded message, except when the admin id is "2"
                                                        // and the activity type is not "1", where the
                                                        // localized single-media string from the SDK
                                                        // activity's resources is used instead.
                                                        DBModelChatRecent dbModelChatRecent = new DBModelChatRecent(Long.valueOf(dbModelMoboAdmin.getAdminId()),
                                                                dbModelMoboAdmin.getAdminId(),
                                                                textContent,
                                                                ChatUtils.timeConvert(content.getTime()),
                                                                ChatUtils.dateConvert(content.getTime()),
                                                                content.getTime(),
                                                                "",
                                                                0,
                                                                "",
                                                                1);
                                                        ModelManagement.getInstance().addOrUpdateChatRecent(dbModelChatRecent);
                                                    }
                                                }

                                            }

                                        } catch (Exception e) {
                                            MoboLogger.getInstance().error(TAG, "getSystemConversations Error: " + e.getMessage());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                MoboLogger.getInstance().error(TAG, "getSystemConversation Error: " + e.getMessage());
                            }
                            // friend id list
                            try {
                                // Friend ids arrive RC4-encrypted with the same private key as the
                                // system conversations.
                                ChatAPI.getInstance().getFriendIDList(new ResultListener<String>() {
                                    @Override
                                    public void onFail(String response) {
                                        MoboLogger.getInstance().error(TAG, "getFriendIDList onFail: " + response);
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        try{
                                            Message mess = Message.GSON.fromJson(response, Message.class);
                                            // Only code "1" updates the stored friend data.
                                            if("1".equals(mess.getCode())) {
                                                // decrypt content
                                                String content = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), mess.getData().toString());
                                                ModelFriendIdList friendList = Message.GSON.fromJson(content, ModelFriendIdList.class);
                                                // save to chat model
                                                if(friendList != null && friendList.getModelSupportUser() != null) {
                                                    // Nothing is saved unless the support user is
                                                    // present; an empty or missing friend array leaves
                                                    // the previously stored friend ids in place.
                                                    if(friendList.getFriends() != null && friendList.getFriends().length > 0) {
                                                        ModelMoboChat.getInstance().setFriendIds(Arrays.asList(friendList.getFriends()));
                                                    }
                                                    ModelMoboChat.getInstance().setModelSupportUser(friendList.getModelSupportUser());
                                                }
                                            }
                                        }catch (Exception e) {
                                            MoboLogger.getInstance().error(TAG, "getFriendIDList Error: " + e.getMessage());
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                MoboLogger.getInstance().error(TAG, "getFriendIDList Error: " + e.getMessage());
                            }

                        }
                    });
                } catch (Exception e) {
                    MoboLogger.getInstance().error(TAG, "updateUserInfo Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Connects only when chat is not under maintenance; a "-1000" answer from getUserInfo sets the
     * maintenance flag, after which every later call returns at once.
     */
    public static void connectSmartfox() {
        MoboLogger.getInstance().debug(TAG, "Connecting smartfox! API is running: " + isApiRunning);

        if (!ModelMoboChat.getInstance().isChatMaintain()) {
            // Check and set happen before any request, so a call made while getUserInfo is pending
            // returns without doing anything.
            if (!isApiRunning) {
                isApiRunning = true;
            } else {
                return;
            }

            // get current smartfox info
            final String currentPort = ModelMoboChat.getInstance().getSmartfoxPort();
            // The host is read from ModelDomain while the port is read from ModelMoboChat; a
            // missing host or a non-numeric port means user info must be fetched first.
            final String currentIp = ModelDomain.getInstance().getUrlMoboSfs();

            try {
                if (currentIp == null || currentIp.isEmpty() || !ChatUtils.isStringNumeric(currentPort)) {
                    ChatAPI.getInstance().getUserInfo(new ResultListener<String>() {
                        @Override
                        public void onFail(String response) {
                            // Clearing the flag on failure lets a later connectSmartfox call try
                            // again.
                            isApiRunning = false;

                            ModelMoboChat.getInstance().setIsGetUserInfoDone(false);
                            MoboLogger.getInstance().error(TAG, "getUserInfo error: " + response);
                        }

                        @Override
                        public void onSuccess(String response) {
                            // The flag is cleared before the code is checked, so a retry is
                            // allowed whatever the response holds.
                            isApiRunning = false;
                            try {
                                Message msg = Message.GSON.fromJson(response, Message.class);
                                // "-10" marks the user-info step as not done and connects nothing.
                                if ("-10".equals(msg.getCode())) {
                                    // no mobo service id
                                    ModelMoboChat.getInstance().setIsGetUserInfoDone(false);
                                    MoboLogger.getInstance().error(TAG, "getUserInfo Error: there's no mobo service id!");
                                } else if ("1".equals(msg.getCode())) {
                                    ModelMoboChat.getInstance().setIsGetUserInfoDone(true);

                                    String decData = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), msg.getData().toString());
                                    ModelUserInfo userInfo = Message.GSON.fromJson(decData, ModelUserInfo.class);
                                    if (userInfo != null) {
                                        // save info to variable
                                        ModelMoboChat.getInstance().setMediaURL(userInfo.getMediaUrl());
                                        // The chat host is copied from ModelDomain, while the
                                        // port, media URL, link, service id, package name and ping
                                        // interval all come from the decrypted user info before
                                        // connectAndLogin uses them.
                                        ModelMoboChat.getInstance().setSmartfoxIp(ModelDomain.getInstance().getUrlMoboSfs());
                                        ModelMoboChat.getInstance().setSmartfoxPort(userInfo.getSmartfoxPort());
                                        ModelMoboChat.getInstance().setMoboLink(userInfo.getLink());
                                        ModelMoboChat.getInstance().setMoboServiceId(userInfo.getMoboServiceId());
                                        ModelMoboChat.getInstance().setPackageName(userInfo.getPackageName());
                                        // initial ping step
                                        pingTimeStep = userInfo.getPing();

                                        // connect to smartfox
                                        connectAndLogin();
                                    } else {
                                        MoboLogger.getInstance().error(TAG, "Get user info error: " + decData);
                                    }
                                } else if ("-1000".equals(msg.getCode())) {
                                    // Maintenance marks user info as not done, sets the
                                    // maintenance flag and keeps the server's message for display.
                                    ModelMoboChat.getInstance().setIsGetUserInfoDone(false);
                                    MoboLogger.getInstance().error(TAG, "Server maintain [Code = -1000]");
                                    ModelMoboChat.getInstance().setIsChatMaintain(true);
                                    ModelMoboChat.getInstance().setChatMaintainMessage(msg.getMsg());
                                }
                            } catch (Exception ex) {
                                MoboLogger.getInstance().error(TAG, "Get user info error: " + ex.getMessage());
                            }
                        }
                    });


                } else {
                    // Host and port are already known, so no API call is pending; the flag is
                    // cleared and a new connection is made only when the current one is down.
                    isApiRunning = false;
                    if (!isConnected()) {
                        connectAndLogin();
                    }
                }
            } catch (Exception e) {
                // Any exception thrown while starting the request also clears the flag so the
                // service is not left blocked.
                isApiRunning = false;
                MoboLogger.getInstance().error(TAG, "connectSmartfox Error: " + e.getMessage());
            }
        }
    }

    /**
     * Unlike addUserToGroup, failures here, including an empty id list, are caught and logged, and
     * then nothing is sent.
     */
    public static void createGroupChat(List<String> userIdList) {
        try {
            String userIds = "";
            for (String id : userIdList) {
                userIds += id + ";";
            }
            userIds = userIds.substring(0, userIds.length() - 1);

            SFSObject sfsObject = new SFSObject();
            // The request always carries a null-typed content value and an empty group name; the
            // server receives only the member ids and a request id.
            sfsObject.put("content", new SFSDataWrapper(SFSDataType.NULL, null));
            sfsObject.put("userIds", new SFSDataWrapper(SFSDataType.UTF_STRING, userIds));
            sfsObject.put("name", new SFSDataWrapper(SFSDataType.UTF_STRING, ""));
            sfsObject.put("request_id", new SFSDataWrapper(SFSDataType.UTF_STRING, UUID.randomUUID().toString()));

            sendExtensionRequest("createGroup", sfsObject);
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "createGroupChat Error: " + e.getMessage());
        }
    }

    /**
     * Expects connect to have created the client; if pingTimeStep is 0 or the client is not
     * connected, no timer is started and any existing one is left running.
     */
    public static void doPing() {
        if (smartfoxClient.isConnected() && pingTimeStep != 0) {
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    MoboLogger.getInstance().debug(TAG, "~> ping");

                    SFSObject sfsObject = new SFSObject();
                    sendExtensionRequest("ping", sfsObject);
                }
            };

            // cancel old async task
            stopPing();

            // A new Timer is created each time because a cancelled Timer cannot be scheduled
            // again.
            timerPing = new Timer();
            // The first ping fires one period after scheduling and then repeats; for example, with
            // pingTimeStep 30000, pings are sent at 30 s, 60 s and so on.
            timerPing.schedule(doAsynchronousTask, pingTimeStep, pingTimeStep);
        }
    }

    /**
     * Returns false both when no client exists and when the client reports it is disconnected.
     */
    public static Boolean isConnected() {
        return smartfoxClient != null && smartfoxClient.isConnected();
    }

    /**
     * Carries only the group id and a new random request_id.
     */
    public static void leaveGroup(String groupId) {
        SFSObject sfsObject = new SFSObject();
        sfsObject.put("groupId", new SFSDataWrapper(SFSDataType.UTF_STRING, groupId));
        sfsObject.put("request_id", new SFSDataWrapper(SFSDataType.UTF_STRING, UUID.randomUUID().toString()));

        sendExtensionRequest("leaveGroup", sfsObject);
    }

    /**
     * Logs in to the client's zone with the user id as user name and an empty password; the access
     * token, device id, service id and app id travel in the parameter object for the server to
     * check.
     */
    public static void login() {
        try {
            String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
            String deviceId = PhoneInformation.getInstance().getDeviceId();
            String moboServiceId = ModelMoboChat.getInstance().getMoboServiceId();
            String username = ModelMoboUserInfo.getInstance().getUserId();

            SFSObject prms = new SFSObject();
            prms.put("token", new SFSDataWrapper(SFSDataType.UTF_STRING, token));
            prms.put("deviceId", new SFSDataWrapper(SFSDataType.UTF_STRING, deviceId));
            prms.put("moboServiceId", new SFSDataWrapper(SFSDataType.UTF_STRING, moboServiceId));
            prms.put("appId", new SFSDataWrapper(SFSDataType.INT, 1));

            // The zone is read from the client itself, so login must follow a connect that created
            // the client.
            LoginRequest loginRequest = new LoginRequest(username, "", smartfoxClient.getZone(), prms);
            smartfoxClient.sendMessage(loginRequest);

        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "login Error: " + e.getMessage());
        }
    }

    /**
     * Every extension request goes through this one client; it must not be null when called.
     */
    private static void sendExtensionRequest(String functionName, SFSObject sfsObject) {
        ExtensionRequest extensionRequest = new ExtensionRequest(functionName, sfsObject);
        smartfoxClient.sendMessage(extensionRequest);
    }

    /**
     * Returns the send timestamp in milliseconds as a string when the message is handed to the
     * client, and null when not connected or when building or sending fails.
     */
    public static String sendTextMessage(String content, String roomId, String chatId) throws JSONException {
        String timeNow = null;

        try {
            // When the client is not connected nothing is sent and the method returns null without
            // logging.
            if (smartfoxClient.isConnected()) {
                // timestamp
                String sendTime = String.valueOf(System.currentTimeMillis());

                // create content json object
                JSONObject moboMessage = new JSONObject();
                moboMessage.put("R", roomId); // room id
                moboMessage.put("T", sendTime); // send time
                // The text is URL-encoded as UTF-8 before encryption, for example "hi there"
                // becomes "hi+there", the reverse of the decode used for received messages.
                moboMessage.put("M", URLEncoder.encode(content, "UTF-8")); // message content
                moboMessage.put("CID", chatId); // chat id

                // encrypt content json object
                String encCon = SecurityUtils.encryptRC4(ModelMoboChat.getInstance().getSfsKey(), moboMessage.toString());
                // The JSON payload is RC4-encrypted with the sfs key, not the private key used for
                // API responses, and sent along with the sender's user id.
                SFSObject sfsContent = new SFSObject();
                sfsContent.put("content", new SFSDataWrapper(SFSDataType.UTF_STRING, encCon));
                sfsContent.put("from", new SFSDataWrapper(SFSDataType.UTF_STRING, ModelMoboUserInfo.getInstance().getUserId()));

                // send message;
                sendExtensionRequest("chat", sfsContent);
                // Assigned only after sendExtensionRequest returns, so a send that throws leaves
                // the result null.
                timeNow = sendTime;
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "sendTextMessage Error: " + e.getMessage());
        }

        // Callers can use the returned timestamp to match the sent message, or null to detect a
        // failed send.
        return timeNow;
    }

    /**
     * Safe to call repeatedly: the timer is cancelled and cleared only if it exists.
     */
    public static void stopPing() {
        if (timerPing != null) {
            timerPing.cancel();
            // Cancel stops future pings, and purge removes the cancelled task from the timer's
            // queue.
            timerPing.purge();

            // Clearing the reference lets doPing and close tell that no timer is running.
            timerPing = null;
        }
    }
}
