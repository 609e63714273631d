/*
 * Turns each SmartFox client event into database writes, counter updates and calls on whichever
 * chat screen SessionManagement reports as visible. onMessage drives the connection status and the
 * reconnect back-off from login and connection events, and passes extension responses by command
 * name to one process method each. Payloads are decrypted with the private key or the login
 * sfskey, parsed with the shared Gson, and stale friends are fetched through ChatAPI before
 * anything is stored. isSynced and the static reconnectDelay carry state between events; when no
 * screen can show an update, a notification is broadcast.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sfs2x.client.core.BaseEvent;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelChatContent;
import vn.lanbevan.mobo.sdk.chat.model.ModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.model.ModelChatMessageFroMeButton;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.model.ModelSystemConversation;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatAdminMobo;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatAssistantMobo;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeChat;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeMessageListGroup;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatLocationAndContactlistFriend;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSetting;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSettingAddFriend;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSettingGroup;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.chatmenu.ChatRecentView;
import vn.lanbevan.mobo.view.LayerMenuChatMain;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * The handler itself keeps only the connect listener and the sync flag. All other state lives in
 * the singletons it reads and writes (ModelMoboChat, ModelManagement, SessionManagement). Screens
 * are updated through static methods of the view classes, and the visibility flags decide which
 * one is called.
 */
public class SmartfoxMessageHandler implements IMessageListener {

    private final static String TAG = "SmartfoxMessageHandler";

    /**
     * Set by processSyncChat before the asynchronous group check and read later by
     * implementSingleChat, chatSingle and chatGroup. It tells a message the user sent, whose
     * sender is set to the own id, from a received one. Each chat path resets it to false at its
     * end. Because it is a single field on the handler, a callback sees whatever value the most
     * recent event left there.
     */
    private boolean isSynced = false;

    /**
     * Optional listener for the outcome of the connection attempt; null is allowed and means no
     * one is notified.
     */
    private ResultListener<String> onConnectResult;

    @Override
    public void onConnectOK() {
        // Reports success with the fixed string "OK"; the listener never receives any other value
        // on this path.
        if(onConnectResult != null) {
            onConnectResult.onSuccess("OK");
        }
    }

    @Override
    public void onConnectionFail() {
        // Reports failure with the fixed text "Fail", so the caller can tell the two outcomes
        // apart by which callback fires.
        if(onConnectResult != null) {
            onConnectResult.onFail("Fail");
        }
    }

    public SmartfoxMessageHandler(ResultListener<String> onConnectResult) {
        // The listener is stored as given and used only by the two connect callbacks, both of
        // which tolerate null.
        this.onConnectResult = onConnectResult;
    }

    @Override
    public void onDisconnected() {
        // Unlike connectionLost, this path starts no retry; it only stops the ping loop and then
        // closes the service.
        SmartfoxService.stopPing();
        SmartfoxService.close();
    }

