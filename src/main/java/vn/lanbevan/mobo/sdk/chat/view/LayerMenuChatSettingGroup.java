/*
 * Shows a group chat's settings in a layer sized to 90% of the screen. It covers the group avatar
 * and editable name, a horizontal member list with a count, and a connection banner, plus actions
 * to add members, clear local messages, leave the group or rename it. Construction loads the group
 * record from the model cache, or from the server when the record is missing or belongs to another
 * session; that server path decrypts the replies, stores a new record and calls initData to
 * rebuild the view. Controls are bound before the member list is filled, and a waiting dialog
 * stays up until initMembers finishes. Many views and lists are static, so the static methods act
 * on whichever instance bound them last.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatSettingGroupMembers;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelGroupInfo;
import vn.lanbevan.mobo.sdk.chat.model.ModelMember;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.HorizontalListView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Clicks from every action view are routed to onClick, which compares the clicked view by identity
 * with the bound fields.
 */
public class LayerMenuChatSettingGroup extends BaseLayer implements OnClickListener {
    private static String TAG = "LayerMenuChatSettingGroup";
    private int orientation;
    /**
     * Ids of every member except the signed-in user. initVariables recreates it empty and
     * getTotalListIds fills it; it is then handed by reference to the add-friend layer so that
     * layer can exclude existing members.
     */
    public static List<String> curListIds;
    /**
     * Members shown in the horizontal list. initControlsActions replaces it with a new list,
     * getTotalListIds replaces it with the parsed JSON, and initMembers clears and refills it.
     */
    private static List<ModelMember> memberList;
    private EditText etGroupName;
    private static TextView tvHeaderTitle, tvNumOfMembers, tvConnectionStatus;
    /**
     * Group info last decoded from the server, kept static so the nested member callback in
     * getGroupInfo can read isPage, isSupport and isGroup from it.
     */
    private static ModelGroupInfo mgi = null;
    private LinearLayout llHeaderBack, llHeaderClose;
    private static LinearLayout llAddPerson;
    private RelativeLayout rlDeleteMessage, rlLeaveGroup, rlDeleteName;
    private static RelativeLayout rlConnectionStatus;
    /**
     * strOwnerId holds the signed-in user's id; strOldGroupName holds the name last loaded or
     * saved and is used to skip sending an unchanged name.
     */
    private String strOwnerId = "", strOldGroupName = "";
    private Button btnSaveNameGroup;
    private ViewCircleImageView ivGroupAvatar;
    private DBModelGroupMember groupMember;
    private static ImageView ivAdd;
    private static HorizontalListView lvMember;
    private static AdapterMenuChatSettingGroupMembers adapterMenuChatSettingGroupMembers;
    /**
     * Reference time for checkIsLongTime, in milliseconds since the epoch.
     */
    private long lastChangeTextTime = 0;
    private static List<ModelMember> members = new ArrayList<>();
    private ImageView imgLogo;
    private RelativeLayout reDashLine;

    /**
     * Order matters here. The layout must be inflated and added before initControls looks up
     * views, and initVariables must load groupMember before asyncInitSettingGroupView and
     * getTotalListIds read it. The waiting dialog shown here is hidden by initMembers or by a
     * failed member fetch.
     */
    public LayerMenuChatSettingGroup(Context activity) {
        super(activity);
        Log.d("NEW", "LayerMenuChatSettingGroup");
        // Marks the settings screen as visible in the shared session state; the close, back and
        // add-member actions clear the flag.
        SessionManagement.getInstance().setSettingGroupVisible(true);
        parentView = LayoutInflater.from(activity).inflate(R.layout.sdk_mobo_menu_chat_setting_group, null);
        addView(parentView);
        initParentView(parentView);
        initVariables();
        SdkUtils.showWaitingDialog();

        asyncInitSettingGroupView();
        // When no cached record was found, groupMember is still null here, so the parse throws and
        // the catch only logs; curListIds is filled later through initData.
        getTotalListIds();
    }

