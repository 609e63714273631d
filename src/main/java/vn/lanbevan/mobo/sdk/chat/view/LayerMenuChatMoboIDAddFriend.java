/*
 * Lets a user look up another account by ID, shows the match's name and avatar, and then either
 * sends a friend invitation or opens a one-to-one chat. The search button is enabled once the
 * input has at least nine characters. A search click shows a waiting dialog and calls
 * getFriendSearch after 1500 ms; its callback decrypts the response, caches the friend locally and
 * sets the icon state through setRequestStatus. The found ID is kept in the static friendSearchID,
 * which the invite and chat actions read, so both act on the last successful search. Every action
 * first drops rapid repeat clicks and requires both a network connection and a connected chat
 * service.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class LayerMenuChatMoboIDAddFriend extends RelativeLayout implements View.OnClickListener {

    private final String TAG = "MoboIDAddFriend";

    /**
     * Static so the static updateBackButton can hide the keyboard for it; each new instance
     * replaces it.
     */
    private static EditText etSearch;

    private TextView tvName;
    private Button btnSearch;
    private FrameLayout flRequestAction;
    private ViewCircleImageView ivAvatar;
    private ImageView ivInvite, ivSent, ivFriend;
    private LinearLayout llCheck, llFriendContent, llNoMoboID;
    /**
     * Shared by all instances; every constructor resets its log domain URL.
     */
    private static Logger mLogger = new Logger(SdkUtils.getSdkVersion());

    /**
     * Starts empty and is set only by a successful search. initData does not clear it, so invite
     * and chat still target the last found ID after the form is reset.
     */
    private static String friendSearchID = "";

    private RelativeLayout rlChatAction;

    /**
     * Values for setRequestStatus; any other value falls to its default branch, which looks the
     * same as STATUS_NOT_FRIEND.
     */
    private final int STATUS_FRIEND = 1;
    private final int STATUS_NOT_FRIEND = 2;
    private final int STATUS_REQUEST_SENDING = 3;

    private boolean isMultiClick = false;


    public LayerMenuChatMoboIDAddFriend(Context context) {
        super(context);

        mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());

        // Tells the session the ID-search view is visible; the parent layer checks this on back to
        // decide whether to hide the keyboard.
        SessionManagement.getInstance().setIsSearchMoboAdminVisible(true);
        LayoutInflater.from(context)
                .inflate(R.layout.sdk_mobo_menu_chat_friends_moboid, this);

        initViews();
        initViewAction();
    }

    private void initViewAction() {
        btnSearch.setOnClickListener(this);

        rlChatAction.setOnClickListener(this);

        flRequestAction.setOnClickListener(this);

        // Stays disabled until the watcher below sees enough characters.
        btnSearch.setEnabled(false);

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Search is enabled only at 9 or more characters: "12345678" (8) leaves it
                // disabled, "123456789" (9) enables it, and empty text disables it. The length
                // counts the untrimmed text, while the search itself trims.
                int length = s.length();

                if (length > 0) {
                    if (length >= 9)
                        btnSearch.setEnabled(true);
                    else
                        btnSearch.setEnabled(false);
                } else {
                    btnSearch.setEnabled(false);
                }
            }
        });
    }

    private void initViews() {
        etSearch = (EditText) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_et_search_id);
        tvName = (TextView) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_tv_name);
        btnSearch = (Button) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_btn_search);
        ivAvatar = (ViewCircleImageView) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_iv_avatar);
        ivInvite = (ImageView) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_iv_request_invite);
        ivSent = (ImageView) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_iv_request_sent);
        ivFriend = (ImageView) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_iv_friend);
        llFriendContent = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_ll_search_content);
        llNoMoboID = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_ll_no_moboid);
        llCheck = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_ll_avartar_check);

        rlChatAction = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_rl_chat_action);
        flRequestAction = (FrameLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_moboid_fl_request);
    }

    /*
     * Lay thong tin chi tiet ban dau
     */
    private void getFriendSearch() {
        try {
            // The trimmed input is both the lookup key and the value compared with the current
            // user's ID, so a self-search is shown as already a friend.
            final String strSearch = etSearch.getText().toString().trim();
            ChatAPI.getInstance().getGeneralInfo(strSearch, new ResultListener<String>() {

                @Override
                public void onSuccess(String response) {
                    SdkUtils.hideWatingDialog();
                    Message mess = Message.GSON.fromJson(response, Message.class);

                    // Code "1" means a match: the payload is RC4-decrypted with the chat model's
                    // private key and parsed as a friend. Code "2" shows the no-result panel. Any
                    // other code only closes the waiting dialog, which was already done above.
                    if ("1".equals(mess.getCode())) {
                        hideNoMoboID();
                        try {
                            String domain = ModelMoboChat.getInstance().getPrivateKey();
                            String decrytStr = SecurityUtils.decryptRC4(domain, mess.getData().toString());
                            ModelFriend friend = Message.GSON.fromJson(decrytStr, ModelFriend.class);

                            if (friend != null) {
                                tvName.setText(friend.getFullName());
                                ivAvatar.setImageUrl(ChatUtils.getRightImageURL(friend.getAvatar()));

                                // Kept for the invite and chat actions; the invite icon shown here
                                // is then overridden by the status checks below.
                                friendSearchID = friend.getId();
                                ivInvite.setVisibility(View.VISIBLE);
                                // save friend search
                                DBModelFriend friendDB = new DBModelFriend(Long.valueOf(friend.getId()), Message.GSON.toJson(friend), SessionManagement.getInstance().getSessionId());
                                ModelManagement.getInstance().addOrUpdateFriend(friendDB);
                            }

                            // isFriend "1" or a search for your own ID gives the friend state;
                            // isFriend "0" gives the invite state.
                            if ("1".equals(friend.getIsFriend()) || strSearch.equals(ModelMoboUserInfo.getInstance().getUserId())) {
                                setRequestStatus(STATUS_FRIEND);
                            } else if ("0".equals(friend.getIsFriend()) || strSearch.equals(ModelMoboUserInfo.getInstance().getUserId())) {
                                setRequestStatus(STATUS_NOT_FRIEND);
                            } else if ("-12".equals(mess.getCode())) {
                                mLogger.e(TAG, "Cannot find api F_GET_GENERAL_INFO [Code = -12]");
                                String ERROR_MESSAGE_TITLE = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_title);
                                String ERROR_MESSAGE_BTN = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_button);
                                String ERROR_MESSAGE_CONTENT = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_server_not_found_api);

                                Dialog dialog;
                                dialog = DialogManager.getInstance().createOkDialog(ERROR_MESSAGE_CONTENT, ERROR_MESSAGE_TITLE, ERROR_MESSAGE_BTN);
                                dialog.show();
                            }

                            // Checked last so that a pending request overrides the friend or
                            // not-friend state set above.
                            if ("1".equals(friend.getIsRequest())) {
                                setRequestStatus(STATUS_REQUEST_SENDING);
                            }
                        } catch (Exception ex) {
                            // Decryption or parsing failures are only logged, and the panel keeps
                            // whatever it showed before.
                            Log.e(TAG, "friendSearch Error: " + ex.getMessage());
                        }

                    } else if ("2".equals(mess.getCode())) {
                        SdkUtils.hideWatingDialog();
                        showNoMoboID();
                    }
                }

                @Override
                public void onFail(String response) {
                    SdkUtils.hideWatingDialog();
                    Log.e(TAG, "friendSearch onFail");
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }
    }

    /*
     * Gui loi moi ket ban
     */
    private void inviteFriend(String id) {
        // Switches to the sent look and disables the request button before the call returns.
        // Neither the success nor the failure callback changes the UI back.
        ivSent.setVisibility(View.VISIBLE);
        ivInvite.setVisibility(View.GONE);
        ivFriend.setVisibility(View.GONE);
        llCheck.setVisibility(View.VISIBLE);
        ivAvatar.setAlpha(127);
        flRequestAction.setEnabled(false);

        sendFriendInvitation(id);
    }

    private void sendFriendInvitation(String id) {
        try {
            ChatAPI.getInstance().friendInvite(id, new ResultListener<String>() {

                @Override
                public void onSuccess(String response) {
                    MoboLogger.getInstance().debug(TAG, "Inviting friend is successful");
                }

                @Override
                public void onFail(String response) {
                    MoboLogger.getInstance().error(TAG, "inviteFriend onFail: " + response);
                }
            });
        } catch (Exception ex) {
            MoboLogger.getInstance().error(TAG, "inviteFriend Error: " + ex.getMessage());
        }
    }

    /**
     * hideNoMoboID and showNoMoboID each show exactly one of the result panel and the no-result
     * panel.
     */
    private void hideNoMoboID() {
        llNoMoboID.setVisibility(View.GONE);
        llFriendContent.setVisibility(View.VISIBLE);
    }

    private void showNoMoboID() {
        llNoMoboID.setVisibility(View.VISIBLE);
        llFriendContent.setVisibility(View.GONE);
    }

    /**
     * Shows exactly one of the friend, invite and sent icons. The request button is enabled only
     * in the not-friend and default states, and the check overlay appears only with the sent
     * state.
     */
    private void setRequestStatus(int STATUS) {
        switch (STATUS) {
            case STATUS_FRIEND:
                ivFriend.setVisibility(View.VISIBLE);
                ivInvite.setVisibility(View.GONE);
                ivSent.setVisibility(View.GONE);
                flRequestAction.setEnabled(false);
                llCheck.setVisibility(View.GONE);
                break;

            case STATUS_NOT_FRIEND:
                ivFriend.setVisibility(View.GONE);
                ivInvite.setVisibility(View.VISIBLE);
                ivSent.setVisibility(View.GONE);
                flRequestAction.setEnabled(true);
                llCheck.setVisibility(View.GONE);
                break;

            case STATUS_REQUEST_SENDING:
                ivFriend.setVisibility(View.GONE);
                ivInvite.setVisibility(View.GONE);
                ivSent.setVisibility(View.VISIBLE);
                flRequestAction.setEnabled(false);
                llCheck.setVisibility(View.VISIBLE);
                break;

            default:
                ivFriend.setVisibility(View.GONE);
                ivInvite.setVisibility(View.VISIBLE);
                ivSent.setVisibility(View.GONE);
                flRequestAction.setEnabled(true);
                llCheck.setVisibility(View.GONE);
                break;
        }
    }

    private void chatWithFriend(String userId) {
        if (userId != null && !userId.isEmpty()) {
            List<String> lst = new ArrayList<>();
            lst.add(userId);

            // The one-to-one group ID is derived from the current user's ID and the target ID, and
            // is used to look up an existing recent chat.
            String groupId = ChatUtils.genGroupId(ModelMoboUserInfo.getInstance().getUserId(), lst.get(0));
            SessionManagement.getInstance().setCurChatSingleUserId(userId);

            // kiem tra recent !=null
            if (ModelManagement.getInstance().getChatRecent(groupId) == null) {
                Log.d(TAG, "Go into chat 1-1 : create group in case not exist in recent get from DB");
                // With no recent entry, this only asks the chat service to create the group and
                // does not open the compose screen here.
                SmartfoxService.createGroupChat(lst);

            } else {
                Log.d(TAG, "Go into chat 1-1 : create group in case exist in recent get from DB");
                // With an existing entry, the stored member name and avatar are loaded into the
                // session, the chat is marked non-group and the compose screen is opened.
                DBModelGroupMember groupMember = ModelManagement.getInstance().getGroupMember(groupId);
                SessionManagement.getInstance().setCurGroupId(groupId);
                SessionManagement.getInstance().setCurGroupName(groupMember.getName());
                SessionManagement.getInstance().setCurAvatar(groupMember.getAvatar());

                LayerMenuChatComposeChat.isGroup = 0;
                SessionManagement.getInstance().setIsSearchMoboAdminVisible(false);
                DialogManager.getInstance().showComposeChat();
            }
        }
    }

    /**
     * Despite the name, this only hides the keyboard for the static search field when it is shown,
     * on the UI thread, and does nothing while the user is inactive.
     */
    public static void updateBackButton() {
        if (ModelMoboUserInfo.getInstance().isUserActive()) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (ChatUtils.isKeyboardDisplayed()) {
                        ChatUtils.hideKeyboard(LayerMenuChatMoboIDAddFriend.etSearch);
                    }
                }
            });
        }
    }

    /**
     * Called when the tab is selected again: hides both result panels and clears the input, which
     * through the watcher disables search; friendSearchID is kept.
     */
    public void initData() {
        llFriendContent.setVisibility(View.GONE);
        llNoMoboID.setVisibility(View.GONE);

        etSearch.setText("");
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped before any branch runs.
        isMultiClick = SdkUtils.isRapidClick();
        if (isMultiClick) {
            return;
        }
        if (v == btnSearch) {
            // Each action needs both a network connection and a connected chat service; otherwise
            // the click is silently ignored.
            if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())) {
                if (SmartfoxService.isConnected()) {
                    SdkUtils.showWaitingDialog();

                    ChatUtils.hideKeyboard(etSearch);

                    // The search runs 1500 ms later on a Handler bound to the clicking thread,
                    // after the keyboard is hidden; the waiting dialog stays until the callback
                    // closes it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getFriendSearch();
                        }
                    }, 1500);
                }
            }
        } else if (v == flRequestAction) {
            if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())) {
                if (SmartfoxService.isConnected()) {
                    // Uses the last searched ID, which is still its empty initial value if no
                    // search has succeeded.
                    inviteFriend(friendSearchID);
                }
            }
        } else if (v == rlChatAction) {
            if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())) {
                if (SmartfoxService.isConnected()) {
                    // chatWithFriend ignores an empty ID, so a chat click before any successful
                    // search does nothing.
                    chatWithFriend(friendSearchID);
                }
            }
        }
    }
}