    @Override
    public void onMessage(BaseEvent baseEvent) {
        // Events are told apart by their type string; types other than the four handled below are
        // logged and otherwise ignored.
        MoboLogger.getInstance().debug(TAG, "onMessage: " + baseEvent.getType());
        String evt = baseEvent.getType();
        // A successful login marks the chat as logged in, refreshes the connection status,
        // restarts the reconnect back-off from zero and clears the pause flag.
        if (evt.equals("login")) {
            ModelMoboChat.getInstance().setLogin(true);
            // This runs while the pause flag is still set. So if the session was paused and the
            // status is neither 0 nor 2, updateLayoutConnectionDone only moves the status to 3 and
            // skips the screen updates.
            updateLayoutConnectionDone();
            // Resetting to 0 means the next lost connection waits 1000 ms again instead of
            // continuing from the previous delay.
            reconnectDelay = 0;
            if (ModelMoboChat.getInstance().isPause()) {
                ModelMoboChat.getInstance().setPause(false);
            }
            try {
                // The login payload carries the session key encrypted with the private key. The
                // decrypted value is stored as sfsKey, and processChat and processSyncChat later
                // use it to decrypt message content, so chat content relies on this step having
                // run first.
                SFSObject data = (SFSObject) baseEvent.getArguments().get("data");
                String key = data.getUtfString("sfskey");
                key = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), key);
                ModelMoboChat.getInstance().setSfsKey(key);
            } catch (Exception e) {
                // A missing or undecryptable key is only logged; the login state set above stays
                // true.
                MoboLogger.getInstance().error(TAG, "LOGIN Error: " + e.getMessage());
            }
        } else if (evt.equals("connectionLost")) {
            // Connection loss and a failed login are handled the same way: the login flag is
            // cleared and updateLayoutConnectionLost runs, which may block in retryConnect while
            // it waits to reconnect.
            ModelMoboChat.getInstance().setLogin(false);
            updateLayoutConnectionLost();
        } else if (evt.equals("loginError")) {
            ModelMoboChat.getInstance().setLogin(false);
            updateLayoutConnectionLost();
        } else if (evt.equals("extensionResponse")) {
            // The command name arrives under "cmd" and the payload under "params". There is no try
            // block here, so a payload of another type makes the cast throw out of onMessage.
            Map<String, Object> params = baseEvent.getArguments();

            String cmdName = params.get("cmd").toString();
            SFSObject dataObj = (SFSObject) params.get("params");

            // getDump is appended without a separator, so the log shows the command name
            // immediately followed by the dump.
            MoboLogger.getInstance().debug(TAG, "EXTENSION_RESPONSE: " + cmdName + dataObj.getDump());

            // Receive message from Smartfox server
            if (cmdName.equals("chat")) {
                // Plain chat is not gated here; processChat itself lets support-room messages
                // through and gates every other room on isAlwaysAvailable.
                processChat(dataObj);
            } else if (cmdName.equals("deliver")) {
                processDeliver(dataObj);
            } else if (cmdName.equals("synchat") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                // Commands paired with isAlwaysAvailable are skipped entirely when that setting is
                // off, so their data is neither stored nor shown. The ungated commands (deliver,
                // createGroup, leaveGroup, changeGroupInfo, RemoveFriend, deletemessage, pingOK,
                // SystemMessage) always run.
                processSyncChat(dataObj);
            } else if (cmdName.equals("createGroup")) {
                processCreateGroup(dataObj);
            } else if (cmdName.equals("groupAdded") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processGroupAdded(dataObj);
            } else if (cmdName.equals("addUserToGroup") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processAddUserToGroup(dataObj);
            } else if (cmdName.equals("userJoinGroup") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processUserJoinGroup(dataObj);
            } else if (cmdName.equals("leaveGroup")) {
                processLeaveGroup(dataObj);
            } else if (cmdName.equals("userLeaveGroup") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processUserLeaveGroup(dataObj);
            } else if (cmdName.equals("changeGroupInfo")) {
                processChangeGroupInfo(dataObj);
            } else if (cmdName.equals("groupInfoChanged") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processGroupInfoChanged(dataObj);
            } else if (cmdName.equals("OnlFriend") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processOnlineFriend(dataObj);
            } else if (cmdName.equals("OffFriend") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processOfflineFriend(dataObj);
            } else if (cmdName.equals("InviteFriend") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processInviteFriend(dataObj);
            } else if (cmdName.equals("AcceptFriend") && ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                processAcceptFriend(dataObj);
            } else if (cmdName.equals("RemoveFriend")) {
                processRemoveFriend(dataObj);
            } else if (cmdName.equals("deletemessage")) {
                processDeleteMessage(dataObj);
            } else if (cmdName.equals("pingOK")) {
                // pingOK uses no payload; it only re-confirms the connection state.
                processPingOk();
            } else if (cmdName.equals("SystemMessage")) {
                // A command name not listed falls through the chain and is dropped after the debug
                // log.
                processSystemMessage(dataObj);
            }
        }
    }

    /**
     * Marks the sender of an online notice as online. The cached friend record is used only when
     * it was saved in the current session; otherwise fresh details are fetched first. It then
     * updates the friend list or the recent-chat list, and when neither is shown it broadcasts a
     * LOGIN notification.
     */
    private void processOnlineFriend(SFSObject params) {
        try {
            // AUserId is parsed with Long.valueOf, so a non-numeric id throws and ends in the
            // outer catch.
            final String from = params.getUtfString("AUserId");
            DBModelFriend dbFriend = ModelManagement.getInstance().getFriend(Long.valueOf(from));
            // A record saved under a different session id is treated as stale and fetched again,
            // the same test used by every friend lookup in this handler.
            if (dbFriend == null || !SessionManagement.getInstance().getSessionId()
                    .equals(dbFriend.getSessionId())) {
                // The reply is a Message whose code "1" means success and whose data is encrypted
                // with the private key. Any other code leaves the friend untouched and shows
                // nothing.
                ChatAPI.getInstance().getGeneralInfo(from, new ResultListener<String>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "getGeneralInfo onFail: " + s);
                    }

                    @Override
                    public void onSuccess(String o) {
                        try {
                            Message msg = Message.GSON.fromJson(o, Message.class);
                            // The code is compared as the string "1" with the constant first, so a
                            // reply with no code counts as failure instead of throwing.
                            if ("1".equals(msg.getCode())) {
                                String key = ModelMoboChat.getInstance().getPrivateKey();
                                String encrypted = msg.getData().toString();
                                String data = SecurityUtils.decryptRC4(key, encrypted);
                                ModelFriend modelFriend = Message.GSON.fromJson(data,
                                        ModelFriend.class);
                                // A reply that parses to a null friend is dropped without a
                                // notification.
                                if (modelFriend != null) {
                                    modelFriend.setOnline(1);
                                    //save friend to db
                                    ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(
                                            Long.valueOf(from), Message.GSON.toJson(modelFriend),
                                            SessionManagement.getInstance().getSessionId()));
                                    // Only one target is updated. The friend list takes priority
                                    // over the recent list, and the notification is used only when
                                    // neither list is visible.
                                    if (SessionManagement.getInstance().isListFriendVisible()) {
                                        LayerMenuChatComposeMessage.updateOnlineStatus(from, 1);
                                    } else if (SessionManagement.getInstance().isRecentChatVisible()) {
                                        ChatRecentView.updateOnlineStatus(from, 1);
                                    } else {
                                        String text = (MoboSDK.getInstance().getActivity()
                                                .getResources().getString(R.string
                                                        .menu_chat_notification_online));
                                        SmartfoxMessageHandler.updateNotifyMessage(from, text,
                                                "LOGIN");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            MoboLogger.getInstance().error(TAG, "getGeneralInfo Error: "
                                    + e.getMessage());
                        }
                    }
                });
            } else {
                // On the cached path the stored JSON is parsed, the online flag is set and the
                // same record is written back, keeping its original session id.
                ModelFriend friend = Message.GSON.fromJson(dbFriend.getFriend(), ModelFriend.class);
                friend.setOnline(1);
                dbFriend.setFriend(Message.GSON.toJson(friend));
                //save friend to db
                ModelManagement.getInstance().addOrUpdateFriend(dbFriend);
                if (SessionManagement.getInstance().isListFriendVisible()) {
                    LayerMenuChatComposeMessage.updateOnlineStatus(from, 1);
                } else if (SessionManagement.getInstance().isRecentChatVisible()) {
                    ChatRecentView.updateOnlineStatus(from, 1);
                } else {
                    String text = (MoboSDK.getInstance().getActivity()
                            .getResources().getString(R.string
                                    .menu_chat_notification_online));
                    SmartfoxMessageHandler.updateNotifyMessage(from, text, "LOGIN");
                }
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processOnlineFriend Error: " + e.getMessage());
        }
    }

    /**
     * Decodes an incoming chat message and routes it by room. The support room, built from the
     * user's id and the support user's id, goes to implementSupportChat. Other rooms are checked
     * with ChatUtils.checkIsGroup and handed to the group path or the single path.
     */
    private void processChat(SFSObject params) {
        try {
            String message = params.getUtfString("content");
            // Content is decrypted with the sfsKey set at login, not the private key, and must
            // decode to ModelChatContent JSON.
            final String realMessage = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().
                    getSfsKey(), message);
            String from = params.getUtfString("from");
            final ModelChatMessage chatMessage = new ModelChatMessage();
            chatMessage.setContent(Message.GSON.fromJson(realMessage, ModelChatContent.class));
            chatMessage.setFrom(from);
            // A null message marks a media message. It is left null so chatSingle and chatGroup
            // can recognise it. Only text is URL-decoded, so "a%20b" or "a+b" becomes "a b".
            if (chatMessage.getContent().getMessage() != null) {
                String utf8Str = URLDecoder.decode(chatMessage.getContent().getMessage(), "UTF-8");
                chatMessage.getContent().setMessage(utf8Str);
            }
            // genGroupId gives the room id the user shares with the support user. A message whose
            // room id matches it is handled as support chat, whatever isAlwaysAvailable says.
            String myIdRcvId = ChatUtils.genGroupId(ModelMoboUserInfo.getInstance().getUserId(),
                    ModelMoboChat.getInstance().getModelSupportUser().getUserId());

            if (chatMessage.getContent().getRoomId().equals(myIdRcvId)) {
                // Support chat is always treated as a single conversation, hence isGroup 0.
                implementSupportChat(chatMessage, 0);
            } else if (ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
                ChatUtils.checkIsGroup(chatMessage.getContent().getRoomId(), new ResultListener<Integer>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "checkIsGroup Error: " + s);
                    }

                    @Override
                    public void onSuccess(Integer integer) {
                        // Rooms flagged as support in their group record are skipped; only
                        // isSupport 0 continues.
                        if (ModelManagement.getInstance().getGroupMember(chatMessage.getContent()
                                .getRoomId()).getIsSupport() == 0) {
                            // checkIsGroup reports 1 for a group room. Any other value, including
                            // 0, takes the single-chat path. The isGroup value passed on (1 or 0)
                            // is stored in the message record.
                            if (integer == 1) {
                                implementGroupChat(chatMessage, 1);
                            } else {
                                implementSingleChat(chatMessage, 0);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processChat Error: " + e.getMessage());
        }
    }

    /**
     * Applies a delivery receipt to the stored message with this cid. The server code and the
     * issend field become the local status; the record is then saved and the open chat screen
     * refreshed. Worked cases: code 1 with issend 0, 1 or 2 sets status 1, 2 or 0; code -1 sets
     * -2; any other code keeps the stored status, but the record is still saved and redrawn.
     */
    private void processDeliver(SFSObject params) {
        try {
            int status = params.getInt("code");
            int type = params.getInt("issend");
            String cid = params.getUtfString("cid");
            DBModelChatMessage channel = ModelManagement.getInstance().getChatMessage(cid);
            // A receipt for a cid that is not stored locally is ignored.
            if (channel != null) {
                if (status == -1) {
                    channel.setStatus(-2);
                } else if (status == -1) {
                    channel.setStatus(-1);
                } else if (status == 1) {
                    // With code 1, an issend value outside 0 to 2 leaves the status unchanged.
                    if (type == 0) {
                        channel.setStatus(1);
                    } else if (type == 1) {
                        channel.setStatus(2);
                    } else if (type == 2) {
                        channel.setStatus(0);
                    }
                }
                //Save to db
                ModelManagement.getInstance().addOrUpdateChatMessage(channel);
                // Only the chat screen uses receipts; it receives the updated record tagged
                // "deliver".
                if (SessionManagement.getInstance().isChatVisible()) {
                    LayerMenuChatComposeChat.updateSentStatus(channel, "deliver");
                }
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processDeliver Error: " + e.getMessage());
        }
    }

    /**
     * Handles a copy of a message the user sent. The sender is set to the user's own id, and
     * isSynced is raised so the chat paths can work out the peer from the room id and store the
     * record with the synced value.
     */
    private void processSyncChat(SFSObject params) {
        try {
            String message = params.getUtfString("content");
            final String realMessage = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().
                    getSfsKey(), message);
            // The flag is raised before parsing, so if parsing fails below it stays true until the
            // next chat path resets it.
            isSynced = true;
            final ModelChatMessage chatMessage = new ModelChatMessage();
            chatMessage.setContent(Message.GSON.fromJson(realMessage, ModelChatContent.class));
            // Content that parses to null is dropped. There is no support-room check on this path,
            // so synced messages always go through checkIsGroup.
            if (chatMessage.getContent() != null) {
                String utf8Str = URLDecoder.decode(chatMessage.getContent().getMessage(), "UTF-8");
                chatMessage.getContent().setMessage(utf8Str);
                chatMessage.setFrom(ModelMoboUserInfo.getInstance().getUserId());
                ChatUtils.checkIsGroup(chatMessage.getContent().getRoomId(), new ResultListener<Integer>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "checkIsGroup Error: " + s);
                    }

                    @Override
                    public void onSuccess(Integer integer) {
                        if (ModelManagement.getInstance().getGroupMember(chatMessage.getContent()
                                .getRoomId()).getIsSupport() == 0) {
                            if (integer == 1) {
                                implementGroupChat(chatMessage, 1);
                            } else {
                                implementSingleChat(chatMessage, 0);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processSyncChat Error: " + e.getMessage());
        }
    }

    private void implementSupportChat(ModelChatMessage chatMessage, int isGroup) {
        try {
            final long curTime = System.currentTimeMillis();
            // curTime is the record's first value and also the source of its time and date
            // strings, so all three describe the same instant. The second-to-last value is 1 for a
            // live message and 0 when isSynced is set.
            DBModelChatMessage channel = new DBModelChatMessage(curTime,
                    chatMessage.getContent().getMessage(),
                    chatMessage.getFrom(),
                    chatMessage.getContent().getRoomId(),
                    ChatUtils.timeConvert(curTime), ChatUtils.dateConvert(curTime), isGroup,
                    chatMessage.getContent().getChatId(),
                    (!isSynced ? 1 : 0), 1);
            // Server marks the support issue as closed
            if ("<server_notify>issue done".equals(chatMessage.getContent().getMessage())) {
                // Only this exact text switches the record to type 7. Any other text, including a
                // variant with different spacing or case, keeps the constructor's type.
                channel.setType(7);
            }
            // The support counter is kept as a string, so "4" becomes 5 here. A null or
            // non-numeric value throws NumberFormatException, which the catch logs; then no screen
            // is updated and isSynced is not reset.
            int gmChatNumber = Integer.parseInt(ModelMoboChat.getInstance().getNumberOfGMChat()) + 1;
            ModelMoboChat.getInstance().updateNumberOfGMChat(String.valueOf(gmChatNumber));
            // An open chat screen gets the record only when it shows the support room. If the chat
            // screen is closed, the main menu gets the new count when the recent list or the main
            // view is visible. The record is handed to a screen only; no store call is made on
            // this path.
            if (SessionManagement.getInstance().isChatVisible()) {
                if (chatMessage.getContent().getRoomId()
                        .equals(SessionManagement.getInstance().getCurGroupId())) {
                    LayerMenuChatComposeChat.updateChatReceiver(channel);
                }
            } else if (SessionManagement.getInstance().isRecentChatVisible()) {
                LayerMenuChatMain.updateGMChatNumber(gmChatNumber);
            } else if (SessionManagement.getInstance().isChatMainVisible()) {
                LayerMenuChatMain.updateGMChatNumber(gmChatNumber);
            }
            // The flag is reset here because the support path never reaches chatSingle or
            // chatGroup, which reset it on the other paths.
            isSynced = false;
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "implementSupportChat Error: " + e.getMessage());
        }
    }

    /**
     * Makes sure the peer of a one-to-one message is in the friend cache for the current session
     * before chatSingle stores and shows the message. A stale or missing entry is fetched and
     * saved first, and in that case chatSingle runs inside the fetch callback.
     */
    private void implementSingleChat(final ModelChatMessage chatMessage, int isGroup) {
        try {
            String from = chatMessage.getFrom();
            // For a synced message, from holds the user's own id, so the peer is taken from the
            // room id split on "_". With room "100_200" and own id "100" the peer is "200"; with
            // own id "200" it is "100".
            if (isSynced) {
                List<String> ids = Arrays.asList(chatMessage.getContent().getRoomId().split("_"));
                if (ids.get(0).equals(ModelMoboUserInfo.getInstance().getUserId())) {
                    from = ids.get(1);
                } else {
                    from = ids.get(0);
                }
                // The resolved peer is written back so chatSingle and the saved friend record both
                // use it.
                chatMessage.setFrom(from);
            }
            //get from db
            DBModelFriend dbFriend = ModelManagement.getInstance().getFriend(Long.valueOf(from));
            if (dbFriend == null || !SessionManagement.getInstance().getSessionId()
                    .equals(dbFriend.getSessionId())) {
                ChatAPI.getInstance().getGeneralInfo(from, new ResultListener<String>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "getGeneralInfo onFail: " + s);
                    }

                    @Override
                    public void onSuccess(String o) {
                        try {
                            Message msg = Message.GSON.fromJson(o, Message.class);
                            // chatSingle runs whenever the code is "1", even if the reply parses
                            // to a null friend. A failed request or another code drops the message
                            // without storing it.
                            if ("1".equals(msg.getCode())) {
                                String key = ModelMoboChat.getInstance().getPrivateKey();
                                String encrypted = msg.getData().toString();
                                String data = SecurityUtils.decryptRC4(key, encrypted);
                                ModelFriend modelFriend = Message.GSON.fromJson(data,
                                        ModelFriend.class);
                                if (modelFriend != null) {
                                    // A friend who just sent a message is recorded as online.
                                    modelFriend.setOnline(1);
                                    //save friend to db
                                    ModelManagement.getInstance().addOrUpdateFriend(
                                            new DBModelFriend(Long.valueOf(
                                                    chatMessage.getFrom()),
                                                    Message.GSON.toJson(modelFriend),
                                                    SessionManagement.getInstance().getSessionId()));
                                }
                                chatSingle(chatMessage, isGroup);
                            }
                        } catch (Exception e) {
                            MoboLogger.getInstance().error(TAG, "getGeneralInfo Error: "
                                    + e.getMessage());
                        }
                    }
                });
            } else {
                // Cached path: the friend is already known for this session, so the message is
                // stored without a network round trip.
                chatSingle(chatMessage, isGroup);
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "implementSingleChat Error: " + e.getMessage());
        }
    }

    /**
     * Stores and shows a one-to-one message. It marks the sender online in the cache and builds
     * the message record and the short text for the recent list. When the room is not on screen it
     * updates the room's recent entry and the unread counters. It then hands the record to the
     * visible screen or broadcasts a notification, and finally saves the record.
     */
    private void chatSingle(ModelChatMessage chatMessage, int isGroup) {
        try {
            final long curTime = System.currentTimeMillis();
            // getFriendFromId reads the cached friend; when there is none, the online flag is not
            // touched.
            ModelFriend chatObj = ChatUtils.getFriendFromId(chatMessage.getFrom());
            if (chatObj != null) {
                chatObj.setOnline(1);

                ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(
                        Long.valueOf(chatMessage.getFrom()), Message.GSON.toJson(chatObj), SessionManagement
                        .getInstance().getSessionId()));
            }
            DBModelChatMessage channel;
            String recentContent;
            //add multi media type
            if(chatMessage.getContent().getMessage() == null) {
                // A media message is stored with empty text, the media values 6 and 2, and a
                // localized placeholder in the recent list instead of a preview.
                channel = new DBModelChatMessage(curTime,
                        "",
                        chatMessage.getFrom(),
                        chatMessage.getContent().getRoomId(),
                        ChatUtils.timeConvert(curTime), ChatUtils.dateConvert(curTime), isGroup,
                        chatMessage.getContent().getChatId(),
                        6, 2);
                //set recent content is multi media
                recentContent = MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_compose_recent_single_media_message);
            } else {
                // For a text message, the second-to-last value is 0 for a synced message and 1 for
                // a received one.
                channel = new DBModelChatMessage(curTime,
                        chatMessage.getContent().getMessage(),
                        chatMessage.getFrom(),
                        chatMessage.getContent().getRoomId(),
                        ChatUtils.timeConvert(curTime), ChatUtils.dateConvert(curTime), isGroup,
                        chatMessage.getContent().getChatId(),
                        (isSynced == true ? 0 : 1), 1);
                //Just get first 40 character of message, then append '...'
                recentContent = escapeHtml(chatMessage.getContent().getMessage().length() > 40 ? chatMessage
                        .getContent().getMessage().substring(0, 40) + "..." : chatMessage
                        .getContent().getMessage());
            }

            //save recent
            DBModelChatRecent modelChatRecent = ModelManagement
                    .getInstance().getChatRecent(chatMessage.getContent().getRoomId());
            // An existing recent entry keeps its id, unread count and other fields; only its time,
            // preview and time strings change.
            if (modelChatRecent != null) {
                modelChatRecent.setLastTime(curTime);
                modelChatRecent.setLastMessage(recentContent);
                modelChatRecent.setLastMessageTime(ChatUtils.timeConvert(curTime));
                modelChatRecent.setLastMessageDate(ChatUtils.dateConvert(curTime));
            } else {
                // A new entry needs the room's group record for its group id. If that record is
                // missing, getGroupId throws and the message is neither shown nor saved.
                DBModelGroupMember groupMember = ModelManagement.getInstance()
                        .getGroupMember(chatMessage.getContent().getRoomId());
                // The sender id goes into the position that processGroupAdded fills with the
                // inviter and chatGroup leaves empty.
                modelChatRecent = new DBModelChatRecent(curTime, groupMember.getGroupId(),
                        recentContent,
                        ChatUtils.timeConvert(curTime), ChatUtils.dateConvert(curTime), curTime,
                        "", 0, chatMessage
                        .getFrom(),
                        0);
            }
            // Unread counts grow only when the message's room is not the one open on screen; while
            // the room is being viewed, both counters stay unchanged.
            if (!SessionManagement.getInstance().isChatVisible() || !chatMessage
                    .getContent().getRoomId().equals(SessionManagement.getInstance().
                            getCurGroupId())) {
                // An isRead of -1 jumps straight to 1 (adding 2). Any other value grows by one, so
                // 0 becomes 1 and 3 becomes 4.
                if (modelChatRecent.getIsRead() == -1) {
                    modelChatRecent.setIsRead(modelChatRecent.getIsRead() + 2);
                } else {
                    modelChatRecent.setIsRead(modelChatRecent.getIsRead() + 1);
                }

                // The global unread count is a string: null or empty restarts at "1", and "5"
                // becomes "6". A non-numeric value throws, and every remaining step, including the
                // save, is skipped.
                String unreadMsgNumber = ModelMoboChat.getInstance().getNumberOfChat();
                if (unreadMsgNumber != null && !unreadMsgNumber.isEmpty()) {
                    ModelMoboChat.getInstance().updateNumberOfChat(String.valueOf(Integer
                            .parseInt(ModelMoboChat.getInstance().getNumberOfChat()) + 1));
                } else {
                    ModelMoboChat.getInstance().updateNumberOfChat("1");
                }
            }
            // The recent entry is saved before any screen is updated; the message record itself is
            // saved only after the screen update at the end.
            ModelManagement.getInstance().addOrUpdateChatRecent(modelChatRecent);
            // An open chat screen shows the record only if it shows this room, and nothing else is
            // updated. With the chat screen closed, the main view is refreshed, along with the
            // recent list if it is shown. Only when the main view is hidden too is a CHAT
            // notification broadcast.
            if (SessionManagement.getInstance().isChatVisible()) {
                if (chatMessage.getContent().getRoomId()
                        .equals(SessionManagement.getInstance().getCurGroupId())) {
                    LayerMenuChatComposeChat.updateChatReceiver(channel);
                }
            } else {
                if (SessionManagement.getInstance().isChatMainVisible()) {
                    if (SessionManagement.getInstance().isRecentChatVisible()) {
                        ChatRecentView.addRecentChat(modelChatRecent);
                    }
                    LayerMenuChatMain.refresh();
                } else {
                    // The notification carries the full stored text, not the 40-character preview;
                    // updateNotifyMessage escapes it because the type is CHAT.
                    updateNotifyMessage(channel.getFromUserId(), channel.getMessage(), "CHAT");
                }
            }
            ModelManagement.getInstance().addOrUpdateChatMessage(channel);

            // Clearing the flag here ends the synced state that processSyncChat started.
            isSynced = false;
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "chatSingle Error: " + e.getMessage());
        }
    }

    /**
     * Handles the server's answer to a create-group request. Negative results and 0 are reported
     * to the friend list screen when it is shown. Result 1 stores the new room and opens it.
     * Result 2 stores the room, makes it the current session room and reports the ids received
     * under blockUserIds.
     */
    private void processCreateGroup(SFSObject params) {
        try {
            int result = params.getInt("result");
            if (result == 0) {
                MoboLogger.getInstance().error(TAG, "Create group chat fail because of server's error");
                // Result 0 is reported to the screen as code 1, while -1, -2 and -3 are passed on
                // unchanged.
                if (SessionManagement.getInstance().isListFriendVisible()) {
                    LayerMenuChatComposeMessage.updateCreateGroupFail(1, null);
                }
            } else if (result == -1) {
                MoboLogger.getInstance().error(TAG, "Create group chat fail because list id is empty");
                if (SessionManagement.getInstance().isListFriendVisible()) {
                    LayerMenuChatComposeMessage.updateCreateGroupFail(-1, null);
                }
            } else if (result == -2) {
                MoboLogger.getInstance().error(TAG, "Create group chat fail because user doesn't exist");
                if (SessionManagement.getInstance().isListFriendVisible()) {
                    LayerMenuChatComposeMessage.updateCreateGroupFail(-2, null);
                }
            } else if (result == -3) {
                MoboLogger.getInstance().error(TAG, "Create group chat fail because of self-creating group");
                if (SessionManagement.getInstance().isListFriendVisible()) {
                    LayerMenuChatComposeMessage.updateCreateGroupFail(-3, null);
                }
            } else if (result == 1) {
                String groupId = params.getUtfString("groupId");
                String name = params.getUtfString("name");
                String avatar = params.getUtfString("avatar");
                int isGroup = params.getInt("is_group");
                final long curTime = System.currentTimeMillis();

                // The support room is never stored as an ordinary recent entry or group, but
                // result 1 still opens the chat screen for it.
                if (!groupId.equals(ChatUtils.genGroupId(ModelMoboUserInfo.getInstance()
                        .getUserId(), ModelMoboChat.getInstance().getModelSupportUser().getUserId
                        ()))) {
                    // A new room starts with the localized empty-conversation title as its
                    // preview.
                    String content = MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_no_message_title);

                    //save recent
                    DBModelChatRecent chatRecent = new DBModelChatRecent(curTime,
                            groupId, content, ChatUtils.timeConvert(curTime),
                            ChatUtils.dateConvert(curTime), curTime, "", 0, SessionManagement.getInstance().getCurChatSingleUserId(), 0);
                    // The recent entry's user id comes from getCurChatSingleUserId in the session,
                    // not from the server payload.
                    ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
                    String sessionId = SessionManagement.getInstance().getSessionId();
                    //save member
                    DBModelGroupMember groupMember = new DBModelGroupMember(curTime,
                            groupId, name, avatar, Message.GSON.toJson(
                            LayerMenuChatComposeMessage.getTempList()), isGroup, sessionId, 0, 0);
                    // The members come from the temporary list kept by
                    // LayerMenuChatComposeMessage, so this step depends on that screen still
                    // holding its list when the answer arrives.
                    ModelManagement.getInstance().addOrUpdateGroupMember(groupMember);
                }
                // The chat screen for the new room opens whether or not the room was stored above.
                LayerMenuChatComposeMessage.goToChatScreen(name, groupId, avatar, isGroup);
            } else if (result == 2) {
                String groupId = params.getUtfString("groupId");
                String name = params.getUtfString("name");
                String avatar = params.getUtfString("avatar");
                int isGroup = params.getInt("is_group");
                // blockUserIds is passed to the screen as received, without parsing.
                String users = params.getUtfString("blockUserIds");
                final long curTime = System.currentTimeMillis();
                if (!groupId.equals(ChatUtils.genGroupId(ModelMoboUserInfo.getInstance()
                        .getUserId(), ModelMoboChat.getInstance().getModelSupportUser().getUserId
                        ()))) {
                    String content = MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_no_message_title);

                    //save recent
                    DBModelChatRecent chatRecent = new DBModelChatRecent(curTime,
                            groupId, content, ChatUtils.timeConvert(curTime),
                            ChatUtils.dateConvert(curTime), curTime, "", 0, SessionManagement.getInstance().getCurChatSingleUserId(), 0);
                    ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
                    String sessionId = SessionManagement.getInstance().getSessionId();
                    //save member
                    DBModelGroupMember groupMember = new DBModelGroupMember(curTime,
                            groupId, name, avatar,
                            Message.GSON.toJson(LayerMenuChatComposeMessage.getTempList()),
                            isGroup, sessionId, 0, 0);
                    ModelManagement.getInstance().addOrUpdateGroupMember(groupMember);
                    // Each session value is replaced only when the server sent a usable one: a
                    // non-empty avatar, a non-empty group id, a non-empty name, or an isGroup of 0
                    // or more.
                    if (avatar != null && !avatar.isEmpty()) {
                        SessionManagement.getInstance().setCurAvatar(avatar);
                    }
                    if (!groupId.isEmpty()) {
                        SessionManagement.getInstance().setCurGroupId(groupId);
                    }
                    if (name != null && !name.isEmpty()) {
                        SessionManagement.getInstance().setCurGroupName(name);
                    }
                    if (isGroup >= 0) {
                        // isGroup is a static field of the chat screen class, so it is set even
                        // when that screen is not showing.
                        LayerMenuChatComposeChat.isGroup = isGroup;
                    }
                    if (SessionManagement.getInstance().isListFriendVisible()) {
                        // Code 2 goes through updateCreateGroupFail together with the blocked ids,
                        // although the room has already been stored and made current above.
                        LayerMenuChatComposeMessage.updateCreateGroupFail(2, users);
                    }
                }
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processCreateGroup Error: " + e.getMessage());
        }
    }

    /**
     * Records a room the user was added to by someone else. For is_group 0, a one-to-one room is
     * created only when no recent entry exists yet, with the inviter as its only member. For
     * is_group 1, the member list is fetched from the server. Other values do nothing.
     */
    private void processGroupAdded(SFSObject params) {
        try {
            final String groupId = params.getUtfString("groupId");
            final String groupName = params.getUtfString("name");
            final String avatar = params.getUtfString("avatar");
            // The values are final because the anonymous callbacks below read them after this
            // method has returned.
            final int is_group = params.getInt("is_group");
            final String inviter = params.getUtfString("inviter");
            final int isGroupPage = params.getInt("isGroupPage");
            final long curTime = System.currentTimeMillis();
            final String sessionId = SessionManagement.getInstance().getSessionId();

            if (is_group == 0) {
                // An existing recent entry means the room is already known, so a repeated notice
                // adds nothing.
                if (ModelManagement.getInstance().getChatRecent(groupId) == null) {
                    //get from db
                    DBModelFriend dbFriend = ModelManagement.getInstance().getFriend(Long.valueOf(inviter));
                    // As elsewhere, a cached inviter is reused only if it was saved in the current
                    // session.
                    if (dbFriend == null || !SessionManagement.getInstance().getSessionId()
                            .equals(dbFriend.getSessionId())) {
                        ChatAPI.getInstance().getGeneralInfo(inviter, new ResultListener<String>() {
                            @Override
                            public void onFail(String s) {
                                MoboLogger.getInstance().error(TAG, "getGeneralInfo onFail: " + s);
                            }

                            @Override
                            public void onSuccess(String o) {
                                try {
                                    Message msg = Message.GSON.fromJson(o, Message.class);
                                    if ("1".equals(msg.getCode())) {
                                        String key = ModelMoboChat.getInstance().getPrivateKey();
                                        String encrypted = msg.getData().toString();
                                        String data = SecurityUtils.decryptRC4(key, encrypted);
                                        ModelFriend modelFriend = Message.GSON.fromJson(data,
                                                ModelFriend.class);
                                        if (modelFriend != null) {
                                            modelFriend.setOnline(1);
                                            //save friend to db
                                            ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(
                                                    Long.valueOf(inviter), Message.GSON.toJson(modelFriend),
                                                    SessionManagement.getInstance().getSessionId()));
                                            String content = (MoboSDK.getInstance().getActivity()
                                                    .getResources().getString(R.string
                                                            .
                                                            menu_chat_no_message_title));
                                            //save recent
                                            DBModelChatRecent chatRecent = new DBModelChatRecent(curTime,
                                                    groupId, content,
                                                    ChatUtils.timeConvert(curTime), ChatUtils
                                                    .dateConvert(curTime), curTime, "", 0, inviter,
                                                    0);
                                            ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
                                            // Members are stored as a JSON array holding the
                                            // single inviter, the same shape processUserJoinGroup
                                            // and processUserLeaveGroup later read and rewrite.
                                            ModelFriend[] list = new ModelFriend[]{modelFriend};
                                            //save member
                                            DBModelGroupMember groupMember = new DBModelGroupMember(curTime,
                                                    groupId, groupName, avatar, Message.GSON.toJson(list),
                                                    is_group, sessionId, isGroupPage, 0);
                                            ModelManagement.getInstance().addOrUpdateGroupMember(groupMember);
                                            // The recent list is updated here without checking
                                            // whether it is visible.
                                            ChatRecentView.addRecentChat(chatRecent);
                                        }
                                    }
                                } catch (Exception e) {
                                    MoboLogger.getInstance().error(TAG, "getGeneralInfo Error: "
                                            + e.getMessage());
                                }
                            }
                        });
                    } else {
                        String content = (MoboSDK.getInstance().getActivity()
                                .getResources().getString(R.string
                                        .
                                        menu_chat_no_message_title));
                        //save recent
                        DBModelChatRecent chatRecent = new DBModelChatRecent(curTime,
                                groupId, content,
                                ChatUtils.timeConvert(curTime), ChatUtils
                                .dateConvert(curTime), curTime, "", 0, inviter,
                                0);
                        ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
                        // The cached path builds the same records as the fetched path but keeps
                        // the inviter's stored online flag instead of setting it to 1.
                        ModelFriend modelFriend = Message.GSON.fromJson(dbFriend.getFriend(), ModelFriend.class);
                        ModelFriend[] list = new ModelFriend[]{modelFriend};
                        //save member
                        DBModelGroupMember groupMember = new DBModelGroupMember(curTime,
                                groupId, groupName, avatar, Message.GSON.toJson(list),
                                is_group, sessionId, isGroupPage, 0);
                        ModelManagement.getInstance().addOrUpdateGroupMember(groupMember);
                        ChatRecentView.addRecentChat(chatRecent);
                    }
                }
            } else if (is_group == 1) {
                ChatAPI.getInstance().getGroupMembers(groupId, new ResultListener<String>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "getGroupMembers onFail: " + s);
                    }

                    @Override
                    public void onSuccess(String o) {
                        try {
                            Message msg = Message.GSON.fromJson(o, Message.class);
                            if ("1".equals(msg.getCode())) {
                                String key = ModelMoboChat.getInstance().getPrivateKey();
                                String encrypted = msg.getData().toString();
                                // The decrypted member list is stored as the members JSON without
                                // being parsed, so its format is whatever the server returned.
                                String modelGroupMembers = SecurityUtils.decryptRC4(key, encrypted);

                                String content = (MoboSDK.getInstance().getActivity()
                                        .getResources().getString(R.string
                                                .
                                                menu_chat_no_message_title));
                                //save recent
                                DBModelChatRecent chatRecent = new DBModelChatRecent(curTime,
                                        groupId, content, ChatUtils.timeConvert(curTime),
                                        ChatUtils.dateConvert(curTime), curTime, "", 0, "", 0);
                                // Group rooms get an empty user id in the recent entry, while the
                                // one-to-one case stores the inviter.
                                ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);

                                //save member
                                DBModelGroupMember groupMember = new DBModelGroupMember(curTime,
                                        groupId, groupName, avatar, modelGroupMembers, is_group,
                                        sessionId, isGroupPage, 0);
                                ModelManagement.getInstance().addOrUpdateGroupMember(groupMember);

                                // Both the recent list and the main view are refreshed without any
                                // visibility check.
                                ChatRecentView.addRecentChat(chatRecent);
                                LayerMenuChatMain.refresh();
                            }
                        } catch (Exception e) {
                            MoboLogger.getInstance().error(TAG, "getGroupMembers Error: "
                                    + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processGroupAdded Error: " + e.getMessage());
        }
    }

    /**
     * Handles the answer to adding friends to a group. Before looking at the result, it resolves
     * every id in LayerMenuChatSettingAddFriend.Ids to a friend and a display name. Result 1
     * writes a notice message and the enlarged member list; 0 and -1 to -4 report failure to the
     * add-friend screen; 2 reports the ids the server returned as blocked.
     */
    private void processAddUserToGroup(SFSObject params) {
        List<ModelFriend> memberToAdd = new ArrayList<>();
        List<String> memberName = new ArrayList<>();
        try {
            int result = params.getInt("result");
            String groupId = params.getUtfString("groupId");
            String users = params.getUtfString("userIds");
            DBModelFriend dbFriend;
            ModelFriend modelFriend;
            // Every id must have a cached friend record. If one is missing, dbFriend is null, the
            // loop throws, and no result branch runs.
            for (String aId : LayerMenuChatSettingAddFriend.Ids) {
                dbFriend = ModelManagement.getInstance().getFriend(Long.valueOf(aId));
                modelFriend = Message.GSON.fromJson(dbFriend.getFriend(), ModelFriend.class);
                memberToAdd.add(modelFriend);
                // The display name is the id when both names are null; otherwise the full name
                // when it is non-empty, else the short name. Each is HTML-escaped because it goes
                // inside a bold HTML notice.
                if (modelFriend.getFullName() == null && modelFriend.getName() == null) {
                    memberName.add(escapeHtml(modelFriend.getId()));
                } else {
                    String name = (modelFriend.getFullName() != null
                            && !modelFriend.getFullName().isEmpty()) ? modelFriend.getFullName()
                            : modelFriend.getName();
                    memberName.add(escapeHtml(name));
                }
            }

            switch (result) {
                case 1: {
                    try {
                        String username = "";
                        final long curTime = System.currentTimeMillis();
                        // Joining the names and then replacing the last comma gives a natural
                        // list: ["Ann", "Bo", "Cy"] becomes "Ann, Bo", then the localized
                        // conjunction, then " Cy". A single name has no comma and stays as it is.
                        username = TextUtils.join(", ", memberName);
                        int index = username.lastIndexOf(",");
                        if (index >= 0 && index < username.length()) {
                            username = username.substring(0, index) + " "
                                    + MoboSDK.getInstance().getActivity().getResources().getString
                                    (R.string.menu_chat_setting_add_friend_to_group_notice_and)
                                    + " " + username.substring(index + 1);
                        }
                        // The notice is HTML made of the intro text, the bold names, the closing
                        // text, the localized "at" word and the time.
                        StringBuilder sbContent = new StringBuilder();
                        sbContent.append(MoboSDK.getInstance().getActivity().getResources()
                                .getString(R.string.menu_chat_setting_add_friend_to_group_notice_top));
                        sbContent.append(" <b>" + username + "</b> ");
                        sbContent.append(MoboSDK.getInstance().getActivity().getResources()
                                .getString(R.string.menu_chat_setting_add_friend_to_group_notice_bottom));
                        sbContent.append(" " + MoboSDK.getInstance().getActivity().getResources()
                                .getString(R.string.menu_chat_compose_chat_at));
                        sbContent.append(" " + ChatUtils.timeConvert(curTime));

                        // The notice has an empty sender and group flag 1, and the current time as
                        // a string serves as its chat id.
                        DBModelChatMessage channel = new DBModelChatMessage(curTime,
                                sbContent.toString(), "", groupId,
                                ChatUtils.timeConvert(curTime),
                                ChatUtils.dateConvert(curTime), 1,
                                String.valueOf(curTime),
                                4, 1);

                        //Save to db
                        ModelManagement.getInstance().addOrUpdateChatMessage(channel);

                        // New members are appended as they are; an id already in the group is not
                        // filtered out.
                        List<ModelFriend> friendList = ChatUtils.getFriendListInGroup(groupId);
                        friendList.addAll(memberToAdd);
                        ModelFriend[] members = new ModelFriend[friendList.size()];
                        // Each member is copied into a new ModelFriend that keeps id, avatar and
                        // friend flags, and takes as its single name the short name, or the full
                        // name when the short one is null or empty.
                        for (ModelFriend friend : friendList) {
                            int pos = friendList.indexOf(friend);
                            members[pos] = new ModelFriend(friend.getId(),
                                    (friend.getName() == null || friend.getName().isEmpty() ?
                                            friend.getFullName() : friend.getName()),
                                    friend.getAvatar(),
                                    friend.getIsFriend(), friend.getIsRequest());
                        }

                        // The group record is read back and rewritten with the merged list. If the
                        // record is missing, setMembers throws inside the inner try, which logs
                        // it.
                        DBModelGroupMember groupMember2 = ModelManagement.getInstance()
                                .getGroupMember(groupId);
                        groupMember2.setMembers(Message.GSON.toJson(members));
                        ModelManagement.getInstance().addOrUpdateGroupMember(groupMember2);

                        // The add-friend screen moves on to the chat only if it is still visible.
                        if (SessionManagement.getInstance().isAddFriendVisible()) {
                            LayerMenuChatSettingAddFriend.goToChatScreen();
                        }
                    } catch (Exception e) {
                        MoboLogger.getInstance().error(TAG, "processAddUserToGroup Error: "
                                + e.getMessage());
                    }
                }
                break;
                case 0: {
                    // Only result 0 checks visibility; the other failure codes call the screen
                    // directly.
                    if (SessionManagement.getInstance().isAddFriendVisible()) {
                        LayerMenuChatSettingAddFriend.updateAddFriendFail(0, null);
                    }
                }
                break;
                case -1: {
                    LayerMenuChatSettingAddFriend.updateAddFriendFail(-1, null);
                }
                break;
                case -2: {
                    LayerMenuChatSettingAddFriend.updateAddFriendFail(-2, null);

                }
                break;
                case -3: {
                    LayerMenuChatSettingAddFriend.updateAddFriendFail(-3, null);
                }
                break;
                case -4: {
                    LayerMenuChatSettingAddFriend.updateAddFriendFail(-4, null);
                }
                break;
                case 2: {
                    // A null or empty blockUserIds sends nothing to the screen.
                    if (users != null && !users.isEmpty()) {
                        // Ids here are separated by ";", while processDeleteMessage splits its
                        // chat ids on ",".
                        List<String> blockId = Arrays.asList(users.split(";"));
                        String userNames = "";
                        for (String userId : blockId) {
                            // Ids without a cached friend are skipped, so the list may name fewer
                            // users than the server sent.
                            DBModelFriend dbModelFriend = ModelManagement.getInstance().getFriend(Long.valueOf(userId));
                            if (dbModelFriend != null) {
                                ModelFriend modelFriend1 = Message.GSON.fromJson(dbModelFriend.getFriend(), ModelFriend.class);
                                if (modelFriend1 != null) {
                                    if (modelFriend1.getName() == null && modelFriend1.getFullName() == null) {
                                        userNames += modelFriend1.getId();
                                    } else {
                                        userNames += (modelFriend1.getFullName() != null && !modelFriend1.getFullName().isEmpty()) ? modelFriend1.getFullName() : modelFriend1.getName();
                                    }
                                    // Each name is followed by " ,", and the final trim drops only
                                    // the last comma, so names A and B give "A ,B ". With no name
                                    // resolved the string is empty, the trim throws, and the outer
                                    // catch logs it.
                                    userNames += " ,";
                                }
                            }
                        }
                        userNames = userNames.substring(0, userNames.length() - 1);
                        if (SessionManagement.getInstance().isAddFriendVisible()) {
                            LayerMenuChatSettingAddFriend.updateAddFriendFail(2, userNames);
                        }
                    }
                }
                break;
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processAddUserToGroup Error: " + e.getMessage());
        }
    }

    /**
     * Appends members announced by the server to a known group, stores a system message naming
     * them, and pushes it to the chat screen. Notices for groups without a local record are
     * ignored.
     */
    private void processUserJoinGroup(SFSObject params) {
        try {
            String groupId = params.getUtfString("groupId");
            String users = params.getUtfString("members");
            DBModelGroupMember groupMember = ModelManagement.getInstance()
                    .getGroupMember(groupId);
            if (groupMember != null) {
                //Extract members
                final long curTime = System.currentTimeMillis();
                // A TypeToken is needed so Gson builds a List<ModelFriend> instead of a list of
                // raw maps.
                Type listType = new TypeToken<List<ModelFriend>>() {
                }.getType();
                List<ModelFriend> friendList = Message.GSON.fromJson(users, listType);
                List<ModelFriend> currentMembers = Message.GSON.fromJson(groupMember.getMembers(),
                        listType);
                currentMembers.addAll(friendList);
                // The merged list is stored as an array, the same JSON shape the other member
                // writers use.
                groupMember.setMembers(Message.GSON.toJson(currentMembers.toArray()));
                //Update group member
                ModelManagement.getInstance().addOrUpdateGroupMember(groupMember);
                //Create message
                String member = "";
                // Names are built as " Ann, Bo," and trimmed to " Ann, Bo", keeping the leading
                // space. An empty list makes the trim throw, after the member list has already
                // been saved.
                for (ModelFriend modelFriend : friendList) {
                    member += " " + escapeHtml(modelFriend.getName()) + ",";
                }
                member = member.substring(0, member.length() - 1);
                String content = member + " " + MoboSDK.getInstance().getActivity().getResources()
                        .getString(R.string.menu_chat_setting_user_join_group) + " "
                        + ChatUtils.timeConvert(curTime);
                // This notice uses "0" as its sender, where the other notices here use an empty
                // string, and it is saved through DatabaseService directly.
                DBModelChatMessage chatMessage = new DBModelChatMessage(curTime,
                        content, "0", groupId,
                        ChatUtils.timeConvert(curTime),
                        ChatUtils.dateConvert(curTime), 1,
                        String.valueOf(curTime),
                        4, 2);
                //Save to db
                DatabaseService.addOrUpdateChatMessage(chatMessage);
                // The notice goes to the chat screen without checking visibility or which room is
                // open.
                LayerMenuChatComposeChat.updateChatReceiver(chatMessage);
            }
        } catch (final Exception e) {
            MoboLogger.getInstance().error(TAG, "processUserJoinGroup Error: " + e.getMessage());
        }
    }

    /**
     * Confirms the user's own leave request. Results 1 and 2 remove the group's messages, member
     * record and recent entry, then send the settings screen back to the main menu. Any other
     * result changes nothing.
     */
    private void processLeaveGroup(SFSObject params) {
        try {
            int result = params.getInt("result");
            String groupId = params.getUtfString("groupId");
            switch (result) {
                case 1: {
                    // Messages are removed first through DatabaseService, then the member and
                    // recent records through ModelManagement, and only then does the screen move
                    // away.
                    DatabaseService.deleteChatMessageByGroupId(groupId);
                    ModelManagement.getInstance().removeGroupMember(groupId);
                    ModelManagement.getInstance().removeChatRecent(groupId);
                    LayerMenuChatSettingGroup.updateMovingToMainMenu();
                }
                break;
                case 2: {
                    DatabaseService.deleteChatMessageByGroupId(groupId);
                    ModelManagement.getInstance().removeGroupMember(groupId);
                    ModelManagement.getInstance().removeChatRecent(groupId);
                    LayerMenuChatSettingGroup.updateMovingToMainMenu();
                }
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processLeaveGroup Error: " + e.getMessage());
        }
    }

    /**
     * Removes another member from a group's cached member list after storing a bold system notice
     * naming them; an id not found in the list is ignored.
     */
    private void processUserLeaveGroup(SFSObject params) {
        try {
            String groupId = params.getUtfString("groupId");
            String userId = params.getUtfString("userId");
            final long curTime = System.currentTimeMillis();
            List<ModelFriend> friendList = ChatUtils.getFriendListInGroup(groupId);
            // The lookup uses a ModelFriend built from the id alone, so it depends on ModelFriend
            // equality matching entries by id.
            int index = friendList.indexOf(new ModelFriend(userId));
            if (index != -1) {
                ModelFriend modelFriend = friendList.get(index);
                String content = "<b>" + escapeHtml(modelFriend.getName()) + "</b> " + MoboSDK.getInstance().getActivity()
                        .getResources().getString(R.string.menu_chat_compose_chat_leave_group)
                        + " " + ChatUtils.timeConvert(curTime);
                DBModelChatMessage chatMessage = new DBModelChatMessage(curTime,
                        content, "", groupId,
                        ChatUtils.timeConvert(curTime),
                        ChatUtils.dateConvert(curTime), 0,
                        String.valueOf(curTime),
                        3, 2);

                //Save to db
                DatabaseService.addOrUpdateChatMessage(chatMessage);
                // The chat screen gets the notice whenever it is visible, whichever room it shows.
                if (SessionManagement.getInstance().isChatVisible()) {
                    LayerMenuChatComposeChat.updateChatReceiver(chatMessage);
                }
                // The member is removed only after the notice is built, so their name is still
                // available above. The remaining list is written back as an array.
                friendList.remove(modelFriend);
                ModelFriend[] members = friendList.toArray(new ModelFriend[friendList.size()]);

                DBModelGroupMember groupMember = ModelManagement.getInstance()
                        .getGroupMember(groupId);
                groupMember.setMembers(Message.GSON.toJson(members));
                ModelManagement.getInstance().addOrUpdateGroupMember(groupMember);
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processUserLeaveGroup Error: " + e.getMessage());
        }
    }

    private void processChangeGroupInfo(SFSObject params) {
        try {
            int result = params.getInt("result");
            String groupId = params.getUtfString("groupId");
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processChangeGroupInfo Error: " + e.getMessage());
        }
    }

    /**
     * Applies a group rename or avatar change made by a member. The group record is updated, a
     * bold notice naming that member is stored and shown, and the record is saved. A name change
     * takes precedence, so when both arrive only the name is applied.
     */
    private void processGroupInfoChanged(SFSObject params) {
        try {
            String groupId = params.getUtfString("groupId");
            String name = params.getUtfString("name");
            String avatar = params.getUtfString("avatar");
            String userId = params.getUtfString("userId");
            DBModelGroupMember groupMember = ModelManagement.getInstance()
                    .getGroupMember(groupId);
            if (groupMember != null) {
                final long curTime = System.currentTimeMillis();
                //Find modelFriend from list
                ModelFriend modelFriend = new ModelFriend();
                modelFriend.setId(userId);
                Type listType = new TypeToken<List<ModelFriend>>() {
                }.getType();
                List<ModelFriend> friends = Message.GSON.fromJson(groupMember.getMembers(),
                        listType);
                // The member is found by list equality against a ModelFriend carrying only the id.
                // If the user is not in the cached list, indexOf returns -1, get throws, and
                // nothing is changed.
                ModelFriend friend = friends.get(friends.indexOf(modelFriend));

                // The changer is shown by short name if non-empty, otherwise by full name,
                // otherwise by the raw user id.
                if (name != null && !name.isEmpty()) {
                    groupMember.setName(name);
                    String memberName = "";
                    if(friend.getName() != null && !friend.getName().isEmpty()) {
                        memberName = friend.getName();
                    } else {
                        memberName = friend.getFullName();
                    }

                    // The new group name is read back from the record just updated, then wrapped
                    // in quotes and bold.
                    String content = "<b>" + escapeHtml(memberName == null ? userId : memberName) + "</b> "
                            + MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_compose_chat_group_name_changed)
                            + " <b>" + "'" + escapeHtml(groupMember.getName()) + "'" + "</b>"
                            + MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_compose_chat_at)
                            + " " + ChatUtils.timeConvert(curTime);

                    DBModelChatMessage channel = new DBModelChatMessage(curTime,
                            content, "", groupId,
                            ChatUtils.timeConvert(curTime),
                            ChatUtils.dateConvert(curTime), 1,
                            String.valueOf(curTime),
                            5, 2);

                    DatabaseService.addOrUpdateChatMessage(channel);
                    // The session's current group name is updated only while the chat screen is
                    // visible, and the notice is then pushed to that screen whichever room it
                    // shows.
                    if (SessionManagement.getInstance().isChatVisible()) {
                        //Set current group name
                        SessionManagement.getInstance().setCurGroupName(groupMember.getName());
                        LayerMenuChatComposeChat.updateChatReceiver(channel);
                    }
                    // The recent list receives this group's stored entry as it is; the notice does
                    // not change its preview.
                    if (SessionManagement.getInstance().isRecentChatVisible()) {
                        ChatRecentView.addRecentChat(ModelManagement.getInstance()
                                .getChatRecent(groupId));
                    }
                } else if (avatar != null && !avatar.isEmpty()) {
                    groupMember.setAvatar(avatar);
                    //Create group changed message
                    String memberName = "";
                    if(friend.getName() != null && !friend.getName().isEmpty()) {
                        memberName = friend.getName();
                    } else {
                        memberName = friend.getFullName();
                    }
                    String content = "<b>" + escapeHtml(memberName == null ? userId : memberName)
                            + "</b> " + MoboSDK.getInstance().getActivity().getString(R.string
                            .menu_chat_compose_chat_group_avatar_changed)
                            + MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_compose_chat_at)
                            + " " + ChatUtils.timeConvert(curTime);
                    // The avatar notice uses curTime + 1 as its first value, while its time
                    // strings and chat id still use curTime.
                    DBModelChatMessage channel = new DBModelChatMessage(curTime + 1,
                            content, "", groupId,
                            ChatUtils.timeConvert(curTime),
                            ChatUtils.dateConvert(curTime), 1,
                            String.valueOf(curTime),
                            5, 2);
                    //Save to DB
                    DatabaseService.addOrUpdateChatMessage(channel);
                    // In this branch the notice goes to the chat screen without a visibility
                    // check.
                    LayerMenuChatComposeChat.updateChatReceiver(channel);
                }
                // The record is saved after either branch; when neither a name nor an avatar is
                // present, it is written back unchanged.
                ModelManagement.getInstance().addOrUpdateGroupMember(groupMember);
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processGroupInfoChanged Error: " + e.getMessage());
        }
    }

    /**
     * Mirrors processOnlineFriend for offline notices, with the same cache-or-fetch lookup and
     * screen choice. The difference is that the online flag becomes 0 and the notification is of
     * type LOGOUT with the offline text.
     */
    private void processOfflineFriend(SFSObject params) {
        try {
            final String from = params.getUtfString("AUserId");
            DBModelFriend dbFriend = ModelManagement.getInstance().getFriend(Long.valueOf(from));
            if (dbFriend == null || !SessionManagement.getInstance().getSessionId()
                    .equals(dbFriend.getSessionId())) {
                ChatAPI.getInstance().getGeneralInfo(from, new ResultListener<String>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "getGeneralInfo onFail: " + s);
                    }

                    @Override
                    public void onSuccess(String o) {
                        try {
                            Message msg = Message.GSON.fromJson(o, Message.class);
                            // As in the other fetches, only code "1" leads to a stored friend and
                            // a screen update.
                            if ("1".equals(msg.getCode())) {
                                String key = ModelMoboChat.getInstance().getPrivateKey();
                                String encrypted = msg.getData().toString();
                                String data = SecurityUtils.decryptRC4(key, encrypted);
                                ModelFriend modelFriend = Message.GSON.fromJson(data,
                                        ModelFriend.class);
                                if (modelFriend != null) {
                                    // A freshly fetched friend is stored as offline straight away,
                                    // with the current session id.
                                    modelFriend.setOnline(0);
                                    //save friend to db
                                    ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(
                                            Long.valueOf(from), Message.GSON.toJson(modelFriend),
                                            SessionManagement.getInstance().getSessionId()));
                                    if (SessionManagement.getInstance().isListFriendVisible()) {
                                        LayerMenuChatComposeMessage.updateOnlineStatus(from, 0);
                                    } else if (SessionManagement.getInstance().isRecentChatVisible()) {
                                        ChatRecentView.updateOnlineStatus(from, 0);
                                    } else {
                                        String text = MoboSDK.getInstance().getActivity()
                                                .getResources().getString(R
                                                        .string.menu_chat_notification_offline);
                                        SmartfoxMessageHandler.updateNotifyMessage(from, text, "LOGOUT");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            MoboLogger.getInstance().error(TAG, "getGeneralInfo Error: "
                                    + e.getMessage());
                        }
                    }
                });
            } else {
                // The cached path keeps the record's session id and changes only the online flag.
                ModelFriend friend = Message.GSON.fromJson(dbFriend.getFriend(), ModelFriend.class);
                friend.setOnline(0);
                dbFriend.setFriend(Message.GSON.toJson(friend));
                //save friend to db
                ModelManagement.getInstance().addOrUpdateFriend(dbFriend);
                if (SessionManagement.getInstance().isListFriendVisible()) {
                    LayerMenuChatComposeMessage.updateOnlineStatus(from, 0);
                } else if (SessionManagement.getInstance().isRecentChatVisible()) {
                    ChatRecentView.updateOnlineStatus(from, 0);
                } else {
                    String text = MoboSDK.getInstance().getActivity()
                            .getResources().getString(R
                                    .string.menu_chat_notification_offline);
                    SmartfoxMessageHandler.updateNotifyMessage(from, text, "LOGOUT");
                }
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processOfflineFriend Error: " + e.getMessage());
        }
    }

    /**
     * Stores a friend invitation as a message in the assistant conversation, the admin record with
     * id "1". When that record exists locally, the invitation is appended and the conversation's
     * recent entry updated. Otherwise the conversations are fetched from the server, and those of
     * admin "1" are stored instead of the pushed invitation.
     */
    private void processInviteFriend(SFSObject params) {
        try {
            String content = params.getUtfString("content");
            String id = params.getUtfString("user_id");
            String fullname = params.getUtfString("full_name");
            String avatar = params.getUtfString("avatar");
            // time is the payload's own timestamp and becomes the stored message's first value,
            // while the recent entry uses the time inside the content JSON.
            long time = params.getLong("time");

            DBModelMoboAdmin moboAdmin = ModelManagement.getInstance().getMoboAdmin("1");
            DBModelChatRecent chatRecent;
            if (moboAdmin != null) {//Assistant already showed
                // content is plain JSON here, not encrypted like chat content.
                ModelChatContent modelChatContent = Message.GSON.fromJson(content, ModelChatContent
                        .class);
                DBModelMoboMessage lastMoboMessage = ModelManagement.getInstance()
                        .getLastMoboMessage("1");
                // A previous last message loses its last-message marker before the new one is
                // stored, so the newest stored message carries the marker.
                if (lastMoboMessage != null) {
                    lastMoboMessage.setIsLast(0);
                    ModelManagement.getInstance()
                            .addOrUpdateMoboMessage(lastMoboMessage);
                    //add last message
                    DBModelMoboMessage moboMessage = new DBModelMoboMessage(time, id,
                            fullname, avatar, modelChatContent.getRoomId(), java.net.URLDecoder
                            .decode(modelChatContent.getMessage(), "UTF-8"), modelChatContent
                            .getTime().toString(), modelChatContent.getChatId(),
                            modelChatContent.getActivityType(), 1);
                    ModelManagement.getInstance().addOrUpdateMoboMessage(moboMessage);
                    // The recent entry is keyed by the admin id. An existing entry gets the
                    // decoded text, the timestamps and one more unread. A missing one is created
                    // with the admin id parsed as its numeric id, so admin "1" gives entry id 1.
                    chatRecent = ModelManagement.getInstance().getChatRecent(moboAdmin.getAdminId());
                    if (chatRecent != null) {
                        chatRecent.setLastMessage(URLDecoder.decode(modelChatContent.getMessage(),
                                "UTF-8"));
                        chatRecent.setLastTime(modelChatContent.getTime());
                        chatRecent.setLastMessageTime(ChatUtils.timeConvert
                                (modelChatContent.getTime()));
                        chatRecent.setLastMessageDate(ChatUtils.dateConvert
                                (modelChatContent.getTime()));
                        // Each invitation raises the conversation's unread count by one, without
                        // the -1 adjustment used for chat rooms.
                        chatRecent.setIsRead(chatRecent.getIsRead() + 1);
                    } else {
                        chatRecent = new DBModelChatRecent(Long.valueOf(moboAdmin.getAdminId()),
                                moboAdmin.getAdminId(),
                                URLDecoder.decode(modelChatContent.getMessage(), "UTF-8"),
                                ChatUtils.timeConvert(modelChatContent.getTime()),
                                ChatUtils.dateConvert(modelChatContent.getTime()),
                                modelChatContent.getTime(), "", 1, "", 1);
                    }
                    ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
                    if (SessionManagement.getInstance().isChatMainVisible()) {
                        if (SessionManagement.getInstance().isRecentChatVisible()) {
                            ChatRecentView.addRecentChat(chatRecent);
                        }
                        LayerMenuChatMain.refresh();
                    }
                    // This check is a separate if, so the message can reach the assistant screen
                    // even after the main view was refreshed above.
                    if (SessionManagement.getInstance().isAdminMoboVisible()) {
                        LayerMenuChatAssistantMobo.updateMoboMessage(moboMessage);
                    }
                } else {
                    // Without a previous message, the admin conversation is marked as shown before
                    // its first message is stored.
                    moboAdmin.setIsShown(1);
                    ModelManagement.getInstance().addOrUpdateMoboAdmin(moboAdmin);

                    DBModelMoboMessage moboMessage = new DBModelMoboMessage(time, id,
                            fullname, avatar, modelChatContent.getRoomId(), modelChatContent
                            .getMessage(), modelChatContent.getTime().toString(),
                            modelChatContent.getChatId(), modelChatContent.getActivityType(), 1);
                    ModelManagement.getInstance().addOrUpdateMoboMessage(moboMessage);
                    chatRecent = ModelManagement.getInstance().getChatRecent(moboAdmin.getAdminId());
                    if (chatRecent != null) {
                        chatRecent.setLastMessage(URLDecoder.decode(modelChatContent.getMessage(),
                                "UTF-8"));
                        chatRecent.setLastTime(modelChatContent.getTime());
                        chatRecent.setLastMessageTime(ChatUtils.timeConvert
                                (modelChatContent.getTime()));
                        chatRecent.setLastMessageDate(ChatUtils.dateConvert
                                (modelChatContent.getTime()));
                        chatRecent.setIsRead(chatRecent.getIsRead() + 1);
                    } else {
                        chatRecent = new DBModelChatRecent(Long.valueOf(moboAdmin.getAdminId()),
                                moboAdmin.getAdminId(),
                                URLDecoder.decode(modelChatContent.getMessage(), "UTF-8"),
                                ChatUtils.timeConvert(modelChatContent.getTime()),
                                ChatUtils.dateConvert(modelChatContent.getTime()),
                                modelChatContent.getTime(), "", 1, "", 1);
                    }
                    ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
                    if (SessionManagement.getInstance().isChatMainVisible()) {
                        if (SessionManagement.getInstance().isRecentChatVisible()) {
                            ChatRecentView.addRecentChat(chatRecent);
                        }
                        LayerMenuChatMain.refresh();
                    } else if (SessionManagement.getInstance().isAssistantMoboVisible()) {
                        // With the assistant screen open instead of the main view, the entry's
                        // unread value is set to 0 and the new message is passed to that screen.
                        chatRecent.setIsRead(0);
                        LayerMenuChatAssistantMobo.updateMoboMessage(moboMessage);
                    }
                }
            } else {
                // No local admin record yet: the server's conversation list is fetched and stored
                // in its place.
                ChatAPI.getInstance().getSystemConversations(new ResultListener<String>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "getSystemConversation onFail: " + s);
                    }

                    @Override
                    public void onSuccess(String o) {
                        try {
                            Message msg = Message.GSON.fromJson(o, Message.class);
                            // The conversation list comes back encrypted with the private key,
                            // like the friend lookups, and is parsed through a TypeToken into a
                            // typed list.
                            if ("1".equals(msg.getCode())) {
                                String key = ModelMoboChat.getInstance().getPrivateKey();
                                String encrypted = msg.getData().toString();
                                String data = SecurityUtils.decryptRC4(key, encrypted);
                                Type listType = new TypeToken<List<ModelSystemConversation>>() {
                                }.getType();
                                List<ModelSystemConversation> systemConversationList =
                                        Message.GSON.fromJson(data, listType);
                                // Only entries for admin id "1" are saved; conversations of other
                                // admins in the list are skipped.
                                if (systemConversationList != null) {
                                    DBModelChatRecent chatRecent;
                                    for (ModelSystemConversation modelSystemConversation :
                                            systemConversationList) {
                                        DBModelMoboAdmin moboAdmin = modelSystemConversation.getMoboAdmin();
                                        if ("1".equals
                                                (moboAdmin.getAdminId())) {
                                            // The admin is stored as shown, with its read flag
                                            // cleared, before its message and recent entry are
                                            // written.
                                            moboAdmin.setIsShown(1);
                                            moboAdmin.setIsRead(0);
                                            ModelManagement.getInstance().addOrUpdateMoboAdmin(moboAdmin);
                                            ModelMoboMessage moboMessage = modelSystemConversation.getMoboMessage();
                                            ModelChatContent chatContent = Message.GSON
                                                    .fromJson(moboMessage.getContent(),
                                                            ModelChatContent.class);
                                            // The stored message takes its first value from the
                                            // content's time and its time string from the
                                            // wrapper's time field.
                                            DBModelMoboMessage message = new DBModelMoboMessage(chatContent.getTime(),
                                                    moboMessage.getUserId(), moboMessage.getFullname(), moboMessage.getAvatar(),
                                                    chatContent.getRoomId(),
                                                    java.net.URLDecoder.decode(chatContent.getMessage(),
                                                            "UTF-8"),
                                                    moboMessage.getTime(), chatContent.getChatId(),
                                                    chatContent.getActivityType(),
                                                    1);
                                            ModelManagement.getInstance().addOrUpdateMoboMessage
                                                    (message);
                                            // A fresh recent entry is built for each matching
                                            // conversation instead of updating an existing one.
                                            chatRecent = new DBModelChatRecent(Long.valueOf
                                                    (moboAdmin.getAdminId()),
                                                    moboAdmin.getAdminId(),
                                                    URLDecoder.decode(chatContent.getMessage(), "UTF-8"),
                                                    ChatUtils.timeConvert(chatContent.getTime()),
                                                    ChatUtils.dateConvert(chatContent.getTime()),
                                                    chatContent.getTime(), "", 1, "", 1);
                                            ModelManagement.getInstance().addOrUpdateChatRecent
                                                    (chatRecent);
                                            if (SessionManagement.getInstance().isChatMainVisible()) {
                                                if (SessionManagement.getInstance().isRecentChatVisible()) {
                                                    ChatRecentView.addRecentChat(chatRecent);
                                                }
                                                LayerMenuChatMain.refresh();
                                            } else if (SessionManagement.getInstance()
                                                    .isAssistantMoboVisible()) {
                                                chatRecent.setIsRead(0);
                                                LayerMenuChatAssistantMobo.updateMoboMessage(message);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            MoboLogger.getInstance().error(TAG, "getSystemConversations Error: "
                                    + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processInviteFriend Error: " + e.getMessage());
        }
    }

    /**
     * Records that an invitation was accepted. The cached friend, if any, is marked as a friend,
     * and the assistant conversation of admin "1" receives the acceptance message, replacing a
     * stored message with the same chat id when there is one. Without a local admin record, the
     * conversations are fetched from the server as in processInviteFriend.
     */
    private void processAcceptFriend(SFSObject params) {
        try {
            String content = params.getUtfString("content");
            String id = params.getUtfString("user_id");
            String fullname = params.getUtfString("full_name");
            String avatar = params.getUtfString("avatar");
            long time = params.getLong("time");

            DBModelFriend friendUserTemp = ModelManagement.getInstance().getFriend(Long.valueOf(id));
            // The friend flag is stored as the string "1"; processRemoveFriend writes "0" to the
            // same field.
            if (friendUserTemp != null) {
                ModelFriend modelFriend = Message.GSON.fromJson(friendUserTemp.getFriend(), ModelFriend.class);
                modelFriend.setIsFriend("1");
                friendUserTemp.setFriend(Message.GSON.toJson(modelFriend));
                ModelManagement.getInstance().addOrUpdateFriend(friendUserTemp);
            }

            DBModelMoboAdmin moboAdmin = ModelManagement.getInstance().getMoboAdmin("1");
            DBModelChatRecent chatRecent;
            if (moboAdmin != null) {//Assistant already showed
                ModelChatContent modelChatContent = Message.GSON.fromJson(content, ModelChatContent
                        .class);
                //edit accept friend
                DBModelMoboMessage message = ModelManagement.getInstance()
                        .getMoboMessage(modelChatContent.getChatId());
                // A message with this chat id that is already stored is removed and rebuilt from
                // the new content, so the invitation entry becomes the acceptance entry under the
                // same chat id.
                if (message != null) {
                    ModelManagement.getInstance().removeMoboMessage(modelChatContent.getChatId());
                    DBModelMoboMessage moboMessage = new DBModelMoboMessage(time, id,
                            fullname, avatar, modelChatContent.getRoomId(), modelChatContent
                            .getMessage(), modelChatContent.getTime().toString(),
                            modelChatContent.getChatId(), modelChatContent.getActivityType(), 1);
                    ModelManagement.getInstance().addOrUpdateMoboMessage(moboMessage);
                    chatRecent = ModelManagement.getInstance().getChatRecent(moboAdmin.getAdminId());
                    if (chatRecent != null) {
                        chatRecent.setLastMessage(URLDecoder.decode(modelChatContent.getMessage()
                                , "UTF-8"));
                        chatRecent.setLastTime(modelChatContent.getTime());
                        chatRecent.setLastMessageTime(ChatUtils.timeConvert(modelChatContent
                                .getTime()));
                        chatRecent.setLastMessageDate(ChatUtils.dateConvert(modelChatContent
                                .getTime()));
                        chatRecent.setIsRead(chatRecent.getIsRead() + 1);
                    } else {
                        chatRecent = new DBModelChatRecent(Long.valueOf(moboAdmin.getAdminId()),
                                moboAdmin.getAdminId(),
                                URLDecoder.decode(modelChatContent.getMessage(), "UTF-8"),
                                ChatUtils.timeConvert(modelChatContent.getTime()),
                                ChatUtils.dateConvert(modelChatContent.getTime()),
                                modelChatContent.getTime(), "", 1, "", 1);
                    }
                    ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
                    if (SessionManagement.getInstance().isChatMainVisible()) {
                        if (SessionManagement.getInstance().isRecentChatVisible()) {
                            ChatRecentView.addRecentChat(chatRecent);
                        }
                        LayerMenuChatMain.refresh();
                    }
                    if (SessionManagement.getInstance().isAdminMoboVisible()) {
                        LayerMenuChatAssistantMobo.updateMoboMessage(moboMessage);
                    }
                } else {
                    // With no matching message, the admin conversation is marked as shown and the
                    // acceptance is stored as a new message with decoded text.
                    moboAdmin.setIsShown(1);
                    ModelManagement.getInstance().addOrUpdateMoboAdmin(moboAdmin);
                    DBModelMoboMessage moboMessage = new DBModelMoboMessage(time, id,
                            fullname, avatar, modelChatContent.getRoomId(), java.net.URLDecoder
                            .decode(modelChatContent.getMessage(), "UTF-8"),
                            modelChatContent.getTime().toString(), modelChatContent.getChatId(),
                            modelChatContent.getActivityType(), 1);
                    ModelManagement.getInstance().addOrUpdateMoboMessage(moboMessage);
                    chatRecent = ModelManagement.getInstance().getChatRecent(moboAdmin.getAdminId());
                    if (chatRecent != null) {
                        chatRecent.setLastMessage(URLDecoder.decode(modelChatContent.getMessage(),
                                "UTF-8"));
                        chatRecent.setLastTime(modelChatContent.getTime());
                        chatRecent.setLastMessageTime(ChatUtils.timeConvert
                                (modelChatContent.getTime()));
                        chatRecent.setLastMessageDate(ChatUtils.dateConvert
                                (modelChatContent.getTime()));
                        chatRecent.setIsRead(chatRecent.getIsRead() + 1);
                    } else {
                        chatRecent = new DBModelChatRecent(Long.valueOf(moboAdmin.getAdminId()),
                                moboAdmin.getAdminId(),
                                URLDecoder.decode(modelChatContent.getMessage(), "UTF-8"),
                                ChatUtils.timeConvert(modelChatContent.getTime()),
                                ChatUtils.dateConvert(modelChatContent.getTime()),
                                modelChatContent.getTime(), "", 1, "", 1);
                    }
                    ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
                    if (SessionManagement.getInstance().isChatMainVisible()) {
                        if (SessionManagement.getInstance().isRecentChatVisible()) {
                            ChatRecentView.addRecentChat(chatRecent);
                        }
                        LayerMenuChatMain.refresh();
                    }
                    if (SessionManagement.getInstance().isAdminMoboVisible()) {
                        LayerMenuChatAssistantMobo.updateMoboMessage(moboMessage);
                    }
                }
            } else {
                // On this fetch path the main view and the assistant screen can both be updated,
                // because the second check is a separate if.
                ChatAPI.getInstance().getSystemConversations(new ResultListener<String>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "getSystemConversation onFail: " + s);
                    }

                    @Override
                    public void onSuccess(String o) {
                        try {
                            Message msg = Message.GSON.fromJson(o, Message.class);
                            if ("1".equals(msg.getCode())) {
                                String key = ModelMoboChat.getInstance().getPrivateKey();
                                String encrypted = msg.getData().toString();
                                String data = SecurityUtils.decryptRC4(key, encrypted);
                                Type listType = new TypeToken<List<ModelSystemConversation>>() {
                                }.getType();
                                List<ModelSystemConversation> systemConversationList =
                                        Message.GSON.fromJson(data, listType);
                                if (systemConversationList != null) {
                                    DBModelChatRecent chatRecent;
                                    for (ModelSystemConversation modelSystemConversation :
                                            systemConversationList) {
                                        DBModelMoboAdmin moboAdmin = modelSystemConversation.getMoboAdmin();
                                        if ("1".equals
                                                (moboAdmin.getAdminId())) {
                                            moboAdmin.setIsShown(1);
                                            moboAdmin.setIsRead(0);
                                            ModelManagement.getInstance().addOrUpdateMoboAdmin(moboAdmin);
                                            ModelMoboMessage moboMessage = modelSystemConversation.getMoboMessage();
                                            ModelChatContent chatContent = Message.GSON
                                                    .fromJson(moboMessage.getContent(),
                                                            ModelChatContent.class);
                                            DBModelMoboMessage message = new DBModelMoboMessage(chatContent.getTime(),
                                                    moboMessage.getUserId(), moboMessage.getFullname(),
                                                    moboMessage.getAvatar(),
                                                    chatContent.getRoomId(),
                                                    java.net.URLDecoder.decode(chatContent.getMessage(),
                                                            "UTF-8"),
                                                    moboMessage.getTime(), chatContent.getChatId(),
                                                    chatContent.getActivityType(),
                                                    1);
                                            ModelManagement.getInstance()
                                                    .addOrUpdateMoboMessage(message);
                                            chatRecent = new DBModelChatRecent(Long.valueOf
                                                    (moboAdmin.getAdminId()),
                                                    moboAdmin.getAdminId(),
                                                    URLDecoder.decode(chatContent.getMessage(), "UTF-8"),
                                                    ChatUtils.timeConvert(chatContent.getTime()),
                                                    ChatUtils.dateConvert(chatContent.getTime()),
                                                    chatContent.getTime(), "", 1, "", 1);
                                            ModelManagement.getInstance()
                                                    .addOrUpdateChatRecent(chatRecent);
                                            if (SessionManagement.getInstance().isChatMainVisible()) {
                                                if (SessionManagement.getInstance().isRecentChatVisible()) {
                                                    ChatRecentView.addRecentChat(chatRecent);
                                                }
                                                LayerMenuChatMain.refresh();
                                            }
                                            if (SessionManagement.getInstance().isAdminMoboVisible()) {
                                                LayerMenuChatAssistantMobo.updateMoboMessage(message);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            MoboLogger.getInstance().error(TAG, "getSystemConversations Error: "
                                    + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processAcceptFriend Error: " + e.getMessage());
        }
    }

    /**
     * Marks a cached friend as no longer a friend by setting the flag to "0". An unknown id is
     * ignored and no screen is updated.
     */
    private void processRemoveFriend(SFSObject params) {
        try {
            final String from = params.getUtfString("AUserId");
            DBModelFriend dbFriend = ModelManagement.getInstance().getFriend(Long.valueOf(from));
            if (dbFriend != null) {
                ModelFriend friend = Message.GSON.fromJson(dbFriend.getFriend(), ModelFriend.class);
                friend.setIsFriend("0");
                dbFriend.setFriend(Message.GSON.toJson(friend));
                //save friend to db
                ModelManagement.getInstance().addOrUpdateFriend(dbFriend);
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processRemoveFriend Error: " + e.getMessage());
        }
    }

    /**
     * Mirrors a deletion of assistant-conversation messages. Type 1 removes every message of the
     * group; other types remove the listed chat ids. When no message is left to mark as last, the
     * admin conversation is hidden.
     */
    private void processDeleteMessage(SFSObject params) {
        try {
            String groupId = params.getUtfString("groupId");
            int type = params.getInt("type");
            // The groupId also serves as the admin id in getMoboAdmin, so the two are expected to
            // be the same value.
            if (type == 1) {
                //delete all, change isLast of mobo admin
                ModelManagement.getInstance().removeAllMoboMessage(groupId);
                DBModelMoboAdmin moboAdmin = ModelManagement.getInstance().getMoboAdmin(groupId);
                if (moboAdmin != null) {
                    moboAdmin.setIsShown(0);
                    ModelManagement.getInstance().addOrUpdateMoboAdmin(moboAdmin);
                    if (SessionManagement.getInstance().isRecentChatVisible()) {
                        // removeAdminChats gets true when the whole conversation is hidden and
                        // false when only some messages were removed.
                        ChatRecentView.removeAdminChats(true);
                    }
                    if (SessionManagement.getInstance().isAdminMoboVisible()) {
                        LayerMenuChatAssistantMobo.updateDeleteAllMessage(false);
                    }
                }
            } else {
                // cid is a comma-separated list: "11,12" becomes the ids "11" and "12", and any
                // spaces stay part of the ids.
                String cids = params.getUtfString("cid");
                //separate cids to list of cid
                List<String> chatIds = Arrays.asList(cids.split(","));
                //delete message in message table
                ModelManagement.getInstance().removeMoboMessageByCids(chatIds);
                //get last message
                DBModelMoboMessage moboMessage = ModelManagement.getInstance().getSecondLastMoboMessage(groupId);
                // Whatever getSecondLastMoboMessage returns becomes the new last message; a null
                // result is handled like delete-all.
                if (moboMessage == null) {
                    DBModelMoboAdmin moboAdmin = ModelManagement.getInstance().getMoboAdmin(groupId);
                    if (moboAdmin != null) {
                        moboAdmin.setIsShown(0);
                        ModelManagement.getInstance().addOrUpdateMoboAdmin(moboAdmin);
                        if (SessionManagement.getInstance().isRecentChatVisible()) {
                            ChatRecentView.removeAdminChats(true);
                        }
                        if (SessionManagement.getInstance().isAdminMoboVisible()) {
                            LayerMenuChatAssistantMobo.updateDeleteAllMessage(false);
                        }
                    }
                } else {
                    //update isLast
                    moboMessage.setIsLast(1);
                    ModelManagement.getInstance().addOrUpdateMoboMessage(moboMessage);
                    if (SessionManagement.getInstance().isRecentChatVisible()) {
                        ChatRecentView.removeAdminChats(false);
                    }
                    if (SessionManagement.getInstance().isAdminMoboVisible()) {
                        // The assistant screen is passed false in every branch.
                        LayerMenuChatAssistantMobo.updateDeleteAllMessage(false);
                    }
                }
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processDeleteMessage Error: " + e.getMessage());
        }
    }


    /**
     * A ping answer while the status is 0 or 2 counts as proof that the connection works: the
     * login flag is restored and the connection-done sequence runs. With status 1, 3 or any other
     * value, the ping changes nothing.
     */
    private void processPingOk() {
        if (ModelMoboChat.getInstance().getConnectionStatus() == 0
                || ModelMoboChat.getInstance().getConnectionStatus() == 2) {
            if (!ModelMoboChat.getInstance().isLogin()) {
                ModelMoboChat.getInstance().setLogin(true);
            }
            // When not paused, updateLayoutConnectionDone sleeps 1.5 seconds on the calling
            // thread.
            updateLayoutConnectionDone();
        }
    }

    /**
     * Stores a message from the system admin conversation, the admin record with id "2", creating
     * that admin from the sender fields in the content if it is not stored yet. It then updates
     * the conversation's recent entry and the visible screen.
     */
    private void processSystemMessage(SFSObject params) {
        try {
            long time = params.getLong("time");
            String content = params.getUtfString("content");
            ModelChatContent chatContent = Message.GSON.fromJson(content, ModelChatContent.class);
            DBModelMoboAdmin moboAdmin = ModelManagement.getInstance().getMoboAdmin("2");
            if (moboAdmin == null) {
                // The new admin record takes user id, name and avatar from the message content;
                // its remaining constructor values are fixed.
                moboAdmin = new DBModelMoboAdmin(chatContent.getUserId(),
                        chatContent.getFullname(), chatContent.getAvatar(), String.valueOf(0),
                        String.valueOf(1), "0", 0, 1);
                ModelManagement.getInstance().addOrUpdateMoboAdmin(moboAdmin);
            }
            // The text is URL-decoded before storage, and its time string is the payload's time,
            // not the content's time.
            DBModelMoboMessage message = new DBModelMoboMessage(chatContent.getTime(),
                    chatContent.getUserId(), chatContent.getFullname(), chatContent.getAvatar(),
                    chatContent.getRoomId(), java.net.URLDecoder.decode(chatContent.getMessage(),
                    "UTF-8"), String.valueOf(time), chatContent.getChatId(),
                    chatContent.getActivityType(), 1);
            ModelManagement.getInstance().addOrUpdateMoboMessage(message);
            DBModelChatRecent chatRecent = ModelManagement.getInstance()
                    .getChatRecent(moboAdmin.getAdminId());
            if (chatRecent != null) {
                // For an existing entry, activity type "1" uses the decoded text as the preview;
                // every other type uses a localized media placeholder.
                if ("1".equals(chatContent.getActivityType())) {
                    chatRecent.setLastMessage(URLDecoder.decode(chatContent.getMessage(), "UTF-8"));
                } else {
                    chatRecent.setLastMessage(  MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_compose_recent_single_media_message));
                }
                chatRecent.setLastTime(chatContent.getTime());
                chatRecent.setLastMessageTime(ChatUtils.timeConvert(chatContent.getTime()));
                chatRecent.setLastMessageDate(ChatUtils.dateConvert(chatContent.getTime()));
                chatRecent.setIsRead(chatRecent.getIsRead() + 1);
            } else {
                // A new entry always uses the decoded text, whatever the activity type.
                chatRecent = new DBModelChatRecent(Long.valueOf(moboAdmin.getAdminId()),
                        moboAdmin.getAdminId(),
                        URLDecoder.decode(chatContent.getMessage(), "UTF-8"),
                        ChatUtils.timeConvert(chatContent.getTime()),
                        ChatUtils.dateConvert(chatContent.getTime()),
                        chatContent.getTime(), "", 1, "", 1);
            }
            ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
            // The main view comes first. Otherwise the admin screen is updated only when the
            // entry's id is 2, or the assistant screen only when it is 1. An entry created above
            // has the admin id as its id, for example 2 for admin "2".
            if (SessionManagement.getInstance().isChatMainVisible()) {
                if (SessionManagement.getInstance().isRecentChatVisible()) {
                    ChatRecentView.addRecentChat(chatRecent);
                }
                LayerMenuChatMain.refresh();
            } else if (SessionManagement.getInstance().isAdminMoboVisible()) {
                if (chatRecent.getId()== 2) {
                    // Setting isRead to 0 marks the conversation as read while its screen is the
                    // one showing the new message.
                    chatRecent.setIsRead(0);
                    LayerMenuChatAdminMobo.updateMoboMessage(message);
                }
            } else if (SessionManagement.getInstance().isAssistantMoboVisible()) {
                if (chatRecent.getId() == 1) {
                    chatRecent.setIsRead(0);
                    LayerMenuChatAssistantMobo.updateMoboMessage(message);
                }
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "processSystemMessage Error: " + e.getMessage());
        }
    }

    /**
     * Shows a successful connection: status 1 is pushed to the first visible screen, then after a
     * 1.5-second sleep status 3 replaces it. While paused with a status other than 0 and 2, the
     * status becomes 3 at once and no screen is touched.
     */
    private void updateLayoutConnectionDone() {
        if (ModelMoboChat.getInstance().isPause() && ModelMoboChat.getInstance().getConnectionStatus() != 2
                && ModelMoboChat.getInstance().getConnectionStatus() != 0) {
            ModelMoboChat.getInstance().setConnectionStatus(3);
        } else {
            ModelMoboChat.getInstance().setConnectionStatus(1);
            // The chain stops at the first visible screen, so one screen is updated, plus the
            // recent list when it sits under the main view.
            if (SessionManagement.getInstance().isChatMainVisible()) {
                LayerMenuChatMain.updateConnectionStatus(1);
                if (SessionManagement.getInstance().isRecentChatVisible()) {
                    ChatRecentView.updateConnectionStatus(1);
                }
            } else if (SessionManagement.getInstance().isChatVisible()) {
                LayerMenuChatComposeChat.updateConnectionStatus(1);
            } else if (SessionManagement.getInstance().isSettingGroupVisible()) {
                LayerMenuChatSettingGroup.updateConnectionStatus(1);
            } else if (SessionManagement.getInstance().isSettingVisible()) {
                LayerMenuChatSetting.updateConnectionStatus(1);
            } else if (SessionManagement.getInstance().isAddFriendVisible()) {
                LayerMenuChatSettingAddFriend.updateConnectionStatus(1);
            } else if (SessionManagement.getInstance().isListFriendVisible()) {
                LayerMenuChatComposeMessage.updateConnectionStatus(1);
            } else if (SessionManagement.getInstance().isAdminMoboVisible()) {
                LayerMenuChatAdminMobo.updateConnectionStatus(1);
            } else if (SessionManagement.getInstance().isAssistantMoboVisible()) {
                LayerMenuChatAssistantMobo.updateConnectionStatus(1);
            } else if (SessionManagement.getInstance().isAddMoreFriendVisible()) {
                LayerMenuChatLocationAndContactlistFriend.updateConnectionStatus(1);
            }else if (SessionManagement.getInstance().isChatMainVisible()) {
                LayerMenuChatMain.updateConnectionStatus(1);
            } else if (SessionManagement.getInstance().isListGroupFriendVisible()) {
                LayerMenuChatComposeMessageListGroup.updateConnectionStatus(1);
            }
            try {
                // Thread.sleep blocks the thread that delivered the event for 1500 ms, and that
                // thread handles nothing else meanwhile.
                Thread.sleep(1500);
                ModelMoboChat.getInstance().setConnectionStatus(3);
                // The second pass repeats the same screen chain with status 3. An exception during
                // the sleep skips it and leaves the status at 1.
                if (SessionManagement.getInstance().isChatMainVisible()) {
                    LayerMenuChatMain.updateConnectionStatus(3);
                    if (SessionManagement.getInstance().isRecentChatVisible()) {
                        ChatRecentView.updateConnectionStatus(3);
                    }
                } else if(SessionManagement.getInstance().isChatVisible()) {
                    LayerMenuChatComposeChat.updateConnectionStatus(3);
                } else if(SessionManagement.getInstance().isSettingGroupVisible()) {
                    LayerMenuChatSettingGroup.updateConnectionStatus(3);
                } else if(SessionManagement.getInstance().isSettingVisible()) {
                    LayerMenuChatSetting.updateConnectionStatus(3);
                } else if(SessionManagement.getInstance().isAddFriendVisible()) {
                    LayerMenuChatSettingAddFriend.updateConnectionStatus(3);
                } else if(SessionManagement.getInstance().isListFriendVisible()) {
                    LayerMenuChatComposeMessage.updateConnectionStatus(3);
                } else if(SessionManagement.getInstance().isAdminMoboVisible()) {
                    LayerMenuChatAdminMobo.updateConnectionStatus(3);
                } else if(SessionManagement.getInstance().isAssistantMoboVisible()) {
                    LayerMenuChatAssistantMobo.updateConnectionStatus(3);
                } else if (SessionManagement.getInstance().isAddMoreFriendVisible()) {
                    LayerMenuChatLocationAndContactlistFriend.updateConnectionStatus(3);
                }else if(SessionManagement.getInstance().isListGroupFriendVisible()) {
                    LayerMenuChatComposeMessageListGroup.updateConnectionStatus(3);
                }
            } catch (Exception e) {
                MoboLogger.getInstance().error(TAG, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Shows a lost connection with status 0 on the first visible screen, then retries the
     * connection. While paused, the status is set to 0 without any screen update and no retry is
     * started here.
     */
    private void updateLayoutConnectionLost() {
        if (!ModelMoboChat.getInstance().isPause()) {
            ModelMoboChat.getInstance().setConnectionStatus(0);
            if (SessionManagement.getInstance().isChatMainVisible()) {
                LayerMenuChatMain.updateConnectionStatus(0);
                if (SessionManagement.getInstance().isRecentChatVisible()) {
                    ChatRecentView.updateConnectionStatus(0);
                }
            } else if (SessionManagement.getInstance().isChatVisible()) {
                LayerMenuChatComposeChat.updateConnectionStatus(0);
            } else if (SessionManagement.getInstance().isSettingGroupVisible()) {
                LayerMenuChatSettingGroup.updateConnectionStatus(0);
            } else if (SessionManagement.getInstance().isSettingVisible()) {
                LayerMenuChatSetting.updateConnectionStatus(0);
            } else if (SessionManagement.getInstance().isAddFriendVisible()) {
                LayerMenuChatSettingAddFriend.updateConnectionStatus(0);
            } else if (SessionManagement.getInstance().isListFriendVisible()) {
                LayerMenuChatComposeMessage.updateConnectionStatus(0);
            } else if (SessionManagement.getInstance().isAdminMoboVisible()) {
                LayerMenuChatAdminMobo.updateConnectionStatus(0);
            } else if (SessionManagement.getInstance().isAssistantMoboVisible()) {
                LayerMenuChatAssistantMobo.updateConnectionStatus(0);
            } else if (SessionManagement.getInstance().isAddMoreFriendVisible()) {
                LayerMenuChatLocationAndContactlistFriend.updateConnectionStatus(0);
            }else if (SessionManagement.getInstance().isListGroupFriendVisible()) {
                LayerMenuChatComposeMessageListGroup.updateConnectionStatus(0);
            }
            // retryConnect sleeps on this thread before it reconnects.
            retryConnect();
        } else {
            ModelMoboChat.getInstance().setConnectionStatus(0);
        }
    }

    /**
     * This field is static, so the back-off is shared by all handler instances; a successful login
     * resets it to 0.
     */
    private static long reconnectDelay = 0;

    /**
     * Waits, then starts a new connection if the device has network access. Successive calls
     * without a login in between wait 1000, 2000, 4000, 8000, 16000, 32000 and then 64000 ms. Once
     * the value is 64000 it is no longer below 60000, so it stays there.
     */
    private void retryConnect() {
        // Exponential back-off, doubling until it reaches one minute
        if (reconnectDelay == 0) {
            reconnectDelay = 1000;
        } else if (reconnectDelay < 60000) {
            reconnectDelay = reconnectDelay * 2;
        }
        try {
            MoboLogger.getInstance().warning(TAG, "Retry connect after: " + reconnectDelay + " ms delay");
            Thread.sleep(reconnectDelay);
            // Without network access nothing is scheduled; the next attempt comes only from the
            // next call through updateLayoutConnectionLost, with the delay already doubled.
            if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())) {
                SmartfoxService.connectSmartfox();
                // Status 2 is set after connectSmartfox returns; processPingOk treats 2 like 0 and
                // completes the connected sequence on the next ping answer.
                ModelMoboChat.getInstance().setConnectionStatus(2);
            } else {
                MoboLogger.getInstance().warning(TAG, "No internet connection!");
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "retryConnect Error: " + e.getMessage());
        }
    }

    /**
     * Broadcasts a notification for events no chat screen is showing. The extra "message" holds a
     * ModelChatMessageFroMeButton as JSON with a colored sender prefix, the text, the unread count
     * and the type (CHAT, LOGIN or LOGOUT). A null or empty sender still sends the broadcast, with
     * an empty string as the message.
     */
    private static void updateNotifyMessage(String from, String content, String type) {
        try {
            String modelTemp = "";
            int number = 0;
            if (from != null && !from.isEmpty()) {
                // The sender needs a cached friend record. If none exists, friendTemp is null, the
                // next line throws, and no broadcast is sent.
                DBModelFriend friendTemp = ModelManagement.getInstance().getFriend(Long.valueOf(from));
                ModelFriend modelFriend = Message.GSON.fromJson(friendTemp.getFriend(), ModelFriend.class);
                ModelChatMessageFroMeButton chatMessage = new ModelChatMessageFroMeButton();
                String fromMess = "";
                // The support user gets the localized support title instead of a name. Others get
                // the short name, else the full name, or "Unknown" when the cached JSON parsed to
                // null.
                if (from.equals(ModelMoboChat.getInstance().getModelSupportUser().getUserId())) {
                    fromMess = MoboSDK.getInstance().getActivity()
                            .getResources().getString(R.string.menu_chat_gm_support_title);
                } else {
                    if (modelFriend != null) {
                        if (modelFriend.getName() == null || modelFriend.getName().isEmpty()) {
                            fromMess = modelFriend.getFullName();
                        } else {
                            fromMess = modelFriend.getName();
                        }
                    } else {
                        fromMess = "Unknown";
                    }
                }
                String text = content;
                // Only chat text is escaped; LOGIN and LOGOUT texts come from string resources and
                // are inserted as they are.
                if ("CHAT".equals(type)) {
                    text = escapeHtml(text);
                }
                // The sender label is URL-decoded and then escaped before it goes into the font
                // tag, so "Ann%26Bo" appears as "Ann&amp;Bo" in the HTML.
                chatMessage.setMessage("<font color='#FF8000'>"
                        + escapeHtml(fromMess == null ? null : URLDecoder.decode(fromMess, "UTF-8"))
                        + ": </font>" + text);
                String gMNum = ModelMoboChat.getInstance().getNumberOfGMChat();
                String chatNum = ModelMoboChat.getInstance().getNumberOfChat();
                // The count shown comes from the chat counter only; the support counter is merely
                // checked to be numeric. For example, "3" gives 3, "-2" gives 0, and "x" in either
                // counter gives 0.
                if (ChatUtils.isStringNumeric(gMNum) && ChatUtils.isStringNumeric(chatNum)) {
                    int suTemp = Integer.parseInt(chatNum);
                    if (suTemp < 0) {
                        chatNum = "0";
                    }
                } else {
                    chatNum = "0";
                }
                if (Integer.parseInt(chatNum) > 0) {
                    number = Integer.parseInt(chatNum);
                    chatMessage.setNumber(String.valueOf(number));
                } else {
                    chatMessage.setNumber("0");
                }
                chatMessage.setType(type);
                modelTemp = Message.GSON.toJson(chatMessage);
            }
            // The action comes from ChatUtils, so a receiver must register for that action to get
            // these notifications.
            Intent chatIntent = new Intent();
            chatIntent.setAction(ChatUtils.getInstance().chatReceiverAction);
            chatIntent.putExtra("message", modelTemp);
            MoboSDK.getInstance().getActivity().sendBroadcast(chatIntent);
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "updateNotifyMessage Error: " + e.getMessage());
        }
    }

    /**
     * Makes sure the sender of a group message is known, with a display name, before chatGroup
     * stores it. A missing or stale cache entry, or a cached one with neither name, is fetched
     * from the server first. chatGroup runs only when that fetch returns code "1" and a non-null
     * friend; otherwise the message is neither stored nor shown.
     */
    private void implementGroupChat(final ModelChatMessage chatMessage, int isGroup) {
        DBModelFriend friendTemp = ModelManagement.getInstance().getFriend(Long.valueOf(chatMessage.getFrom()));
        if (friendTemp == null || !SessionManagement.getInstance().getSessionId()
                .equals(friendTemp.getSessionId())) {
            try {
                ChatAPI.getInstance().getGeneralInfo(chatMessage.getFrom(), new ResultListener<String>() {
                    @Override
                    public void onFail(String s) {
                        MoboLogger.getInstance().error(TAG, "getGeneralInfo onFail: " + s);
                    }

                    @Override
                    public void onSuccess(String o) {
                        try {
                            Message msg = Message.GSON.fromJson(o, Message.class);
                            if ("1".equals(msg.getCode())) {
                                String key = ModelMoboChat.getInstance().getPrivateKey();
                                String encrypted = msg.getData().toString();
                                String data = SecurityUtils.decryptRC4(key, encrypted);
                                ModelFriend modelFriend = Message.GSON.fromJson(data,
                                        ModelFriend.class);
                                // The fetched friend's online flag is stored as received;
                                // chatGroup then marks the cached record online.
                                if (modelFriend != null) {
                                    //save friend to db
                                    ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(
                                            Long.valueOf(chatMessage.getFrom()),
                                            Message.GSON.toJson(modelFriend),
                                            SessionManagement.getInstance().getSessionId()));
                                    chatGroup(chatMessage, isGroup, modelFriend);
                                }
                            }
                        } catch (Exception e) {
                            MoboLogger.getInstance().error(TAG, "getGeneralInfo Error: "
                                    + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                MoboLogger.getInstance().error(TAG, "implementGroupChat Error: " + e.getMessage());
            }
        } else {
            ModelFriend modelFriendTemp = Message.GSON.fromJson(friendTemp.getFriend(),
                    ModelFriend.class);
            String name;
            if (modelFriendTemp.getName() == null || modelFriendTemp.getName().isEmpty()) {
                name = modelFriendTemp.getFullName();
            } else {
                name = modelFriendTemp.getName();
            }
            // A cached sender with neither name is fetched again, because chatGroup puts the name
            // into the recent preview and the name row.
            if (name == null || name.isEmpty()) {
                try {
                    ChatAPI.getInstance().getGeneralInfo(chatMessage.getFrom(), new ResultListener<String>() {
                        @Override
                        public void onFail(String s) {
                            MoboLogger.getInstance().error(TAG, "getGeneralInfo onFail: " + s);
                        }

                        @Override
                        public void onSuccess(String o) {
                            try {
                                Message msg = Message.GSON.fromJson(o, Message.class);
                                if ("1".equals(msg.getCode())) {
                                    String key = ModelMoboChat.getInstance().getPrivateKey();
                                    String encrypted = msg.getData().toString();
                                    String data = SecurityUtils.decryptRC4(key, encrypted);
                                    ModelFriend modelFriend = Message.GSON.fromJson(data,
                                            ModelFriend.class);
                                    if (modelFriend != null) {
                                        //save friend to db
                                        ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(
                                                Long.valueOf(chatMessage.getFrom()),
                                                Message.GSON.toJson(modelFriend),
                                                SessionManagement.getInstance().getSessionId()));
                                        chatGroup(chatMessage, isGroup, modelFriend);
                                    }
                                }
                            } catch (Exception e) {
                                MoboLogger.getInstance().error(TAG, "getGeneralInfo Error: "
                                        + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    MoboLogger.getInstance().error(TAG, "implementGroupChat Error: " + e.getMessage());
                }
            } else {
                chatGroup(chatMessage, isGroup, modelFriendTemp);
            }
        }
    }

    /**
     * Stores and shows a group message the way chatSingle does, with two differences: the recent
     * preview is prefixed with the sender's name, and when the room is open a name row is inserted
     * through updatePersonNameProcess. The message record is saved before the screens are updated,
     * the recent entry after.
     */
    private void chatGroup(ModelChatMessage chatMessage, int isGroup, ModelFriend sender) {
        try {
            final long curTime = System.currentTimeMillis();
            ModelFriend chatObj = ChatUtils.getFriendFromId(chatMessage.getFrom());
            if (chatObj != null) {
                chatObj.setOnline(1);

                ModelManagement.getInstance().addOrUpdateFriend(new DBModelFriend(
                        Long.valueOf(chatMessage.getFrom()), Message.GSON.toJson(chatObj), SessionManagement
                        .getInstance().getSessionId()));
            }
            // The display name is the short name when non-empty, otherwise the full name, which
            // may itself be null.
            String name;
            if (sender.getName() == null || sender.getName().isEmpty()) {
                name = sender.getFullName();
            } else {
                name = sender.getName();
            }
            DBModelChatMessage channel;
            String recentContent;
            if (chatMessage.getContent().getMessage() == null){
                // A media preview reads "<name>: <placeholder>" with the name inside a font tag;
                // the name is escaped so markup in it stays inert in the HTML.
                recentContent = "<font color=#302C29>" + escapeHtml(name) + "</font>: " + MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_compose_recent_multi_media_message);
                channel = new DBModelChatMessage(curTime,
                        "",
                        chatMessage.getFrom(),
                        chatMessage.getContent().getRoomId(),
                        ChatUtils.timeConvert(curTime), ChatUtils.dateConvert(curTime), isGroup, chatMessage.getContent().getChatId(),
                        6, 2);
            } else {
                // Text previews use the same 40-character cut as chatSingle: a 50-character
                // message keeps its first 40 characters plus "...". Both the name and the text are
                // escaped.
                recentContent = "<font color=#302C29>" + escapeHtml(name) + "</font>: " + escapeHtml(chatMessage.getContent().getMessage().length() > 40 ? chatMessage.getContent().getMessage().substring(0, 40) + "..." : chatMessage.getContent().getMessage());

                channel = new DBModelChatMessage(curTime,
                        chatMessage.getContent().getMessage(),
                        chatMessage.getFrom(),
                        chatMessage.getContent().getRoomId(),
                        ChatUtils.timeConvert(curTime), ChatUtils.dateConvert(curTime), isGroup, chatMessage.getContent().getChatId(),
                        (isSynced == true ? 0 : 1), 1);
            }



            //save recent
            DBModelChatRecent modelChatRecent = ModelManagement
                    .getInstance().getChatRecent(chatMessage.getContent().getRoomId());
            if (modelChatRecent != null) {
                modelChatRecent.setLastTime(curTime);
                modelChatRecent.setLastMessage(recentContent);
                modelChatRecent.setLastMessageTime(ChatUtils.timeConvert(curTime));
                modelChatRecent.setLastMessageDate(ChatUtils.dateConvert(curTime));
            } else {
                DBModelGroupMember groupMember = ModelManagement.getInstance()
                        .getGroupMember(chatMessage.getContent().getRoomId());
                // A new group recent entry is built from the room's group record and stores no
                // sender id. If the group record is missing, this line throws and the message is
                // dropped.
                modelChatRecent = new DBModelChatRecent(curTime, groupMember.getGroupId(),
                        recentContent, ChatUtils.timeConvert(curTime),
                        ChatUtils.dateConvert(curTime), curTime, "",
                        0, "",
                        0);
            }
            if (!SessionManagement.getInstance().isChatVisible() || !chatMessage
                    .getContent().getRoomId().equals(SessionManagement.getInstance().
                            getCurGroupId())) {
                // The same unread rule as chatSingle applies: -1 becomes 1, any other value grows
                // by one, and the global counter string grows by one or restarts at "1".
                if (modelChatRecent.getIsRead() == -1) {
                    modelChatRecent.setIsRead(modelChatRecent.getIsRead() + 2);
                } else {
                    modelChatRecent.setIsRead(modelChatRecent.getIsRead() + 1);
                }

                String unreadMsgNumber = ModelMoboChat.getInstance().getNumberOfChat();
                if (unreadMsgNumber != null && !unreadMsgNumber.isEmpty()) {
                    ModelMoboChat.getInstance().updateNumberOfChat(String.valueOf(Integer
                            .parseInt(ModelMoboChat.getInstance().getNumberOfChat()) + 1));
                } else {
                    ModelMoboChat.getInstance().updateNumberOfChat("1");
                }
            }
            //Save to db
            ModelManagement.getInstance().addOrUpdateChatMessage(channel);
            //update person name when multi peole chat
            if (SessionManagement.getInstance().isChatVisible()) {
                if (chatMessage.getContent().getRoomId()
                        .equals(SessionManagement.getInstance().getCurGroupId())) {

                    // Any record type other than 1 and 6 replaces the whole name map with an empty
                    // one, so the next message in every room shows its sender's name again.
                    if(channel.getType() == 1 || channel.getType() == 6){
                        updatePersonNameProcess(chatMessage,sender);
                    } else {
                        ModelMoboChat.getInstance().setNameMessageData(new HashMap<String, String>());
                    }
                    // The name row, if any, reaches the screen before the message itself.
                    LayerMenuChatComposeChat.updateChatReceiver(channel);
                }
            } else {
                if (SessionManagement.getInstance().isChatMainVisible()) {
                    if (SessionManagement.getInstance().isRecentChatVisible()) {
                        ChatRecentView.addRecentChat(modelChatRecent);
                    }
                    LayerMenuChatMain.refresh();
                } else {
                    // With the main view hidden as well, a CHAT notification is broadcast with the
                    // full message text.
                    updateNotifyMessage(channel.getFromUserId(), channel.getMessage(), "CHAT");
                }
            }
            // The recent entry is saved after the screens were updated, so the recent list above
            // receives the in-memory entry before it is stored.
            ModelManagement.getInstance().addOrUpdateChatRecent(modelChatRecent);

            isSynced = false;
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "implementGroupChat Error: " + e.getMessage());
        }
    }

    /**
     * Escapes text for the HTML built here with TextUtils.htmlEncode, so "a<b & c" becomes "a&lt;b
     * &amp; c". null passes through as null, and string concatenation then prints it as null.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Remembers, per room, the id of the last sender shown and inserts a name row only when the
     * sender changes. For messages from A, A, B in one room, a row naming A comes before the first
     * message, none before the second, and a row naming B before the third.
     */
    private void updatePersonNameProcess(ModelChatMessage msg, ModelFriend sender) {
        try {
            String roomId = msg.getContent().getRoomId();
            HashMap<String, String> nameData = ModelMoboChat.getInstance().getNameMessageData();
            // The map is shared through ModelMoboChat, and chatGroup replaces it with an empty one
            // whenever it handles a message of another type.
            if (!msg.getFrom().equals(nameData.get(roomId))) {
                nameData.put(roomId, msg.getFrom());
                // The name row is a bare record of type 2 with only its text and group set; it is
                // handed to the chat screen and never saved.
                DBModelChatMessage snapMessage = new DBModelChatMessage();
                snapMessage.setMessage(TextUtils.isEmpty(sender.getName()) ? sender.getFullName() : sender.getName());
                snapMessage.setType(2);
                snapMessage.setGroupId(roomId);
                LayerMenuChatComposeChat.updateChatReceiver(snapMessage);
            }
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "updatePersonNameProcess Error: " + e.getMessage());
        }
    }
}