    /**
     * Binds views before the task starts and fills the member list after it, with nothing done in
     * the background step. This keeps initMembers behind initControls and initControlsActions,
     * which create the adapter and text views it writes to.
     */
    private void asyncInitSettingGroupView() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // If nothing was cached, groupMember is null at this point; initMembers then fails
                // inside its try, hides the waiting dialog and logs.
                initMembers(groupMember);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // AsyncTask runs onPreExecute on the thread that called execute; runOnUiThread
                // keeps the view lookups on the UI thread and runs them at once when already
                // there.
                MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initControls();
                        initControlsActions();
                    }
                });
            }
        };
        asyncTask.execute();
    }

    /**
     * Renames the group in three steps: the local group record is updated first, the change is
     * sent to the chat server off the UI thread, and then the name field loses focus. A server
     * error is only logged, so the local record keeps the new name and avatar.
     */
    private void changeGroupInfo(final String groupId, final String name, final String avatar) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Clearing focus fires the listener set in initGroupName, which hides the save and
                // clear-name controls.
                etGroupName.clearFocus();
                ChatUtils.hideKeyboard(etGroupName);
            }

            @Override
            protected void onPreExecute() {
                // A null or empty group id skips the local update, but the server call below still
                // receives it.
                if (groupId != null && !groupId.isEmpty()) {
                    DBModelGroupMember curGroupMember = ModelManagement.getInstance().getGroupMember(groupId);
                    if (curGroupMember != null) {
                        curGroupMember.setAvatar(avatar);
                        curGroupMember.setName(name);
                        ModelManagement.getInstance().addOrUpdateGroupMember(curGroupMember);
                    }
                }
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    // Only the name goes to the server; the avatar argument is written to the
                    // local record alone.
                    SmartfoxService.changeGroupInfo(groupId, name);
                } catch (Exception ex) {
                    Log.e(TAG, "smartfox service error: " + ex.getMessage());
                }

                return null;
            }
        };
        asyncTask.execute();
    }

    /**
     * Maps the stored connection status onto the banner: 0 is lost, 1 is connected, 2 is
     * connecting and 3 is hidden. A fresh connection is shown for 2000 ms and then hidden; any
     * other value leaves the banner as it is.
     */
    private void checkConnectionStatus() {
        try {
            switch (ModelMoboChat.getInstance().getConnectionStatus()) {
                case 0:
                    updateConnectionStatus(0);
                    break;
                case 1:
                    updateConnectionStatus(1);
                    // The Handler binds to the calling thread's looper, which is the UI thread
                    // because this runs from initControlsActions.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionStatus(3);
                        }
                    }, 2000);
                    break;
                case 2:
                    updateConnectionStatus(2);
                    break;
                case 3:
                    updateConnectionStatus(3);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when at least 700 ms have passed since lastChangeTextTime. For example, 1000
     * against 200 gives 800 and returns true, while 800 against 200 gives 600 and returns false.
     */
    private Boolean checkIsLongTime(long currentTime) {
        if ((currentTime - lastChangeTextTime) >= 700) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the group info and then its member list through two chained callbacks, stores both
     * as one group record, and rebuilds the view. groupMemberId is the record id: the current time
     * for a new record, or the cached record's id so the stored entry is replaced.
     */
    private void getGroupInfo(final String groupId, final long groupMemberId) {
        try {
            ChatAPI.getInstance().getGroupInfo(groupId, new ResultListener<String>() {
                @Override
                public void onFail(String messageError) {
                    Log.e(TAG, "getGroupInfo Error: " + messageError);
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        Message data = Message.GSON.fromJson(result, Message.class);
                        // Code "1" marks success; any other code ends the chain here.
                        if ("1".equals(data.getCode())) {
                            // The payload is RC4-encrypted with the chat private key and decrypts
                            // to the JSON of a ModelGroupInfo.
                            String strData = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), data
                                    .getData().toString());
                            mgi = Message.GSON.fromJson(strData, ModelGroupInfo.class);

                            if (mgi != null) {
                                ChatAPI.getInstance().getGroupMembers(groupId, new ResultListener<String>() {
                                    @Override
                                    public void onFail(String messageError) {
                                        SdkUtils.hideWatingDialog();
                                        Log.e(TAG, "getGroupMembers Error: " + messageError);
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            Message data = Message.GSON.fromJson(result, Message.class);
                                            if ("1".equals(data.getCode())) {
                                                // This decrypted string is the raw member JSON. It
                                                // is stored as is in the record's members field and
                                                // parsed later by getTotalListIds and initMembers.
                                                String strData = SecurityUtils.decryptRC4(ModelMoboChat.getInstance()
                                                        .getPrivateKey(), data.getData().toString());

                                                // isPage and isSupport default to 0 unless the
                                                // server sends a numeric string, so "1" gives 1
                                                // while null or "yes" gives 0. isGroup is parsed
                                                // without that check, so a non-numeric value throws
                                                // and lands in the catch below, which hides the
                                                // waiting dialog.
                                                int isPage = 0;
                                                int isSupport = 0;
                                                if (mgi.getIsPage() != null && ChatUtils.isStringNumeric(mgi.getIsPage()))
                                                    isPage = Integer.parseInt(mgi.getIsPage());
                                                if (mgi.getIsSupport() != null && ChatUtils.isStringNumeric(mgi.getIsSupport()))
                                                    isSupport = Integer.parseInt(mgi.getIsSupport());
                                                // The record is stamped with the current session id,
                                                // so initVariables will not fetch it again while
                                                // that session lasts.
                                                DBModelGroupMember curGroupMember = new DBModelGroupMember(groupMemberId,
                                                                                                           groupId, mgi.getName(),
                                                                                                           mgi.getAvatar(), strData,
                                                                                                           Integer.parseInt(mgi
                                                                                                                   .getIsGroup()),
                                                                                                           SessionManagement.getInstance()
                                                                                                                   .getSessionId(), isPage,
                                                                                                           isSupport);
                                                ModelManagement.getInstance().addOrUpdateGroupMember(curGroupMember);
                                                // The callback may run off the UI thread, and
                                                // initData touches views, so it is posted to the UI
                                                // thread.
                                                MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LayerMenuChatSettingGroup.this.initData();
                                                    }
                                                });
                                            }
                                        } catch (Exception ex) {
                                            SdkUtils.hideWatingDialog();
                                            Log.e(TAG, "getGroupMembers Error: " + ex.getMessage());
                                        }
                                    }
                                });
                            }
                            else
                                Log.e(TAG, "getGroupInfo Error: " + "Data is empty");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getGroupInfo Error: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "getGroupInfo Error: " + e.getMessage());
        }
    }

    /**
     * Collects the ids of all members except the signed-in user into curListIds by parsing the
     * group record's member JSON. For members A, B and the user's own id U, curListIds gets A and
     * B; null entries are skipped. Each call appends, so the list must be reset first, as
     * initVariables does before every call here.
     */
    private void getTotalListIds() {
        try {
            Type memberListType = new TypeToken<List<ModelMember>>() {
            }.getType();
            // Reassigns memberList to the parsed list, replacing the list created in
            // initControlsActions.
            memberList = Message.GSON.fromJson(groupMember.getMembers(), memberListType);
            // Any failure, such as a null groupMember or unparsable JSON, is caught and logged,
            // leaving curListIds with whatever was added so far.
            strOwnerId = ModelMoboUserInfo.getInstance().getUserId();
            for (ModelMember item : memberList) {
                if (item != null) {
                    if (!strOwnerId.equals(item.getId())) {
                        curListIds.add(item.getId());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getTotalListIds Error:" + e.getMessage());
        }
    }

    /**
     * Looks up every view this layer uses. The static fields are overwritten here, so the static
     * methods afterwards update this instance's views. The last four come from the layer's own
     * findViewById rather than from parentView.
     */
    private void initControls() {
        llHeaderClose = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
        llHeaderBack = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
        llAddPerson = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_ll_add_member);
        rlDeleteMessage = (RelativeLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_rl_delete);
        rlLeaveGroup = (RelativeLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_rl_leave);
        rlDeleteName = (RelativeLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_rl_delete_name);
        tvHeaderTitle = (TextView) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);
        tvNumOfMembers = (TextView) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_tv_members);
        etGroupName = (EditText) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_et_name);
        ivGroupAvatar = (ViewCircleImageView) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_iv_avatar);
        ivAdd = (ImageView) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_iv_add_person);
        btnSaveNameGroup = (Button) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_btn_save_name);
        lvMember = (HorizontalListView) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_lv_members);
        rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
        tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);
        imgLogo = (ImageView) findViewById(R.id.img_logo);
        reDashLine = (RelativeLayout) findViewById(R.id.re_dash_line);
    }

    /**
     * Wires the clicks, creates the member adapter over an empty list, and fills the avatar and
     * name from the cached record when one exists. With no cached record they stay empty until
     * initData runs after the server fetch.
     */
    private void initControlsActions() {
        llHeaderClose.setOnClickListener(this);
        llHeaderBack.setOnClickListener(this);
        llAddPerson.setOnClickListener(this);
        rlDeleteMessage.setOnClickListener(this);
        rlDeleteName.setOnClickListener(this);
        rlLeaveGroup.setOnClickListener(this);
        btnSaveNameGroup.setOnClickListener(this);

        memberList = new ArrayList<>();
        // The adapter must exist before initMembers runs, because initMembers calls
        // updateListMember on it.
        adapterMenuChatSettingGroupMembers = new AdapterMenuChatSettingGroupMembers(MoboSDK.getInstance().getActivity(),
                                                                                    memberList);
        lvMember.setAdapter(adapterMenuChatSettingGroupMembers);
        tvHeaderTitle.setText(MoboSDK.getInstance().getActivity().getResources()
                .getString(R.string.menu_chat_setting_group));
        etGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (groupMember != null) {
            String avatar = groupMember.getAvatar();
            // The stored avatar path goes through getRightImageURL before loading.
            avatar = ChatUtils.getRightImageURL(avatar);
            ivGroupAvatar.setImageUrl(avatar);
            ivGroupAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The name shown comes from the session, not from the group record.
            etGroupName.setText(SessionManagement.getInstance().getCurGroupName());
            setBoldEdittext(etGroupName);
            // Remembered so that a later save with the same text is not sent.
            strOldGroupName = etGroupName.getText().toString();

            initGroupName();
        }
        checkConnectionStatus();
    }

    /**
     * The save button and clear-name control show only while the name field has focus. Setting the
     * listener again replaces the previous one, so initData can call this repeatedly.
     */
    private void initGroupName() {
        etGroupName.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnSaveNameGroup.setVisibility(View.VISIBLE);
                    rlDeleteName.setVisibility(View.VISIBLE);
                }
                else {
                    btnSaveNameGroup.setVisibility(View.INVISIBLE);
                    rlDeleteName.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Parses the record's member JSON as friends and copies each into a ModelMember, using the
     * full name or the plain name when the full name is null, then pushes the list to the adapter.
     * The count label is the members string followed by the size in brackets, so three entries add
     * " (3)". The waiting dialog is hidden on success and on any failure, including a null record.
     */
    private static void initMembers(DBModelGroupMember member) {
        String chatUserId = ModelMoboUserInfo.getInstance().getUserId();
        StringBuilder friendName = new StringBuilder();
        try {
            Type type = new TypeToken<List<ModelFriend>>() {
            }.getType();
            List<ModelFriend> modelFriends = Message.GSON.fromJson(member.getMembers(), type);

            // Clearing first keeps a refresh from appending duplicates of the members already
            // shown.
            if (memberList != null) {
                memberList.clear();
            }
            for (ModelFriend friend : modelFriends) {
                ModelMember modelMember = new ModelMember(friend.getId(),
                        friend.getFullName() != null ? friend.getFullName() : friend.getName(), friend.getAvatar());
                memberList.add(modelMember);
            }

            adapterMenuChatSettingGroupMembers.updateListMember(memberList);
            friendName.append(MoboSDK.getInstance().getActivity().getResources()
                    .getString(R.string.menu_chat_setting_members));
            friendName.append(" (").append(String.valueOf(memberList.size())).append(")");
            tvNumOfMembers.setText(friendName.toString());

            SdkUtils.hideWatingDialog();
        } catch (Exception e) {
            SdkUtils.hideWatingDialog();
            Log.e(TAG, "Load members error: " + e.getMessage());
        }
    }

    private void initParentView(View view) {
        // Fonts are applied to the whole inflated tree before any control is looked up.
        SdkUtils.applyFontToTree(view);

        // Center the layer at 90% of the screen size
        DisplayMetrics dm = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = (int) (0.9 * dm.widthPixels);
        int height = (int) (0.9 * dm.heightPixels);
        // The offset is half the free margin. On a 1080 by 1920 display, width 972 and height 1728
        // give x = 540 - 486 = 54 and y = 960 - 864 = 96.
        int x = dm.widthPixels / 2 - width / 2;
        int y = dm.heightPixels / 2 - height / 2;
        DialogManager.getInstance().resizeLayer(x, y, width, height);

    }

    /**
     * Resets curListIds and loads the current group's record from the model cache. A missing
     * record, or one stored under another session id, triggers getGroupInfo, whose callback calls
     * initData, which runs this method again; once the record carries the current session id, that
     * second pass does not fetch.
     */
    private void initVariables() {
        orientation = ChatUtils.getOrientation();

        // A new list is created rather than cleared, so a list already handed to the add-friend
        // layer keeps its old contents.
        curListIds = new ArrayList<>();
        groupMember = ModelManagement.getInstance().getGroupMember(SessionManagement.getInstance().getCurGroupId());
        if (groupMember == null) {
            getGroupInfo(SessionManagement.getInstance().getCurGroupId(), System.currentTimeMillis());
        }
        else {
            if (!SessionManagement.getInstance().getSessionId().equals(groupMember.getSessionId())) {
                getGroupInfo(SessionManagement.getInstance().getCurGroupId(), groupMember.getId());
            }
        }

        // Any open emoticon panel is closed when this screen loads.
        if (ChatUtils.isEmoticonDisplayed) {
            DialogManager.getInstance().hideEmoticons();
        }
    }

    /**
     * Back returns to the compose-chat view.
     */
    private void onBackProcess() {
        DialogManager.getInstance().showComposeChat();
    }

    /**
     * Asks for confirmation, then clears this group's messages from the local database and the
     * in-memory model and resets the recent-chat entry to the no-message text with a read flag of
     * 0. Any failure in those steps is logged; the dialog still closes and the game list is shown.
     */
    private void processDeleteMessage() {
        DialogManager.getInstance().ShowActionDiaLog(MoboSDK.getInstance().getActivity().getResources()
                .getString(R.string.menu_chat_setting_delete_messsage_title), MoboSDK.getInstance().getActivity()
                .getResources().getString(R.string.menu_chat_setting_delete_messsage_content), MoboSDK.getInstance()
                .getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_cancel),
                MoboSDK.getInstance().getActivity().getResources()
                        .getString(R.string.menu_chat_setting_delete_messsage_ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog.
                        DialogManager.dialog.dismiss();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete message in Local Database
                        try {

                            // Messages are removed from the database first and then from the
                            // cached model, so both stores drop the same group id.
                            DatabaseService.deleteChatMessageByGroupId(SessionManagement.getInstance()
                                                                               .getCurGroupId());
                            ModelManagement.getInstance().removeChatMessageByGroupId(SessionManagement.getInstance().getCurGroupId());
                            // If no recent-chat entry exists, the setter below throws on null and
                            // the catch logs it.
                            DBModelChatRecent curChatRecent = ModelManagement.getInstance()
                                    .getChatRecent(SessionManagement.getInstance().getCurGroupId());

                            curChatRecent.setLastMessage(MoboSDK.getInstance().getActivity()
                                    .getString(R.string.menu_chat_no_message_title));
                            curChatRecent.setIsRead(0);
                            ModelManagement.getInstance().addOrUpdateChatRecent(curChatRecent);
                        } catch (Exception ex) {
                            Log.e(TAG, "DB error: " + ex.getMessage());
                        }

                        DialogManager.dialog.dismiss();
                        DialogManager.getInstance().showGameList(1);
                    }
                });
    }

    /**
     * Asks for confirmation before leaving. The leave request is sent only when the device has a
     * network connection and the chat server is connected; otherwise the dialog closes and a
     * connection-failure dialog is shown.
     */
    private void processLeaveGroup() {
        DialogManager.getInstance().ShowActionDiaLog(MoboSDK.getInstance().getActivity().getResources()
                .getString(R.string.menu_chat_setting_delete_messsage_title), MoboSDK.getInstance().getActivity()
                .getResources().getString(R.string.menu_chat_setting_leave_group_content), MoboSDK.getInstance()
                .getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_cancel),
                MoboSDK.getInstance().getActivity().getResources()
                        .getString(R.string.menu_chat_setting_leave_group_ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogManager.dialog.dismiss();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connection is checked again at confirm time because it can drop while
                        // the dialog is open.
                        if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                            SmartfoxService.leaveGroup(SessionManagement.getInstance().getCurGroupId());

                            DialogManager.dialog.dismiss();
                            SessionManagement.getInstance().setSettingGroupVisible(true);
                        } else {
                            DialogManager.dialog.dismiss();
                            DialogManager.getInstance().showGetHttpFail();
                        }
                    }
                });
    }

    /**
     * Replaces the adapter's data in place, clearing it and adding every entry, then redraws the
     * list.
     */
    private static void reloadAllData(List<ModelMember> listMember) {
        adapterMenuChatSettingGroupMembers.getData().clear();
        adapterMenuChatSettingGroupMembers.getData().addAll(listMember);
        adapterMenuChatSettingGroupMembers.notifyDataSetChanged();
    }

    /**
     * After 700 ms, and only if checkIsLongTime allows it, redraws the field's text in bold and
     * moves the cursor to the end so typing continues after the last character.
     */
    private void setBoldEdittext(final EditText edText) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (checkIsLongTime(currentTime)) {
                    bold(edText, edText.getText().toString());
                    edText.setSelection(edText.getText().length());
                }
            }
        }, 700);
    }

    /**
     * Static so connection code can update the banner of the layer bound last. It does nothing
     * unless the user is active, and switches to the UI thread because callers may be on other
     * threads. Status 3 hides the banner with GONE so it takes no space; values outside 0 to 3
     * change nothing.
     */
    public static void updateConnectionStatus(final int status) {
        // Check Active or non-Active
        if (ModelMoboUserInfo.getInstance().isUserActive()) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case 0:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_notify_lost_connection));
                            break;
                        case 1:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_notify_connected));
                            break;
                        case 2:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_notify_connecting));
                            break;
                        case 3:
                            rlConnectionStatus.setVisibility(View.GONE);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Posts a switch to the game list on the UI thread, so callers on any thread can leave this
     * screen.
     */
    public static void updateMovingToMainMenu() {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().showGameList(1);
            }
        });
    }

    /**
     * Rebuilds the screen from the current cached record and is called on the UI thread once
     * getGroupInfo has stored fresh data. It reruns initVariables and getTotalListIds so
     * curListIds matches the new member JSON, refills the member list, and reloads the name,
     * remembering it for the unchanged-name check.
     */
    public void initData() {
        // Check Connection Status of sdk
        updateConnectionStatus(ModelMoboChat.getInstance().getConnectionStatus());

        SessionManagement.getInstance().setSettingGroupVisible(true);

        if (memberList != null) {
            memberList.clear();
        }

        initVariables();
        getTotalListIds();
        adapterMenuChatSettingGroupMembers.notifyDataSetChanged();
        initMembers(groupMember);

        // etGroupName is null until initControls has bound the views.
        if (etGroupName != null) {
            etGroupName.setText(SessionManagement.getInstance().getCurGroupName());
            setBoldEdittext(etGroupName);
            strOldGroupName = etGroupName.getText().toString();
            initGroupName();
        }
    }

    /**
     * Each action is matched by view identity. Adding a member, deleting messages, leaving the
     * group and saving the name all need both a network connection and a connected chat server;
     * when either is missing, the click does nothing.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == llHeaderClose) {
            closeButtonPressed();
            SessionManagement.getInstance().setSettingGroupVisible(false);
        } else if (v == llHeaderBack) {
            // The keyboard is checked and hidden both before and after switching to the compose
            // view.
            if (ChatUtils.isKeyboardDisplayed()) {
                ChatUtils.hideKeyboard(etGroupName);
            }
            onBackProcess();
            SessionManagement.getInstance().setSettingGroupVisible(false);
            if (ChatUtils.isKeyboardDisplayed()) {
                ChatUtils.hideKeyboard(etGroupName);
            }
        } else if (v == llAddPerson) {
            if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                SessionManagement.getInstance().setSettingGroupVisible(false);
                // The add-friend layer receives this same list object, not a copy; initVariables
                // later assigns a new list here, which that layer does not see.
                LayerMenuChatSettingAddFriend.listExistMemberIds = curListIds;
                DialogManager.getInstance().showAddFriend();
            }
        } else if (v == rlDeleteMessage) {
            if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                processDeleteMessage();
            }
        } else if (v == rlLeaveGroup) {
            if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                try {
                    // Leaving is offered only when there is a current group id; an exception while
                    // checking it is logged at debug level.
                    if (SessionManagement.getInstance().getCurGroupId() != null
                            && !SessionManagement.getInstance().getCurGroupId().isEmpty()) {
                        processLeaveGroup();
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Send message leave group error: " + ex.getMessage());
                }

            }
        } else if (v == btnSaveNameGroup) {
            if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                String groupName = etGroupName.getText().toString();
                // An empty name is never sent and an unchanged one is skipped; for example, saving
                // "Team" when strOldGroupName is already "Team" sends nothing.
                if (!groupName.isEmpty()) {
                    if (!strOldGroupName.equals(groupName)) {
                        changeGroupInfo(SessionManagement.getInstance().getCurGroupId(), groupName, SessionManagement.getInstance().getCurAvatar());
                        strOldGroupName = groupName;
                    }
                }
                // On every save made while connected, the session name is set to the field text,
                // even when that text is empty or unchanged.
                SessionManagement.getInstance().setCurGroupName(etGroupName.getText().toString());
            }
        } else if (v == rlDeleteName) {
            // Clears the field only when it has text, so an empty field fires no change.
            if (etGroupName.getText().length() > 0) etGroupName.setText("");
        }
    }

}
