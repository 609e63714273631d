/*
 * Shows a friend picker for starting a chat, sized to 90% of the screen. Construction first
 * fetches the group-page and GM counters, and only then requests the first page of friends. Each
 * loaded page rebuilds the shown list: up to two special rows, with ids "1" and "2", come first,
 * followed by the friends. Tapping friends toggles their ids in Ids and adds name tags in front of
 * the search box, and submit opens or creates a 1-1 or group chat through SmartfoxService. Views
 * and lists are static, so the static callbacks at the bottom always act on the views bound by the
 * most recently constructed layer.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ApiResponse;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatFriendList;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriendSearch;
import vn.lanbevan.mobo.sdk.chat.model.ModelGroupCounter;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.LoadMoreListViewFriend;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Load-more callbacks come from lvFriendList through onLoadMore, and header, submit and download
 * taps all go through the single onClick below.
 */
public class LayerMenuChatComposeMessage extends BaseLayer implements View.OnClickListener,
        LoadMoreListViewFriend.LoadMoreListViewListener {
    /**
     * Disabled until at least one friend is selected; while selected, its label is
     * strTextSubmitButton followed by the selection count.
     */
    private static Button btnSubmit;
    private static EditText etSearchInput;
    private static LinearLayout llNoFriend;
    private static LinearLayout llNoFriendSearch;
    private LinearLayout llHeaderClose;
    private LinearLayout llHeaderBack;
    /**
     * Tag for android.util.Log output, and also passed to mLogger for the few messages that are
     * sent through it.
     */
    private static String TAG = "LayerMenuChatComposeMessage";
    /**
     * Shared by every instance; its log domain is set again each time the constructor runs.
     */
    private static Logger mLogger = new Logger(SdkUtils.getSdkVersion());
    /**
     * Friends loaded from the server. Page 0 replaces the list and later pages append to it. It
     * stays null until a first page succeeds, and several branches below test for that null to
     * decide whether to show the empty layout.
     */
    public static List<ModelFriend> listFriend;
    /**
     * Either every loaded friend that has a name, or the current search matches. It is shown
     * instead of listTotal once a friend is selected or text is typed.
     */
    public static List<ModelFriend> listDynamicFriend;
    /**
     * Kept parallel to Ids, so entry i describes Ids.get(i) and matches the name tag at child
     * index i of llSearchWithDynamicName.
     */
    private static List<ModelFriendSearch> listModelFriendSearch;
    /**
     * Selected user ids, in the order they were tapped. A tap on an already selected id removes
     * it, so the list never holds duplicates.
     */
    private static List<String> Ids;
    /**
     * Created in initVariables on the constructing thread; it posts the delayed banner hide and
     * the delayed load-more fetch.
     */
    private static Handler mLoadingHandler;
    /**
     * Filled only on the 1-1 path of createGroup, where it is derived from the two user ids.
     */
    private String groupId;

    // List Friend
    private static AdapterMenuChatFriendList adapterFriend;
    /**
     * The list view that shows either listTotal or listDynamicFriend; its pull-load flag decides
     * whether onLoadMore can fire.
     */
    private static LoadMoreListViewFriend lvFriendList;

    /**
     * Re-entry guard for the search watcher: it is false while a filtering pass runs, so a text
     * change fired during that pass is ignored.
     */
    private boolean isCanSearch;
    /**
     * Holds the synthetic "group list" row (id "1") and the GM row (id "2"). It is cleared and
     * rebuilt on every successful page.
     */
    public static List<ModelFriend> listSpecial;
    /**
     * listSpecial followed by listFriend. It is shown while nothing is selected and the search box
     * is empty.
     */
    public static List<ModelFriend> listTotal;
    /**
     * Zero-based page index. onLoadMore advances it and initData resets it to 0.
     */
    private int nFriendPages;

    private RelativeLayout rlDownloadMoboApp;

    /**
     * Group id computed by ChatUtils.genGroupId from the current user id and the support user id.
     */
    private static String strSupportGroupId;
    /**
     * The button's layout label, captured once before any "(n)" count is appended, so each count
     * is added to the plain text.
     */
    private static String strTextSubmitButton;
    /**
     * Number of group pages reported by userCounter. The "1" row is added only when this is above
     * 0. The value is static and keeps its last value when a later reply is missing or not
     * numeric.
     */
    private static int nGroupNumbers;
    /**
     * GM count from userCounter, capped at 1 when parsed. The "2" row is added only when this is
     * above 0.
     */
    private static int nGMNumbers;

    // Search input with dynamic Name
    private static LinearLayout llSearchWithDynamicName;
    /**
     * Search header; it is hidden together with the list when there are no friends at all.
     */
    private static View layoutHeaderChatSearch;

    /**
     * Connection banner that updateConnectionStatus shows or hides.
     */
    private static RelativeLayout rlConnectionStatus;
    private static TextView tvConnectionStatus;

    /**
     * Holds the result of SdkUtils.isRapidClick for the tap being handled.
     */
    private boolean isMultiClick = false;
    private boolean isEmoticonClicked = false;

    /**
     * A first page shorter than this turns load-more off. The request itself asks the server for
     * 10 friends per page.
     */
    private static int NUMBER_OF_FRIEND_IN_A_PAGE = 10;

    public static String strUserID = "";
    /**
     * When isFromSetting is true and this id is set, setFriendListActions preselects this member,
     * adds its name tag and ticks its row, once per layer.
     */
    public static String strExistMemberID = "";
    public static String strExistMemberName = "";
    public static boolean isFromSetting = false;

    private TextView tvHeaderTitle;
    /**
     * Built by createGroup, with one entry per selected id placed at that id's position in Ids;
     * callers read it through getTempList.
     */
    private static ModelFriend[] tempList;

    /**
     * The init calls must keep their order: initControls binds the views that initControlsActions
     * uses, and initVariables creates mLoadingHandler, which checkConnectionStatus can post to.
     */
    public LayerMenuChatComposeMessage(Context context) {
        super(context);
        // Points the remote logger at the SDK log URL taken from ModelDomain.
        mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());

        // Marks the friend list as the visible screen in the shared session state; it is set back
        // to false when leaving to another screen.
        SessionManagement.getInstance().setListFriendVisible(true);
        // Inflated without a parent and then added to this layer, so the layout's root parameters
        // are not applied from a parent.
        parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_menu_chat_compose_message, null);
        addView(parentView);

        // After these steps, getGroupPageAndGMNumbers starts the counter request, and its callback
        // loads page nFriendPages, which is 0 here; the search watcher is attached last.
        initParentView(parentView);
        initVariables();
        initControls();
        initControlsActions();

        // Get list friend
        getGroupPageAndGMNumbers();

        // Init Search input textbox with dynamic Name
        initSearchTextBox();


    }

    /**
     * Inserts a blue one-line tag "name, " at index in the same row that holds etSearchInput, so
     * tags always sit before the input. For example, children [A, B, input] plus a new tag at
     * index 2 become [A, B, C, input]. That index equals the id's position in Ids, so
     * removeViewAt(indexId) later removes the matching tag.
     */
    private static void addNameTag(String name, int index) {
        TextView tag = new TextView(MoboSDK.getInstance().getActivity());
        tag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tag.setSingleLine(true);
        tag.setTextSize(16);
        tag.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.chat_search_input_blue));
        tag.setText(name + ", ");
        tag.setPadding(5, 0, 0, 0);
        llSearchWithDynamicName.addView(tag, index);
    }

    /**
     * Maps the connection state held in ModelMoboChat onto the banner. State 1 shows the connected
     * message and then hides the banner 2000 ms later by applying state 3. Any exception is
     * ignored, so this step never stops the layer from building.
     */
    private void checkConnectionStatus() {
        try {
            switch (ModelMoboChat.getInstance().getConnectionStatus()) {
            case 0:
                updateConnectionStatus(0);
                break;
            case 1:
                updateConnectionStatus(1);
                mLoadingHandler.postDelayed(new Runnable() {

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

            default:
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resolves every selected id into tempList, then either opens an existing 1-1 chat or asks
     * SmartfoxService to create one. If anything throws, the catch clears Ids and restores the
     * button label so that a new selection can be made.
     */
    private void createGroup() {
        try {
            if (listFriend != null && !listFriend.isEmpty()) {
                // Sized to the current selection; each slot is filled at the index its id has in
                // Ids.
                tempList = new ModelFriend[Ids.size()];

                for (String userId : Ids) {
                    ModelFriend modelFriend = new ModelFriend();
                    // Long.valueOf throws on an id that is not numeric; the outer catch then
                    // resets the selection.
                    DBModelFriend friendDB = ModelManagement.getInstance().getFriend(Long.valueOf(userId));

                    modelFriend.setId(userId);

                    // The lookup uses a probe ModelFriend that carries only the id, so whether it
                    // matches depends on ModelFriend.equals. An id that is not in the loaded pages
                    // takes the cached database copy if there is one; otherwise the probe, with
                    // only its id, is used.
                    if (listFriend.indexOf(modelFriend) == -1) {
                        if (friendDB != null) {
                            modelFriend = Message.GSON.fromJson(friendDB.getFriend(), ModelFriend.class);
                        }
                    } else {
                        // A loaded friend uses its database copy only when one exists and was
                        // saved under the current session id. Otherwise the loaded copy is marked
                        // as a friend and written to the database under this session.
                        if (friendDB == null || friendDB.getFriend() == null
                            || !SessionManagement.getInstance().getSessionId().equals(friendDB.getSessionId())) {
                            // Not exist then get from listFriend
                            modelFriend.setId(userId);
                            modelFriend = listFriend.get(listFriend.indexOf(modelFriend));

                            // Save to new friend table
                            modelFriend.setIsFriend("1");
                            ModelManagement.getInstance().addOrUpdateFriend(
                                    new DBModelFriend(Long.valueOf(modelFriend.getId()), Message.GSON
                                            .toJson(modelFriend), SessionManagement.getInstance().getSessionId()));
                        } else {
                            // Exist then get in DB
                            modelFriend = Message.GSON.fromJson(friendDB.getFriend(), ModelFriend.class);
                        }
                    }

                    // The name shown prefers a non-empty full name and otherwise falls back to the
                    // short name, which may be null.
                    String strTempName = "";
                    if (modelFriend.getFullName() != null && !modelFriend.getFullName().isEmpty()) {
                        strTempName = modelFriend.getFullName();
                    } else {
                        strTempName = modelFriend.getName();
                    }
                    // Each slot receives a fresh ModelFriend with the resolved name rather than
                    // the list entry itself.
                    tempList[Ids.indexOf(userId)] =
                            new ModelFriend(modelFriend.getId(), strTempName, modelFriend.getAvatar(),
                                    modelFriend.getIsFriend(), modelFriend.getIsRequest());
                }
            } else {
                // With no loaded friends, tempList is left as it was, yet the chat creation below
                // still runs for the selected ids.
                Log.e(TAG, "Get list friend error: list friend is null");
            }

            // A single selected id is treated as a 1-1 chat; any larger selection goes straight to
            // group creation.
            if (Ids.size() == 1) {
                // Chat 1 - 1
                Log.d(TAG, "Go into chat 1-1");
                // The id of the 1-1 group comes from the current user's id and the partner's id.
                groupId = ChatUtils.genGroupId(ModelMoboUserInfo.getInstance().getUserId(), Ids.get(0));
                // With no recent chat stored for that group, the server is asked to create it.
                // Otherwise the stored group member's name becomes the session group name, isGroup
                // is set to 0, and the chat screen opens at once.
                if (ModelManagement.getInstance().getChatRecent(groupId) == null) {
                    Log.d(TAG, "Go into chat 1-1 : create group in case not exist in recent get from DB");
                    SmartfoxService.createGroupChat(Ids);
                } else {
                    Log.d(TAG, "Go into chat 1-1 : create group in case exist in recent get from DB");
                    DBModelGroupMember dbMember = ModelManagement.getInstance().getGroupMember(groupId);
                    SessionManagement.getInstance().setCurGroupId(groupId);
                    SessionManagement.getInstance().setCurGroupName(dbMember.getName());
                    LayerMenuChatComposeChat.isGroup = 0;
                    DialogManager.getInstance().showComposeChat();
                }
            } else {
                // Group creation is asynchronous; its failure codes come back through
                // updateCreateGroupFail.
                Log.d(TAG, "Go into chat 1-n");
                SmartfoxService.createGroupChat(Ids);
            }

            // Closes the emoticon panel if it was flagged open, then clears the flag.
            if (isEmoticonClicked) {
                DialogManager.getInstance().hideEmoticons();
                isEmoticonClicked = false;
            }
        } catch (Exception e) {
            // Only Ids and the button label are reset here; the list contents stay as they are.
            Log.e(TAG, "Create group error: " + e.getMessage());
            SessionManagement.getInstance().setListFriendVisible(true);
            Ids.clear();

            btnSubmit.setText(MoboSDK.getInstance().getActivity().getResources()
                    .getString(R.string.menu_chat_compose_message_button));
        }
    }

    /**
     * Issues ChatAPI.getFriendList for a page of 10 from an AsyncTask. The result listener parses
     * and decrypts the reply, replaces listFriend on page 0 or appends to it on later pages,
     * rebuilds listSpecial and listTotal, and rebinds the list through setFriendListActions. The
     * waiting dialog is hidden on every path through the listener.
     */
    private static void getFriendList(final int page) {// page:0:load friend
                                                       // list lan1,1:load
                                                       // friend load more
        Log.w(TAG, "Page: " + String.valueOf(page));
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {// giao tiep server
                                                           // bang asyntask
                try {
                    // Requests 10 friends per page, the same size that NUMBER_OF_FRIEND_IN_A_PAGE
                    // uses for the first-page check.
                    ChatAPI.getInstance().getFriendList(page, 10, new ResultListener<String>() {

                        @Override
                        public void onFail(String message) {
                            SdkUtils.hideWatingDialog();
                            Log.e(TAG, "getFriendList Error: " + message);

                        }

                        @Override
                        public void onSuccess(String jsonResult) {
                            try {
                                // The scroll position is captured before the adapter is replaced,
                                // so the view can return to the same row afterwards.
                                ApiResponse response = Message.GSON.fromJson(jsonResult, ApiResponse.class);

                                // Get first visible item position if
                                // visibility changed
                                int firstVisibleItem = lvFriendList.getFirstVisiblePosition();// xac
                                                                                              // dinh
                                                                                              // vi
                                                                                              // tri
                                                                                              // dang
                                                                                              // hien
                                                                                              // tren
                                                                                              // list
                                                                                              // o
                                                                                              // ngoai
                                                                                              // cung
                                                                                              // ben
                                                                                              // tren

                                // "2" on the first page: no friend yet; the group page and GM rows still show
                                boolean noFriend = page == 0 && "2".equals(response.getCode());
                                // Code "1" carries data. Code "2" on page 0 is handled here as
                                // well, so that the special rows can still be shown with no
                                // friends.
                                if ("1".equals(response.getCode()) || noFriend) {
                                    // The data is RC4-decrypted with the chat private key. In the
                                    // no-friend case it is replaced by "[]", which parses to an
                                    // empty list.
                                    String strData = response.getData();

                                    // Decrypt & Parse data
                                    strData = noFriend ? "[]" :
                                            SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(),
                                                    strData);

                                    // If decryption yields null or empty text, nothing is updated
                                    // on this call.
                                    if (strData != null && !strData.isEmpty()) {
                                        Type ttFriendList = new TypeToken<List<ModelFriend>>() {
                                        }.getType();

                                        if (page == 0) {
                                            listFriend = Message.GSON.fromJson(strData, ttFriendList);

                                            lvFriendList.setPullLoadEnable(true);
                                            // A first page shorter than a full page is the only
                                            // page, so load-more is turned off. For example, 7
                                            // friends turns it off, while exactly 10 leaves it on
                                            // and the next request finds out whether more exist.
                                            if (listFriend.size() < NUMBER_OF_FRIEND_IN_A_PAGE) {
                                                // Do not load more
                                                lvFriendList.setPullLoadEnable(false);
                                            }
                                        } else if (page > 0) {
                                            // The local tempList here hides the static field of
                                            // the same name; the field is left unchanged.
                                            List<ModelFriend> tempList = Message.GSON.fromJson(strData, ttFriendList);
                                            listFriend.addAll(tempList);

                                            lvFriendList.setPullLoadEnable(true);
                                            // On later pages, the server's last-page flag alone
                                            // decides whether load-more stays on.
                                            if (response.isLastPage()) {
                                                // Do not load more
                                                lvFriendList.setPullLoadEnable(false);
                                            }
                                        }

                                        // listTotal is rebuilt from scratch on every page, so rows
                                        // are not duplicated when pages are appended.
                                        if (listTotal != null && listTotal.size() > 0) {
                                            listTotal.clear();
                                        }
                                        listTotal.addAll(listFriend);

                                        // Clean truoc khi them data
                                        if (listSpecial != null && listSpecial.size() > 0) {
                                            listSpecial.clear();
                                        }

                                        // The group-list row is added when there are groups and
                                        // the first friend is not already id "1". listSpecial was
                                        // just cleared, so the row lands at index 0.
                                        if (nGroupNumbers > 0
                                            && (listFriend.isEmpty() || !"1".equals(listFriend.get(0).getId()))) {
                                            ModelFriend modelFriendGroupPage = new ModelFriend();
                                            modelFriendGroupPage.setName(MoboSDK.getInstance().getActivity()
                                                    .getString(R.string.menu_chat_compose_message_list_group_item)
                                                    + " ("
                                                    + nGroupNumbers + ")");
                                            modelFriendGroupPage.setOnline(1);
                                            modelFriendGroupPage.setId("1");
                                            listSpecial.add(0, modelFriendGroupPage);
                                        }

                                        // The GM row goes to index 0 when there is no group row,
                                        // and to index 1 otherwise. For example, with 3 groups and
                                        // 1 GM, listTotal starts [Groups (3), GM (1), friend,
                                        // ...].
                                        if (nGMNumbers > 0
                                            && (listFriend.size() < 2 || !"2".equals(listFriend.get(1).getId()))) {
                                            ModelFriend modelFriendGM = new ModelFriend();
                                            modelFriendGM.setName(MoboSDK.getInstance().getActivity()
                                                    .getString(R.string.menu_chat_compose_message_gm_item)
                                                    + " ("
                                                    + nGMNumbers + ")");
                                            modelFriendGM.setOnline(1);
                                            modelFriendGM.setId("2");

                                            if (nGroupNumbers <= 0) {
                                                listSpecial.add(0, modelFriendGM);
                                            } else {
                                                listSpecial.add(1, modelFriendGM);
                                            }
                                        }

                                        // Add dynamic Data
                                        if (listSpecial != null && listSpecial.size() > 0) {
                                            // The special rows are placed in front of the friends,
                                            // so tapped indexes 0 and 1 can be these rows when
                                            // listTotal is shown.
                                            listTotal.addAll(0, listSpecial);
                                        }

                                        // Creates a new adapter and click listener each time a
                                        // page arrives.
                                        setFriendListActions();
                                        lvFriendList.setSelection(firstVisibleItem);// dua
                                                                                    // toi
                                                                                    // vi
                                                                                    // tri
                                                                                    // firstVisibleItem
                                    }
                                } else if ("2".equals(response.getCode())) {
                                    // This branch is reached only for pages after the first,
                                    // because code "2" on page 0 is taken by the first branch. No
                                    // data is added; the list is rebound as it is.
                                    if (listFriend == null) {
                                        showNoFriendLayout();
                                    } else {
                                        setFriendListActions();
                                        lvFriendList.setSelection(firstVisibleItem);
                                    }
                                } else if ("-12".equals(response.getCode())) {
                                    // Code -12 means the server does not have the friend-list API;
                                    // an OK dialog reports it, and the list is left untouched.
                                    mLogger.e(TAG, "Cannot find api F_FRIEND_LIST [Code = -12]");
                                    String strTitle =
                                            MoboSDK.getInstance().getActivity().getResources()
                                                    .getString(R.string.error_dialog_title);
                                    String strBtnText =
                                            MoboSDK.getInstance().getActivity().getResources()
                                                    .getString(R.string.error_dialog_button);
                                    String strContent =
                                            MoboSDK.getInstance().getActivity().getResources()
                                                    .getString(R.string.error_server_not_found_api);
                                    DialogManager.getInstance().createOkDialog(strContent, strTitle, strBtnText)
                                            .show();
                                } else if ("-1000".equals(response.getCode())) {// he
                                                                                // thong
                                                                                // bao
                                                                                // tri
                                                                                // chat
                                    mLogger.e(TAG, "Server maintain [Code = -1000]");
                                    // Code -1000 records chat maintenance and the server's message
                                    // in ModelMoboChat; the list is not changed here.
                                    ModelMoboChat.getInstance().setIsChatMaintain(true);
                                    ModelMoboChat.getInstance().setChatMaintainMessage(response.getMessage());
                                } else {
                                    // For any other code, the empty layout is shown only if no
                                    // page has ever loaded.
                                    if (listFriend == null) {
                                        showNoFriendLayout();
                                    }
                                }
                                // Success and the handled error codes all end here, so the waiting
                                // dialog opened by getGroupPageAndGMNumbers is closed.
                                SdkUtils.hideWatingDialog();
                            } catch (Exception e) {
                                SdkUtils.hideWatingDialog();
                                Log.e(TAG, "getFriendList Error: " + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    SdkUtils.hideWatingDialog();
                    Log.e(TAG, "getFriendList Error: " + e.getMessage());
                }
                return null;
            }

            // Runs on the UI thread once the background step has returned.
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Hides the keyboard when it is open, so the refreshed list is not covered.
                if (ChatUtils.isKeyboardDisplayed()) {
                    ChatUtils.hideKeyboard(etSearchInput);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

        }.execute();
    }

    /**
     * Shows the waiting dialog, then requests the group-page and GM counters. Any parsed reply,
     * whatever its code, goes on to getFriendList(nFriendPages), whose listener closes the dialog.
     * On failure, or if the reply cannot be parsed, the dialog is closed and no friends are
     * requested.
     */
    private void getGroupPageAndGMNumbers() {
        try {
            SdkUtils.showWaitingDialog();
            ChatAPI.getInstance().userCounter(1, new ResultListener<String>() {

                @Override
                public void onFail(String message) {
                    SdkUtils.hideWatingDialog();
                    Log.e(TAG, "userCounter onFail");
                }

                @Override
                public void onSuccess(String jsonObject) {
                    try {
                        // The counter reply is parsed as Message, while the friend list reply is
                        // parsed as ApiResponse.
                        Message response = Message.GSON.fromJson(jsonObject, Message.class);

                        if ("1".equals(response.getCode())) {

                            // getData is converted with toString before RC4 decryption with the
                            // chat private key.
                            String decryptValue =
                                    SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), response
                                            .getData().toString());
                            ModelGroupCounter counter = Message.GSON.fromJson(decryptValue, ModelGroupCounter.class);

                            if (counter != null) {
                                // A count is taken only when it is non-empty and numeric;
                                // otherwise the earlier static value stays.
                                if (counter.getTotalGroupPage() != null && !counter.getTotalGroupPage().isEmpty()
                                    && ChatUtils.isStringNumeric(counter.getTotalGroupPage())) {
                                    nGroupNumbers = Integer.parseInt(counter.getTotalGroupPage());
                                }
                                if (counter.getTotalGM() != null && !counter.getTotalGM().isEmpty()
                                    && ChatUtils.isStringNumeric(counter.getTotalGM())) {
                                    nGMNumbers = Integer.parseInt(counter.getTotalGM());
                                    // Caps the GM count at 1, so a reply of "5" shows as "(1)" on
                                    // the GM row.
                                    if (nGMNumbers > 1) {
                                        nGMNumbers = 1;
                                    }
                                }
                            }
                        }

                        // The friend list is requested even when the counter code is not "1"; the
                        // special rows then use whatever counts are stored.
                        getFriendList(nFriendPages);
                    } catch (Exception e) {
                        // A parse or decrypt failure closes the dialog, and the friend list is not
                        // requested in this case.
                        SdkUtils.hideWatingDialog();
                        Log.e(TAG, "userCounter Eror: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "userCounter Eror: " + e.getMessage());
        }
    }

    /**
     * Returns null until createGroup has run at least once.
     */
    public static ModelFriend[] getTempList() {
        return tempList;
    }

    /**
     * Posts to the UI thread and copies only non-empty values into the session, so a null or empty
     * argument keeps the current avatar, group id or name. A negative isGroup leaves
     * LayerMenuChatComposeChat.isGroup unchanged. The compose chat screen is then opened with the
     * recent-chat list marked hidden.
     */
    public static void goToChatScreen(String strPassedGroupName, String strPassedGroupId, String strPassedAvatar,
            int nPassedIsGroup) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (strPassedAvatar != null && !strPassedAvatar.isEmpty()) {
                    SessionManagement.getInstance().setCurAvatar(strPassedAvatar);
                }

                if (strPassedGroupId != null && !strPassedGroupId.isEmpty()) {
                    SessionManagement.getInstance().setCurGroupId(strPassedGroupId);
                }

                if (strPassedGroupName != null && !strPassedGroupName.isEmpty()) {
                    SessionManagement.getInstance().setCurGroupName(strPassedGroupName);
                }

                if (nPassedIsGroup >= 0) {
                    LayerMenuChatComposeChat.isGroup = nPassedIsGroup;
                }

                SessionManagement.getInstance().setRecentChatVisible(false);
                DialogManager.getInstance().showComposeChat();
            }
        });
    }

    /**
     * Starts a chat whose only member is the support user. With a null or empty support id,
     * nothing happens.
     */
    public static void goToGMSupport() {
        String passGroupId = null;
        List<String> idList = new ArrayList<String>();

        passGroupId = ModelMoboChat.getInstance().getModelSupportUser().getUserId();
        if (passGroupId != null && !passGroupId.isEmpty()) {
            idList.add(passGroupId);
            SmartfoxService.createGroupChat(idList);
        }
    }

    /**
     * Binds the views of this instance into the static fields, replacing whatever an earlier layer
     * had bound.
     */
    private void initControls() {
        llHeaderClose = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
        llHeaderBack = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
        llNoFriend = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_ll_nofriend);
        llNoFriendSearch =
            (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_ll_nofriend_search);

        rlDownloadMoboApp =
            (RelativeLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_rl_mobo_download);

        llSearchWithDynamicName =
            (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_ll_search_edittext);
        layoutHeaderChatSearch = parentView.findViewById(R.id.headerChatSearch);
        tvHeaderTitle = (TextView) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);

        btnSubmit = (Button) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_btn_create);
        etSearchInput = (EditText) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_et_search);
        lvFriendList =
            (LoadMoreListViewFriend) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_lv_friendlist);
        rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
        tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);
    }

    /**
     * Wires the listeners and sets the starting state: submit disabled, load-more on, the search
     * hint and the title. It needs initControls and initVariables to have run first.
     */
    private void initControlsActions() {
        llHeaderClose.setOnClickListener(this);
        llHeaderBack.setOnClickListener(this);
        rlDownloadMoboApp.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        lvFriendList.setPullListViewListener(this);

        lvFriendList.setPullLoadEnable(true);

        setInviteMessageEnable(false);
        etSearchInput.setHint(MoboSDK.getInstance().getActivity()
                .getString(R.string.menu_chat_compose_friend_search_hint));

        tvHeaderTitle.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_compose_message_title));

        // Read here, before any selection, so the stored text has no count suffix.
        strTextSubmitButton = btnSubmit.getText().toString();

        checkConnectionStatus();
    }

    /**
     * Applies the SDK font to the inflated tree and resizes the layer to 90% of the screen,
     * centred on it.
     */
    private void initParentView(View v) {
        SdkUtils.applyFontToTree(v);
        DisplayMetrics metrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);// xac
                                                                                                       // dinh
                                                                                                       // kich
                                                                                                       // thuoc
                                                                                                       // cua
                                                                                                       // man
                                                                                                       // hinh
        int width = (int) (metrics.widthPixels * 0.9);
        // Example: on a 1080x1920 screen, the width is 972 and the height is 1728.
        int height = (int) (metrics.heightPixels * 0.9);

        // Half of the unused space goes on each side; with the numbers above, marginLeft is
        // 540-486=54 and marginTop is 960-864=96.
        int marginLeft = metrics.widthPixels / 2 - width / 2;
        int marginTop = metrics.heightPixels / 2 - height / 2;

        DialogManager.getInstance().resizeLayer(marginLeft, marginTop, width, height);
    }

    // Init Search input Text Box
    private void initSearchTextBox() {
        // Filters friends as the user types. Only the text after the last comma is matched,
        // because selected names appear as tags ending in ", ".
        etSearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering is skipped while a pass is already running, and also when no friends
                // are loaded.
                if (isCanSearch == true) {
                    // lastIndexOf returns -1 when there is no comma, so the whole text is used.
                    // For "an, bi", the query is " bi" with its leading space kept.
                    String strInputSearch = s.toString().substring(s.toString().lastIndexOf(",") + 1);

                    List<ModelFriend> listTempFriends = new ArrayList<ModelFriend>();
                    int nTextLength = strInputSearch.length();

                    if (listFriend != null) {
                        // The guard is cleared for the length of the pass and restored at the end.
                        isCanSearch = false;

                        for (ModelFriend item : listFriend) {
                            // Skip the group list and GM entries
                            if (!"1".equals(item.getId()) && !"2".equals(item.getId())) {

                                // The ids "1" and "2" are excluded, so search results never
                                // contain the special rows. Friends with neither name are skipped
                                // as well.
                                if (item.getFullName() != null || item.getName() != null) {
                                    // Compare and then add it to the list
                                    String strItemName = item.getFullName() != null ? item.getFullName() : item.getName();
                                    // Matching is a case-insensitive substring test on the full
                                    // name when it is set, otherwise on the short name. An empty
                                    // query matches every named friend.
                                    if (nTextLength <= strItemName.length()
                                        && strItemName.toLowerCase()
                                                .contains(strInputSearch.toString().toLowerCase())) {
                                        listTempFriends.add(item);
                                    }
                                }
                            }
                        }

                        // List result search
                        listDynamicFriend = listTempFriends;

                        if (listDynamicFriend != null) {
                            // No match shows the no-result layout, which keeps the search header
                            // visible so the query can still be edited.
                            if (listDynamicFriend.size() == 0) {
                                showNoFriendSearchLayout();
                            } else {
                                showListFriendLayout();
                                // When text is present, load-more is turned off and only the
                                // matches are shown.
                                if (!"".equals(s.toString()) && !s.toString().isEmpty()) {
                                    lvFriendList.setPullLoadEnable(false);
                                    reloadFriendList(listDynamicFriend);
                                } else {
                                    // When the text is cleared with nothing selected, the full
                                    // listTotal comes back, special rows included. With a
                                    // selection, all named friends are shown, without the special
                                    // rows.
                                    if (Ids.size() == 0) {
                                        reloadFriendList(listTotal);
                                    } else {
                                        reloadFriendList(listDynamicFriend);
                                    }

                                    lvFriendList.setPullLoadEnable(true);
                                }
                            }
                        } else {
                            showNoFriendSearchLayout();
                        }

                        isCanSearch = true;
                    }
                }
            }
        });
    }

    /**
     * Creates the handler and fresh selection and list containers. listFriend is not created here;
     * it comes from the first parsed page.
     */
    private void initVariables() {
        mLoadingHandler = new Handler();
        Ids = new ArrayList<String>();
        listModelFriendSearch = new ArrayList<ModelFriendSearch>();
        listDynamicFriend = new ArrayList<ModelFriend>();
        listSpecial = new ArrayList<ModelFriend>();
        listTotal = new ArrayList<ModelFriend>();

        nFriendPages = 0;

        isCanSearch = true;

        strSupportGroupId =
            ChatUtils.genGroupId(ModelMoboUserInfo.getInstance().getUserId(), ModelMoboChat.getInstance()
                    .getModelSupportUser().getUserId());

    }

    /**
     * Returns true when the package manager knows the package, and false when it throws
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Replaces the data of the current adapter and keeps the first visible position. A null list
     * is ignored. adapterFriend must already exist, and only setFriendListActions creates it.
     */
    private static void reloadFriendList(List<ModelFriend> listTempFriends) {
        if (listTempFriends != null) {
            adapterFriend.updateAdapter(listTempFriends);

            // After update then scroll to last offset
            int lastVisibleItem = lvFriendList.getFirstVisiblePosition();
            lvFriendList.setSelection(lastVisibleItem);
        }
    }

    // Init Friend Listview actions
    private static void setFriendListActions() {
        // Rebuilt from all friends that have a name; the search watcher may later swap this field
        // for a filtered list.
        listDynamicFriend.clear();

        // Send full friend list with String name (full name) to search
        if (listFriend != null) {
            for (ModelFriend item : listFriend) {
                if (item.getFullName() != null || item.getName() != null) {
                    listDynamicFriend.add(item);
                }
            }

            // The Ids.contains check adds the preselected member only once, even though this
            // method runs again for every page.
            if (isFromSetting && strExistMemberID != null && !strExistMemberID.isEmpty()
                && Ids.contains(strExistMemberID) == false) {
                Ids.add(strExistMemberID);
                // The id is parsed as a Long for the database lookup, so it must be numeric.
                DBModelFriend friendDB = ModelManagement.getInstance().getFriend(new Long(strExistMemberID));

                if (friendDB != null) {
                    ModelFriend modelFriend = Message.GSON.fromJson(friendDB.getFriend(), ModelFriend.class);
                    if (modelFriend != null) {
                        ModelFriendSearch modelFriendSearch = new ModelFriendSearch();
                        modelFriendSearch.setId(strExistMemberID);
                        modelFriendSearch.setName(modelFriend.getFullName() != null
                            && !modelFriend.getFullName().isEmpty() ? modelFriend.getFullName() : modelFriend.getName());
                        listModelFriendSearch.add(modelFriendSearch);
                        addNameTag(modelFriendSearch.getName(), 0);
                        // The hint is cleared because a tag now sits in front of the input.
                        etSearchInput.setHint("");

                        // Ticks the member's row in the loaded list so the adapter can show it as
                        // selected.
                        for (ModelFriend item : listFriend) {
                            if (strExistMemberID.equals(item.getId())) {
                                item.setChecked(true);
                            }
                        }
                    }
                }
            }

            // listTotal is empty only when there are no friends and no special rows either.
            if (!listTotal.isEmpty()) {
                showListFriendLayout();

                // With nothing selected, the adapter shows listTotal, special rows included.
                // Otherwise it shows the named friends.
                if (Ids.size() == 0) {
                    adapterFriend =
                        new AdapterMenuChatFriendList(MoboSDK.getInstance().getActivity(), listTotal);
                } else {
                    adapterFriend =
                        new AdapterMenuChatFriendList(MoboSDK.getInstance().getActivity(), listDynamicFriend);
                }

                lvFriendList.setAdapter(adapterFriend);
            } else {
                showNoFriendLayout();
            }

            // Item click listen
            lvFriendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parentView, View selectedView, int index, long selectedId) {
                    // Uses the same choice as the adapter, and also counts typed text, so the
                    // clicked index refers to the list currently shown.
                    if (Ids.size() == 0 && etSearchInput.getText().length() == 0) {
                        setUpItemClick(index, listTotal);
                    } else {
                        setUpItemClick(index, listDynamicFriend);
                    }
                }

            });
        }
    }

    /**
     * Enables or disables the submit button according to the flag.
     */
    private static void setInviteMessageEnable(boolean bEnable) {
        if (bEnable) {
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setEnabled(false);
        }
    }

    /**
     * index is a position in the list being shown. Id "1" opens the group list, id "2" starts the
     * GM support chat, and any other row toggles that friend in the selection and updates the
     * tags, the button and the shown list.
     */
    private static void setUpItemClick(int index, List<ModelFriend> listTempFriends) {

        if (listTempFriends != null && listTempFriends.size() > 0) {
            // An index outside the list is logged and ignored.
            if (index >= 0 && index < listTempFriends.size()) {
                String userId = listTempFriends.get(index).getId();
                String strUserFullName = listTempFriends.get(index).getFullName();
                ModelFriend modelFriend = listTempFriends.get(index);

                // The friend list is marked hidden before switching to the group message list.
                if (modelFriend.getId().equals("1")) {// click on the "group
                                                      // list" navigates to the
                                                      // group list chat
                    SessionManagement.getInstance().setListFriendVisible(false);
                    DialogManager.getInstance().showGroupMessageList();
                } else if (modelFriend.getId().equals("2")) {// click to GM
                                                             // support
                    SessionManagement.getInstance().setListFriendVisible(false);
                    // The friend list is marked hidden before the GM support chat is started.
                    goToGMSupport();
                } else {// chon friend tren menu
                    // Holds the display name and id recorded for this selection; it is added to
                    // listModelFriendSearch only when the friend is newly selected.
                    ModelFriendSearch modelFriendSearch = new ModelFriendSearch();
                    modelFriendSearch.setName(strUserFullName);
                    modelFriendSearch.setId(userId);

                    if (Ids.size() == 0) {
                        modelFriend.setChecked(true);
                        Ids.add(userId);
                        listModelFriendSearch.add(modelFriendSearch);
                        // A friend with no full name is tagged with the id instead.
                        addNameTag(modelFriendSearch.getName() == null ? modelFriendSearch.getId() : modelFriendSearch
                                .getName(), 0);
                    } else {
                        boolean b = false;
                        for (String s : Ids) {
                            if (s.equals(userId)) {
                                b = true;
                            }
                        }

                        // Deselection uses the position taken before removing the id, so the
                        // matching entry and tag are dropped too. For example, Ids [a, b, c] with
                        // b deselected gives indexId 1, and entry 1 and tag 1 are removed.
                        if (b == true) {
                            modelFriend.setChecked(false);
                            int indexId = Ids.indexOf(userId);
                            // userId is a String, so this call uses List.remove(Object) and
                            // removes by value, not by index.
                            Ids.remove(userId);
                            listModelFriendSearch.remove(indexId);
                            llSearchWithDynamicName.removeViewAt(indexId);

                        } else {
                            Ids.add(userId);
                            listModelFriendSearch.add(modelFriendSearch);
                            // The new tag goes at the last selection slot, which is just before
                            // the input field.
                            addNameTag(modelFriendSearch.getName() == null ? modelFriendSearch.getId()
                                    : modelFriendSearch.getName(), listModelFriendSearch.size() - 1);
                            modelFriend.setChecked(true);
                        }
                    }

                    // Get first visible item position if visibility changed
                    int lastVisibleItem = lvFriendList.getFirstVisiblePosition();
                    // The pixel offset of the first visible row is captured as well, so the exact
                    // scroll position can be restored after the reload.
                    View v = lvFriendList.getChildAt(0);
                    int lastTop = (v == null) ? 0 : v.getTop();

                    if (Ids != null && Ids.size() > 0) {
                        setInviteMessageEnable(true);
                        // Example: with a label of "Create" and 3 selected friends, the button
                        // reads "Create(3)".
                        btnSubmit.setText(strTextSubmitButton + "(" + Ids.size() + ")");

                        // The single-chat user id in the session is set only when exactly one
                        // friend is selected, and is blanked for larger selections.
                        if (Ids.size() == 1) {
                            SessionManagement.getInstance().setCurChatSingleUserId(userId);
                        } else {
                            SessionManagement.getInstance().setCurChatSingleUserId("");
                        }

                        etSearchInput.setHint("");
                        // With a selection, the list switches to the named friends, without the
                        // special rows.
                        reloadFriendList(listDynamicFriend);
                    } else {
                        setInviteMessageEnable(false);
                        btnSubmit.setText(strTextSubmitButton);

                        // With the selection empty again, load-more is turned back on and the full
                        // list with special rows returns.
                        lvFriendList.setPullLoadEnable(true);

                        reloadFriendList(listTotal);
                    }

                    lvFriendList.setSelectionFromTop(lastVisibleItem, lastTop);
                    // Clearing the input fires the search watcher, which filters again with an
                    // empty query.
                    etSearchInput.setText("");
                }
            } else {
                // Error catch
                MoboLogger.getInstance().error(TAG, "index error: " + index);
            }
        }

    }

    /**
     * Shows the list and the search header, and hides both empty layouts.
     */
    private static void showListFriendLayout() {
        lvFriendList.setVisibility(View.VISIBLE);
        layoutHeaderChatSearch.setVisibility(View.VISIBLE);
        llNoFriend.setVisibility(View.GONE);
        llNoFriendSearch.setVisibility(View.GONE);
    }

    /**
     * Hides the list and the search header, and shows only the no-friend layout.
     */
    private static void showNoFriendLayout() {
        lvFriendList.setVisibility(View.GONE);
        layoutHeaderChatSearch.setVisibility(View.GONE);
        llNoFriend.setVisibility(View.VISIBLE);
        llNoFriendSearch.setVisibility(View.GONE);

    }

    /**
     * Shows the no-result layout and keeps the search header, so the query can still be edited.
     */
    private static void showNoFriendSearchLayout() {
        llNoFriendSearch.setVisibility(View.VISIBLE);

        lvFriendList.setVisibility(View.GONE);
        layoutHeaderChatSearch.setVisibility(View.VISIBLE);
        llNoFriend.setVisibility(View.GONE);

    }

    /**
     * Runs only for an active user and posts to the UI thread. State 0 shows the lost-connection
     * text and turns load-more off. State 1 shows the connected text and turns it on. State 2
     * shows the connecting text, and state 3 hides the banner.
     */
    public static void updateConnectionStatus(final int connectionstatus) {
        if (ModelMoboUserInfo.getInstance().isUserActive()) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switch (connectionstatus) {
                    case 0:// disconnected
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                .getString(R.string.menu_chat_notify_lost_connection));
                        lvFriendList.setPullLoadEnable(false);
                        break;
                    case 1:
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                .getString(R.string.menu_chat_notify_connected));
                        lvFriendList.setPullLoadEnable(true);
                        break;
                    case 2:
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                .getString(R.string.menu_chat_notify_connecting));
                        break;
                    case 3:
                        rlConnectionStatus.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                    }
                }
            });
        }
    }

    /**
     * Turns a group-creation failure code into a dialog on the UI thread. Codes -3 to 0 show an OK
     * dialog with a message for that code. Code 1 shows a network error whose two buttons only
     * dismiss it. Code 2 names the friends who were left out, and its OK button opens the new
     * chat.
     */
    public static void updateCreateGroupFail(final int code, final String data) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (code) {
                case -3:
                    DialogManager.getInstance().showOKDialog(
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_create_group_error_code_3),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_setting_delete_messsage_title),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.common_title_ok));
                    break;
                case -2:
                    DialogManager.getInstance().showOKDialog(
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_create_group_error_code_2),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_setting_delete_messsage_title),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.common_title_ok));
                    break;
                case -1:
                    DialogManager.getInstance().showOKDialog(
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_create_group_error_code_1),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_setting_delete_messsage_title),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.common_title_ok));
                    break;
                case 0:
                    DialogManager.getInstance().showOKDialog(
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_create_group_error_code_0),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_setting_delete_messsage_title),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.common_title_ok));
                    break;
                case 1:
                    DialogManager.getInstance().ShowActionDiaLog(
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_setting_delete_messsage_title),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_setting_add_user_content_error_network),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_setting_delete_messsage_cancel),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.error_dialog_button_try_again),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Both buttons only close the shared dialog; neither starts
                                    // another attempt.
                                    DialogManager.dialog.dismiss();
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    DialogManager.dialog.dismiss();
                                }
                            });
                    break;
                case 2:// data is the ";"-separated list of blocked user ids
                    // data holds user ids separated by ";". Each part is parsed as a Long, so only
                    // numeric ids are expected.
                    List<String> strArray = Arrays.asList(data.split(";"));
                    String strName = "";
                    for (String item : strArray) {
                        DBModelFriend friendDB = ModelManagement.getInstance().getFriend(new Long(item));

                        // Ids with no cached friend, or no parseable entry, are left out of the
                        // message.
                        if (friendDB != null) {
                            ModelFriend modelFriend = Message.GSON.fromJson(friendDB.getFriend(), ModelFriend.class);
                            if (modelFriend != null) {
                                // This message prefers the short name and falls back to the full
                                // name, the reverse of the other lookups here.
                                String strTempName =
                                    modelFriend.getName() != null && !modelFriend.getName().isEmpty() ? modelFriend
                                            .getName() : modelFriend.getFullName();
                                strName += strTempName + ", ";
                            }
                        }
                    }

                    // Removes the trailing ", ", so "An, Binh, " becomes "An, Binh".
                    if (strName.length() >= 2) {
                        strName = strName.substring(0, strName.length() - 2);
                    }

                    // "Warning, some of user is block add in group"
                    DialogManager.getInstance().ShowForceActionDiaLog(
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_setting_delete_messsage_title),
                            "Error code: 2: Create group chat successful but"
                                    + strName + " have not add to group because is blocked.",
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.common_title_ok), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Acknowledging the warning opens the compose chat with the
                                    // recent-chat list marked hidden.
                                    SessionManagement.getInstance().setRecentChatVisible(false);
                                    DialogManager.getInstance().showComposeChat();
                                }
                            });
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Updates the online flag of a loaded friend on the UI thread and refreshes the list. The try
     * block covers only posting the runnable, not the work inside it.
     */
    public static void updateOnlineStatus(final String userID, final int online) {
        try {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ModelFriend modelFriend = new ModelFriend();
                    // The probe carries only the id, so finding the friend relies on
                    // ModelFriend.equals.
                    modelFriend.setId(userID);

                    if (modelFriend != null && listFriend != null) {
                        if (listFriend.contains(modelFriend)) {
                            modelFriend = listFriend.get(listFriend.indexOf(modelFriend));
                            modelFriend.setOnline(online);
                        }
                        // With nothing selected, listTotal is redrawn. Otherwise listFriend is
                        // redrawn, which includes friends without a name.
                        if (Ids.size() == 0) {
                            reloadFriendList(listTotal);
                        } else {
                            reloadFriendList(listFriend);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "updateOnlineStatus Error: " + e.getMessage());
        }
    }

    // ================================================================================
    // Public functions
    // ================================================================================
    public void initData() {
        // Prepares the layer for reuse: it resets the banner, the search box, the selection, the
        // lists, the tags and the button, then reloads from page 0.
        updateConnectionStatus(ModelMoboChat.getInstance().getConnectionStatus());

        SessionManagement.getInstance().setListFriendVisible(true);

        if (etSearchInput.getText().toString().length() > 0) {
            etSearchInput.setText("");
        }
        etSearchInput.setHint(MoboSDK.getInstance().getActivity()
                .getString(R.string.menu_chat_compose_friend_search_hint));

        if (Ids != null) {
            Ids.clear();
        }

        // Clean old data
        if (listFriend != null) {
            // listFriend is emptied rather than set to null, and page 0 replaces it.
            listFriend.clear();
        }

        if (listDynamicFriend != null) {
            listDynamicFriend.clear();
        }

        if (listModelFriendSearch != null) {
            listModelFriendSearch.clear();
        }

        if (llSearchWithDynamicName != null) {
            // Removing all views drops every tag; the input is added back as the only child, so
            // later tags are inserted in front of it.
            llSearchWithDynamicName.removeAllViews();
            llSearchWithDynamicName.addView(etSearchInput);
        }

        if (btnSubmit != null) {
            // Reset submit button
            btnSubmit.setText(MoboSDK.getInstance().getActivity().getResources()
                    .getString(R.string.menu_chat_compose_message_button));
            // The label is reset from the string resource, and the button stays disabled until a
            // friend is tapped.
            btnSubmit.setEnabled(false);
        }

        lvFriendList.setSelection(0);

        // Get friend list
        nFriendPages = 0;
        // Repeats the start-up load: the counters first, then page 0.
        getGroupPageAndGMNumbers();
    }

    // ================================================================================
    // Base layer cycle
    // ================================================================================

    @Override
    public void onClick(View view) {
        // Every tap is ignored while SdkUtils.isRapidClick reports a rapid repeat.
        super.onClick(view);

        isMultiClick = SdkUtils.isRapidClick();
        if (!isMultiClick) {
            if (view == llHeaderClose) {
                ChatUtils.resetAllScreenVisibilityState();
                // Resets the chat screen visibility state before closing the layer.
                closeButtonPressed();
            } else if (view == llHeaderBack) {
                if (ChatUtils.isKeyboardDisplayed()) {
                    ChatUtils.hideKeyboard(etSearchInput);
                }
                SessionManagement.getInstance().setListFriendVisible(false);
                // Hides the keyboard, marks the friend list hidden and shows the game list,
                // passing 1.
                DialogManager.getInstance().showGameList(1);
            } else if (view == btnSubmit) {
                // Disabled before the checks to block repeat taps. If the network or Smartfox
                // check fails, it stays disabled until the selection changes or initData runs.
                btnSubmit.setEnabled(false);
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    if (ChatUtils.isKeyboardDisplayed()) {
                        ChatUtils.hideKeyboard(etSearchInput);
                    }
                    createGroup();
                }
            } else if (view == rlDownloadMoboApp) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    // The download runs only when the network check and the Smartfox connection
                    // check both pass.
                    ChatUtils.downloadMoboApp();
                }
            }
        }
    }

    // ========================================================================
    // Listener for top down friend listview
    // ========================================================================
    // Load more friend
    @Override
    public void onLoadMore() {
        // After a 2000 ms delay, fetches the next page if the network and Smartfox are connected.
        // The loading indicator is always stopped. When offline the page number does not advance,
        // so the next attempt requests the same page.
        mLoadingHandler.postDelayed(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    nFriendPages++;
                    Log.d(TAG, "Number of friend pages: " + nFriendPages);
                    getFriendList(nFriendPages);
                }

                lvFriendList.stopLoadMore();
            }
        }, 2000);
    }

}
