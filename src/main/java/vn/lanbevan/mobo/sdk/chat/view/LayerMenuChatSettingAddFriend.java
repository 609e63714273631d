/*
 * Shows a popup layer where the user picks friends from a paged, searchable friend list and adds
 * them to the current chat group. The constructor inflates the layout and sizes it to 90% of the
 * screen. It then binds the views, loads page 0 through getFriendList and attaches the search
 * watcher. Almost all state is static: the views, the friend lists, the selection and the page
 * counter. The static entry points getFriendList, updateConnectionStatus and updateAddFriendFail
 * therefore assume one live instance whose initControls has already run. Tapping rows toggles ids
 * in Ids and name tags in the tag row. The add button then sends Ids to SmartfoxService on a
 * background thread, and the search box filters listFriend into listDynamicFriend, which is what
 * the list displays.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriendSearch;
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
 * Acts as the click listener for the header and both buttons, and as the list's load-more
 * listener, so pulling the list calls onLoadMore.
 */
public class LayerMenuChatSettingAddFriend extends BaseLayer implements View.OnClickListener
        , LoadMoreListViewFriend.LoadMoreListViewListener {

    /**
     * Recomputed from SdkUtils.isRapidClick on every click; when it is true, the whole click is
     * ignored.
     */
    @SuppressWarnings("static-access")
    private boolean isMultiClick = false;
    private static String TAG = "LayerMenuChatSettingAddFriend";
    private Button btnAddFriend;
    private Activity mActivity;
    private TextView tvHeaderTitle;
    /**
     * Ids of the currently selected friends, in tap order. Entry i matches listModelFriendSearch
     * entry i and child view i of llSearchWithDynamicName, so all three must be changed together.
     */
    public static List<String> Ids;
    private static LinearLayout llHeaderClose;
    private static LinearLayout llHeaderBack;
    /**
     * Holds the name and id of each selected friend, in the same order as Ids.
     */
    private static List<ModelFriendSearch> listModelFriendSearch;
    private EditText etSearchInput;
    private static LoadMoreListViewFriend lvFriendList;
    private static AdapterMenuChatFriendList adapterFriend;
    /**
     * The list the adapter is currently built on: either the named entries of listFriend, or the
     * latest search result.
     */
    private static List<ModelFriend> listDynamicFriend;
    /**
     * Every friend loaded so far across pages. Entries whose ids are in listExistMemberIds are
     * removed after each load.
     */
    private static List<ModelFriend> listFriend;
    /**
     * Ids that are already in the group. This class never assigns it; it only reads it when
     * filtering loaded pages and when building listTotalIds.
     */
    public static List<String> listExistMemberIds;
    /**
     * Rebuilt on each add click as the existing member ids followed by the selected ids.
     */
    public static List<String> listTotalIds;
    /**
     * Set to false while a filter pass runs and back to true afterwards, so a text change made
     * during filtering does not start a second pass.
     */
    private boolean isCanSearch;
    /**
     * Created in initVariables on the thread that builds the layer. It delays load-more requests
     * and hides the connection banner.
     */
    private static Handler mLoadingHandler;
    private Button btnAddMoreFriend;
    /**
     * Zero-based index of the page requested last. It is reset to 0 on construction and in
     * initData, and incremented by onLoadMore and by the auto-skip in getFriendList.
     */
    private static int nFriendPages;
    private static LinearLayout layoutHeaderChatSearch;
    private static LinearLayout llNoFriend;
    private static LinearLayout llSearchWithDynamicName;
    private static RelativeLayout rlConnectionStatus;
    private static TextView tvConnectionStatus;
    private static Logger mLogger = new Logger(SdkUtils.getSdkVersion());
    /**
     * Page size sent to the API. A first page shorter than this turns off pull-to-load.
     */
    private static int NUMBER_OF_FRIEND_IN_A_PAGE = 10;
    /**
     * Filled by addUserToGroup, with each friend stored at the same index its id has in Ids.
     */
    private static ModelFriend[] selectedFriendList;
    /**
     * The button label, captured once without a count, so that a count can be appended on each
     * selection change, for example label + "(3)".
     */
    private String strAddText;

    public LayerMenuChatSettingAddFriend(Context context) {
        super(context);
        // Points the static logger at the log domain on every construction.
        mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());
        // Marks the add-friend screen as visible in the session. Close, back, goToChatScreen and
        // initData all update this flag.
        SessionManagement.getInstance().setAddFriendVisible(true);
        parentView = LayoutInflater.from(context).inflate(
                R.layout.sdk_mobo_menu_chat_setting_add_friend, null);
        addView(parentView);

        // The order matters. initVariables sets mActivity and the lists that initControlsActions
        // and getFriendList use. initControls must bind the views before listeners, labels or list
        // data touch them.
        initParentView(parentView);
        initVariables();
        initControls();
        initControlsActions();
        // Requests page 0 right away; nFriendPages is 0 here because initVariables has reset it.
        getFriendList(nFriendPages);
        initSearchTextBox();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Rapid repeat taps on any control are dropped as a group.
        isMultiClick = SdkUtils.isRapidClick();
        if (!isMultiClick) {
            if (v == llHeaderClose) {
                closeButtonPressed();
                SessionManagement.getInstance().setAddFriendVisible(false);
            } else if (v == llHeaderBack) {
                // The keyboard is hidden before switching to group settings, so it does not stay
                // open over the next layer.
                if (ChatUtils.isKeyboardDisplayed()) {
                    ChatUtils.hideKeyboard(etSearchInput);
                }

                SessionManagement.getInstance().setAddFriendVisible(false);
                DialogManager.getInstance().showGroupSetting();
            } else if (v == btnAddFriend) {
                // The add runs only when the device has a connection and the Smartfox service
                // reports it is connected; otherwise the tap does nothing.
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    // A new list is built each time, so repeated taps do not pile up duplicate
                    // ids.
                    listTotalIds = new ArrayList<>();
                    listTotalIds.addAll(listExistMemberIds);
                    listTotalIds.addAll(Ids);
                    addUserToGroup();
                }
            } else if (v == btnAddMoreFriend) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    // With the same connectivity checks, this button calls
                    // ChatUtils.downloadMoboApp instead of changing the group.
                    ChatUtils.downloadMoboApp();
                }
            } else if (v == etSearchInput) {
            }

        }
    }

  /**
   * add user to group
   */
    private void addUserToGroup() {
        // Does its work on a background thread. For each selected id it builds a display record
        // from the loaded list or the local DB, then sends the selected ids to the current group.
        // Any exception, including a non-numeric id failing in new Long, skips the send and yields
        // false.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isSuccess = true;
                try {
                    // When no friends are loaded, no records are built, but the group request
                    // below is still sent.
                    if (listFriend != null && !listFriend.isEmpty()) {
                        // The array is sized to the selection, so every index in Ids gets exactly
                        // one slot.
                        selectedFriendList = new ModelFriend[Ids.size()];
                        for (String id : Ids) {
                            ModelFriend friendItem = new ModelFriend();
                            // The DB record is read before the list lookup because both branches
                            // below may need it.
                            DBModelFriend dbFriendItem = ModelManagement.getInstance().getFriend(new Long(id));
                            friendItem.setId(id);
                            // get indexId
                            int indexId = listFriend.indexOf(friendItem);
                            // The friend is not in the loaded list: the DB copy is used when
                            // present. Otherwise the record keeps only its id, so its name and
                            // avatar stay empty.
                            if (indexId == -1) {
                                // To check whether friend exist in DB or not
                                if (dbFriendItem != null) {
                                    friendItem = Message.GSON.fromJson(dbFriendItem.getFriend(), ModelFriend.class);
                                }
                            } else {
                                // The friend is loaded, but the DB copy is missing, empty, or
                                // belongs to another session. In that case the list copy wins, is
                                // marked as a friend and is written back to the DB under the
                                // current session id.
                                if (dbFriendItem == null || dbFriendItem.getFriend() == null
                                        || !SessionManagement.getInstance().getSessionId()
                                        .equals(dbFriendItem.getSessionId())) {
                                    // To get friend from listFriend if friend
                                    // don't exist in db,
                                    friendItem.setId(id);
                                    friendItem = listFriend.get(listFriend.indexOf(friendItem));
                                    friendItem.setIsFriend("1");
                                    // Then save friend json to db
                                    ModelManagement
                                            .getInstance()
                                            .addOrUpdateFriend(
                                                    new DBModelFriend(new Long(friendItem.getId()), Message.GSON
                                                            .toJson(friendItem), SessionManagement.getInstance()
                                                            .getSessionId()));
                                } else {
                                    // To get friend from db json exist in db
                                    friendItem = Message.GSON.fromJson(dbFriendItem.getFriend(), ModelFriend.class);
                                }
                            }
                            // Add full name if exist, otherwise add display name
                            String name = "";
                            // The full name is used when it is non-empty; otherwise the plain name
                            // is used, which may itself be null.
                            if (friendItem.getFullName() != null && !friendItem.getFullName().isEmpty()) {
                                name = friendItem.getFullName();
                            } else {
                                name = friendItem.getName();
                            }
                            ModelFriend existFriend = new ModelFriend(friendItem.getId(), name,
                                    friendItem.getAvatar(), friendItem.getIsFriend(), friendItem.getIsRequest());
                            // Ids holds no duplicates, because setUpItemClick toggles membership,
                            // so indexOf gives each id its own slot.
                            selectedFriendList[Ids.indexOf(id)] = existFriend;
                        }
                    }

                    // Add the selected users to the current group
                    SmartfoxService.addUserToGroup(SessionManagement.getInstance().getCurGroupId(), Ids);
                } catch (Exception ex) {
                    // A failure is logged under TAG and reported through the return value.
                    isSuccess = false;
                    Log.e(TAG, "Smartfox service error: " + ex.getMessage());
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
                if (isSuccess) {
                }
            }

        }.execute();
    }

  /**
   * check current connection status and update UI
   */
    private void checkConnectionStatus() {
        // Mirrors the stored connection status onto the banner. Status 1 is shown, then replaced
        // by status 3 after 2000 ms, which hides the banner.
        ModelMoboChat mModel = ModelMoboChat.getInstance();
        try {
            switch (mModel.getConnectionStatus()) {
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
   * parse response and get friend list
   */
    public static void getFriendList(final int page) {
        // Static, so it works only after a layer has bound lvFriendList and the other static
        // views. It shows the waiting dialog, calls ChatAPI for one page, and merges the result
        // into listFriend.
        Log.w(TAG, "Page: " + String.valueOf(page));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The waiting dialog is hidden again in onPostExecute, and also in onFail.
                SdkUtils.showWaitingDialog();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // page is zero-based, and the page size is always NUMBER_OF_FRIEND_IN_A_PAGE.
                    ChatAPI.getInstance().getFriendList(page, NUMBER_OF_FRIEND_IN_A_PAGE, new ResultListener<String>() {
                        @Override
                        public void onFail(String errorCode) {
                            SdkUtils.hideWatingDialog();
                            Log.e(TAG, "getFriendList Error: " + errorCode);
                        }

                        @Override
                        public void onSuccess(String response) {
                            try {
                                ApiResponse apiResponse = Message.GSON.fromJson(response, ApiResponse.class);
                                // Code "1" means the data field is RC4-encrypted. It is decrypted
                                // with the private key held by ModelMoboChat.
                                if ("1".equals(apiResponse.getCode())) {
                                    String encryptData = apiResponse.getData();
                                    ModelMoboChat mModel = ModelMoboChat.getInstance();
                                    String dataStr = SecurityUtils.decryptRC4(mModel.getPrivateKey(), encryptData);
                                    Log.e(TAG, "~~~> page: " + page + "\n" + dataStr);
                                    if (dataStr != null && !dataStr.isEmpty()) {
                                        Type listType = new TypeToken<List<ModelFriend>>() {
                                        }.getType();
                                        // The scroll position is read before the list is replaced,
                                        // so it can be restored after the new adapter is set.
                                        int index = lvFriendList.getFirstVisiblePosition();
                                        // Page 0 replaces the whole list. For example, a first
                                        // page of 7 friends is shorter than 10, so pull-to-load is
                                        // turned off.
                                        if (page == 0) {
                                            listFriend = Message.GSON.fromJson(dataStr, listType);

                                            if (listFriend.size() < NUMBER_OF_FRIEND_IN_A_PAGE) {
                                                lvFriendList.setPullLoadEnable(false);
                                            } else {
                                                lvFriendList.setPullLoadEnable(true);
                                            }
                                            lvFriendList.setSelection(0);
                                        } else if (page > 0) {
                                            List<ModelFriend> listTempMore = Message.GSON.fromJson(dataStr, listType);
                                            listFriend.addAll(listTempMore);
                                            // Check last page
                                            if (apiResponse.isLastPage()) {
                                                lvFriendList.setPullLoadEnable(false);
                                            }
                                        }

                                        if (listFriend != null && listFriend.size() != 0) {
                                            hideNoFriendLayout();
                                            // Friends who are already group members are resolved
                                            // by id through ChatUtils.getFriendFromId and removed.
                                            // removeAll relies on ModelFriend.equals, just as
                                            // indexOf does.
                                            if (listExistMemberIds != null && listExistMemberIds.size() > 0) {
                                                List<ModelFriend> listTempFriend = new ArrayList<>();
                                                for (String id : listExistMemberIds) {
                                                    ModelFriend frItem = ChatUtils.getFriendFromId(id);
                                                    if (frItem != null) {
                                                        listTempFriend.add(frItem);
                                                    }
                                                }

                                                listFriend.removeAll(listTempFriend);

                                                // If removal empties the list, it either shows the
                                                // no-friend layout on the last page or fetches the
                                                // next page. For example, if all 10 friends on page
                                                // 0 are members, page 1 is requested automatically.
                                                if (listFriend == null || listFriend.size() == 0) {
                                                    if (apiResponse.isLastPage()) {
                                                        showNoFriendLayout();
                                                    } else {
                                                        nFriendPages++;
                                                        getFriendList(nFriendPages);
                                                    }
                                                }
                                            }
                                            // Only entries with a full name or a name are shown.
                                            // Nameless entries stay in listFriend, but they never
                                            // appear or match a search.
                                            if (listDynamicFriend == null) {
                                                listDynamicFriend = new ArrayList<>();
                                            }
                                            listDynamicFriend.clear();
                                            for (ModelFriend mItem : listFriend) {
                                                if (mItem.getFullName() != null || mItem.getName() != null) {
                                                    listDynamicFriend.add(mItem);
                                                }
                                            }

                                            // A new adapter is built on every load, and the view
                                            // scrolls to one row past the saved first visible
                                            // position.
                                            adapterFriend = new AdapterMenuChatFriendList(
                                                    MoboSDK.getInstance().getActivity(), listDynamicFriend);
                                            lvFriendList.setAdapter(adapterFriend);
                                            lvFriendList.setSelection(index + 1);
                                        } else {
                                            showNoFriendLayout();
                                        }
                                    }
                                } else if ("2".equals(apiResponse.getCode())) {
                                    // Codes "2" and any unlisted code only switch to the no-friend
                                    // layout while listFriend is null, so a list already shown
                                    // stays on screen.
                                    if (listFriend == null) {
                                        showNoFriendLayout();
                                    }
                                } else if ("-12".equals(apiResponse.getCode())) {
                                    // Code -12 is logged through mLogger, and an OK dialog with
                                    // the not-found API message is shown.
                                    mLogger.e(TAG, "Cannot find api F_FRIEND_LIST [Code = -12]");
                                    String dialogTitle = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_title);
                                    String button = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_button);
                                    String serverMessage = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_server_not_found_api);

                                    DialogManager.getInstance().createOkDialog(serverMessage, dialogTitle, button).show();
                                } else if ("-1000".equals(apiResponse.getCode())) {
                                    mLogger.e(TAG, "Server maintain [Code = -1000]");
                                    // Code -1000 only records the maintenance flag and the server
                                    // message on ModelMoboChat; this class changes no view for it.
                                    ModelMoboChat.getInstance().setIsChatMaintain(true);
                                    ModelMoboChat.getInstance().setChatMaintainMessage(apiResponse.getMessage());
                                } else {
                                    if (listFriend == null) {
                                        showNoFriendLayout();
                                    }
                                }
                            } catch (Exception ex) {
                                // Parse or decrypt errors are logged, and the list and layouts are
                                // left as they were.
                                Log.e(TAG, "getFriendList Error: " + ex.getMessage());
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "getFriendList Error: " + ex.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                SdkUtils.hideWatingDialog();
            }
        }.execute();

    }

  /**
   * go to chat screen
   */
    public static void goToChatScreen() {
        // Runs on the UI thread, so it may be called from any thread. It clears the visible flag
        // before switching to the compose-chat layer.
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionManagement.getInstance().setAddFriendVisible(false);
                DialogManager.getInstance().showComposeChat();
            }
        });

    }

  /**
   * hide no friend layout.
   */
    private static void hideNoFriendLayout() {
        // The reverse of showNoFriendLayout: the list and the search header are shown, and the
        // empty-state layout is hidden.
        lvFriendList.setVisibility(View.VISIBLE);
        layoutHeaderChatSearch.setVisibility(View.VISIBLE);
        llNoFriend.setVisibility(View.GONE);
    }

  /**
   * function init controls with IDs
   */
    private void initControls() {
        llHeaderClose = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
        llHeaderBack = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
        llNoFriend = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_add_ll_nofriend);
        llSearchWithDynamicName = (LinearLayout) parentView
                .findViewById(R.id.sdk_mobo_menu_chat_compose_message_ll_search_edittext);
        layoutHeaderChatSearch = (LinearLayout) parentView
                .findViewById(R.id.sdk_mobo_menu_chat_add_friend_search_layout);
        tvHeaderTitle = (TextView) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);
        etSearchInput = (EditText) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_et_search);
        btnAddFriend = (Button) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_btn_create);
        btnAddMoreFriend = (Button) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_add_btn_add_friend);
        lvFriendList = (LoadMoreListViewFriend) parentView.findViewById(R.id.sdk_mobo_menu_chat_setting_add_lv_friendlist);
        // The banner views are looked up from the layer itself rather than from parentView. The
        // layer contains parentView, so the search still reaches them.
        rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
        tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);
    }

  /**
   * function to process control's actions
   */
    private void initControlsActions() {
        llHeaderClose.setOnClickListener(this);
        llHeaderBack.setOnClickListener(this);
        btnAddFriend.setOnClickListener(this);
        btnAddMoreFriend.setOnClickListener(this);
        // Registers this layer so that pulling the list calls onLoadMore, and starts with loading
        // allowed.
        lvFriendList.setPullListViewListener(this);
        lvFriendList.setPullLoadEnable(true);

        // mActivity must already be set by initVariables, or this call fails.
        tvHeaderTitle.setText(mActivity.getResources().getString(R.string.menu_chat_setting_add_friend_title));
        etSearchInput.setTextColor(mActivity.getResources().getColor(R.color.chat_search_input_blue));
        btnAddFriend
                .setText(MoboSDK.getInstance().getActivity().getResources()
                        .getString(R.string.menu_chat_setting_add_friend_button));
        // The label is captured after its text is set, so strAddText holds the plain button text
        // with no count.
        strAddText = btnAddFriend.getText().toString();
        // The button stays disabled until at least one friend is selected.
        setBtnAddEnable(false);
        lvFriendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes listDynamicFriend so that the tapped position indexes the list actually
                // on screen, including a filtered one.
                setUpItemClick(position, listDynamicFriend);
            }
        });
        // Syncs the banner once at startup; later changes arrive through updateConnectionStatus.
        checkConnectionStatus();
    }

  /**
   * init parent view for size, position ,...
   * @param parentView
   */
    private void initParentView(View parentView) {
        SdkUtils.applyFontToTree(parentView);
        // setup chat popup
        DisplayMetrics displayMetrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Centers a popup that covers 90% of each screen dimension. On a 1080x1920 screen this
        // gives a width of 972 and a height of 1728, with x = 540 - 486 = 54 and y = 960 - 864 =
        // 96.
        int width = (int) (displayMetrics.widthPixels * 0.9);
        int height = (int) (displayMetrics.heightPixels * 0.9);
        int xPos = displayMetrics.widthPixels / 2 - width / 2;
        int yPos = displayMetrics.heightPixels / 2 - height / 2;
        DialogManager.getInstance().resizeLayer(xPos, yPos, width, height);
    }

  /**
   * init search text box
   */
    private void initSearchTextBox() {
        etSearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (isCanSearch) {
                    // Only the text after the last comma is searched. For example, "an, bi" gives
                    // " bi", including the leading space. With no comma, lastIndexOf returns -1
                    // and the whole text is used.
                    String searchString = s.toString().substring(s.toString().lastIndexOf(",") + 1);
                    int strLenght = searchString.length();
                    List<ModelFriend> idFilterList = new ArrayList<>();
                    // Filtering happens only when friends are loaded, and only across pages
                    // already fetched.
                    if (listFriend != null) {
                        isCanSearch = false;
                        for (ModelFriend mItem : listFriend) {
                            // Nameless entries are skipped, matching how getFriendList builds the
                            // shown list.
                            if (mItem.getFullName() == null && mItem.getName() == null) {
                                continue;
                            }
                            // Fall back to the display name when there is no full name
                            String displayName = mItem.getFullName() != null ? mItem.getFullName() : mItem.getName();
                            // A query longer than the name cannot be contained in it, so the
                            // contains check is skipped.
                            if (strLenght > displayName.length()) {
                                continue;
                            }
                            // Matching is a case-insensitive substring test. An empty query
                            // matches every named friend.
                            if (displayName.toLowerCase().contains(searchString.toString().toLowerCase())) {
                                idFilterList.add(mItem);
                            }
                        }
                        // The shown list is replaced by a new object, so the item click handler
                        // reads the filtered positions.
                        listDynamicFriend = idFilterList;
                        reloadFriendList(listDynamicFriend);
                        isCanSearch = true;
                    }
                }

            }
        });

    }

  /**
   * init local variables
   */
    private void initVariables() {
        mActivity = MoboSDK.getInstance().getActivity();
        // Fresh static collections are created for each new layer, so nothing selected in an
        // earlier instance carries over.
        Ids = new ArrayList<>();
        listModelFriendSearch = new ArrayList<>();
        listFriend = new ArrayList<>();
        listDynamicFriend = new ArrayList<>();
        mLoadingHandler = new Handler();
        nFriendPages = 0;
        isCanSearch = true;
    }

  /**
   * reload friend list when search run.
   * @param mListDynamicFriend
   */
    private static void reloadFriendList(final List<ModelFriend> mListDynamicFriend) {
        // Rebuilds the adapter on the given list and keeps the first visible position.
        adapterFriend = new AdapterMenuChatFriendList(MoboSDK.getInstance().getActivity(), mListDynamicFriend);
        lvFriendList.setAdapter(adapterFriend);
        int index = lvFriendList.getFirstVisiblePosition();
        lvFriendList.setSelection(index);
        // Pull-to-load is allowed only when the filter hides nothing. For example, if 20 friends
        // are loaded and 5 match, loading is turned off until the query matches all of them again.
        if (mListDynamicFriend.size() == listFriend.size()) {
            lvFriendList.setPullLoadEnable(true);
        } else {
            lvFriendList.setPullLoadEnable(false);
        }
    }

    /**
     * Both branches only set the enabled state; the label is updated separately by setUpItemClick.
     */
    private void setBtnAddEnable(boolean isEnabled) {
        if (isEnabled) {
            btnAddFriend.setEnabled(true);

        } else {
            btnAddFriend.setEnabled(false);

        }
    }

  /**
   * set up click item
   * @param position
   */
    private void setUpItemClick(int position, List<ModelFriend> model) {
        // Empty lists and out-of-range positions do nothing; an out-of-range position is logged.
        if (model != null && model.size() > 0) {
            if (position >= 0 && position < model.size()) {
                String idFriend = model.get(position).getId();
                // The tag uses only the full name; when that is null, the id is shown instead,
                // never the plain name.
                String name = model.get(position).getFullName();
                ModelFriend mItem = model.get(position);
                ModelFriendSearch mModel = new ModelFriendSearch();
                mModel.setName(name);
                mModel.setId(idFriend);

                // The first selection puts its tag at index 0, ahead of the other children in the
                // tag row.
                if (Ids.size() == 0) {
                    Ids.add(idFriend);
                    listModelFriendSearch.add(mModel);
                    addNameTag(mModel.getName() == null ? mModel.getId() : mModel.getName(), 0);
                    mItem.setChecked(true);
                    adapterFriend.notifyDataSetChanged();
                } else {
                    boolean isInSide = false;
                    // Checks whether the id is already selected, which decides between deselecting
                    // and selecting.
                    for (String mItem1 : Ids) {
                        if (mItem1.equals(idFriend)) {
                            isInSide = true;
                        }
                    }

                    if (isInSide) {
                        // The index is read before removal so that the matching search model and
                        // tag view are removed at the same position; this keeps the three lists
                        // aligned.
                        int indexTemp = Ids.indexOf(idFriend);
                        Ids.remove(idFriend);
                        mItem.setChecked(false);
                        listModelFriendSearch.remove(indexTemp);
                        llSearchWithDynamicName.removeViewAt(indexTemp);
                        adapterFriend.notifyDataSetChanged();
                    } else {
                        // A new selection is appended, and its tag goes at index size - 1, right
                        // after the existing tags.
                        Ids.add(idFriend);
                        mItem.setChecked(true);
                        listModelFriendSearch.add(mModel);
                        addNameTag(mModel.getName() == null ? mModel.getId() : mModel.getName(),
                                listModelFriendSearch.size() - 1);
                        adapterFriend.notifyDataSetChanged();
                    }
                }

                // With 2 friends selected, the button is enabled and reads label + "(2)", and the
                // search hint is cleared. With none selected, it is disabled and shows the plain
                // label.
                if (Ids != null && Ids.size() > 0) {
                    setBtnAddEnable(true);
                    btnAddFriend.setText(strAddText + "(" + Ids.size() + ")");
                    etSearchInput.setHint("");
                } else {
                    setBtnAddEnable(false);
                    btnAddFriend.setText(strAddText);
                }
                // Set is friend if item is checked
                if (mItem.isChecked()) {
                    mItem.setIsFriend("1");
                }
            } else {
                MoboLogger.getInstance().error(TAG, "index error: " + position);
            }
        }

    }

  /**
   * add name tag
   * @param name
   */
    private static void addNameTag(String name, int index) {
        // Builds a one-line tag in the search input's blue and inserts it at the given child index
        // of the tag row.
        TextView textView = new TextView(MoboSDK.getInstance().getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setSingleLine(true);
        textView.setTextSize(16);
        textView.setTextColor(MoboSDK.getInstance().getActivity().getResources()
                .getColor(R.color.chat_search_input_blue));

        // The trailing ", " makes the tags read as a comma-separated list.
        textView.setText(name + ", ");
        llSearchWithDynamicName.addView(textView, index);
    }

  /**
   * show no friend layout
   */
    private static void showNoFriendLayout() {
        lvFriendList.setVisibility(View.GONE);
        layoutHeaderChatSearch.setVisibility(View.GONE);
        llNoFriend.setVisibility(View.VISIBLE);
    }

    public static void updateAddFriendFail(final int errorCode, final String errorName) {
        // Runs on the UI thread, so callers on any thread can report a failed add.
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Codes -4 to 0 each show their own error string, with the same title and an OK
                // button. Code 2 names the friend in the message. Any other code shows nothing.
                switch (errorCode) {
                    case -4:
                        DialogManager
                                .getInstance()
                                .showOKDialog(
                                        MoboSDK.getInstance()
                                                .getActivity()
                                                .getResources()
                                                .getString(R.string.menu_chat_add_user_to_group_error_code_4),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.menu_chat_setting_delete_messsage_title),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.common_title_ok));
                        break;
                    case -3:
                        DialogManager
                                .getInstance()
                                .showOKDialog(
                                        MoboSDK.getInstance()
                                                .getActivity()
                                                .getResources()
                                                .getString(R.string.menu_chat_add_user_to_group_error_code_3),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.menu_chat_setting_delete_messsage_title),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.common_title_ok));
                        break;
                    case -2:
                        DialogManager
                                .getInstance()
                                .showOKDialog(
                                        MoboSDK.getInstance()
                                                .getActivity()
                                                .getResources()
                                                .getString(R.string.menu_chat_add_user_to_group_error_code_2),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.menu_chat_setting_delete_messsage_title),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.common_title_ok));
                        break;
                    case -1:
                        DialogManager
                                .getInstance()
                                .showOKDialog(
                                        MoboSDK.getInstance()
                                                .getActivity()
                                                .getResources()
                                                .getString(R.string.menu_chat_add_user_to_group_error_code_1),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.menu_chat_setting_delete_messsage_title),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.common_title_ok));
                        break;
                    case 0:
                        DialogManager
                                .getInstance()
                                .showOKDialog(
                                        MoboSDK.getInstance()
                                                .getActivity()
                                                .getResources()
                                                .getString(R.string.menu_chat_add_user_to_group_error_code_0),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.menu_chat_setting_delete_messsage_title),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.common_title_ok));
                        break;
                    case 2: {
                        String menuChatMsgErrorCode2Start = MoboSDK.getInstance().getActivity().getResources()
                                .getString(R.string.menu_chat_setting_add_user_content_error_start);
                        // The friend name is padded with spaces so it sits between the start and
                        // end strings.
                        String menuChatMsgErrorCode2Bold = " " + errorName + " ";
                        String menuChatMsgErrorCode2End = MoboSDK.getInstance().getActivity().getResources()
                                .getString(R.string.menu_chat_setting_add_user_content_error_end);

                        DialogManager
                                .getInstance()
                                .showOKDialog(
                                        menuChatMsgErrorCode2Start + menuChatMsgErrorCode2Bold
                                                + menuChatMsgErrorCode2End,
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.menu_chat_setting_delete_messsage_title),
                                        MoboSDK.getInstance().getActivity().getResources()
                                                .getString(R.string.UpdateVersion_dialog_button_ok));
                        break;
                    }
                }
            }
        });
    }

  /**
   * update connection status by status code
   * @param status
   */
    public static void updateConnectionStatus(final int status) {
        // Nothing happens unless the user is active. The views are static, so initControls must
        // have run before any call.
        if (ModelMoboUserInfo.getInstance().isUserActive()) {

            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        // Status 0 shows the lost-connection text and stops load-more; status 1
                        // shows connected and turns it back on.
                        case 0:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                    .getString(R.string.menu_chat_notify_lost_connection));
                            lvFriendList.setPullLoadEnable(false);
                            break;
                        case 2:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                            .getString(R.string.menu_chat_notify_connecting)
                            );
                            break;
                        case 1:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources()
                                            .getString(R.string.menu_chat_notify_connected)
                            );
                            lvFriendList.setPullLoadEnable(true);
                            break;
                        case 3:
                            // Status 3 hides the banner entirely; other codes leave it unchanged.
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
   * init data
   */
    public void initData() {
        // Resets an existing layer for reuse: it syncs the banner, clears the selection, lists and
        // tags, restores the button label, and reloads page 0.
        updateConnectionStatus(ModelMoboChat.getInstance().getConnectionStatus());
        SessionManagement.getInstance().setAddFriendVisible(true);
        if (Ids != null) {
            // Existing lists are cleared in place rather than replaced, so any adapter still
            // holding them sees them empty.
            Ids.clear();
        }
        if (listFriend != null) {
            listFriend.clear();
        }
        if (listDynamicFriend != null) {
            listDynamicFriend.clear();
        }
        if (listModelFriendSearch != null) {
            listModelFriendSearch.clear();
        }
        if (llSearchWithDynamicName != null) {
            // removeAllViews also removes the search box, so it is added back as the only child of
            // the tag row.
            llSearchWithDynamicName.removeAllViews();
            llSearchWithDynamicName.addView(etSearchInput);
        }
        if (btnAddFriend != null) {
            btnAddFriend.setText(MoboSDK.getInstance().getActivity().getResources()
                    .getString(R.string.menu_chat_setting_add_friend_button));
        }
        nFriendPages = 0;
        // The page counter is reset first, so the reload starts from a full replacement of page 0.
        getFriendList(nFriendPages);
    }

    @Override
    public void onLoadMore() {
        // Waits 2000 ms before loading. The page is advanced only when the device has a connection
        // and Smartfox is connected, so an offline pull does not skip a page.
        mLoadingHandler.postDelayed(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    nFriendPages++;
                    Log.d(TAG, "Number of friend pages: " + nFriendPages);
                    getFriendList(nFriendPages);
                }

                // stopLoadMore always runs, so the list leaves its loading state even when no
                // request was made.
                lvFriendList.stopLoadMore();
            }
        }, 2000);
    }
}
