/*
 * Shows the chat messages whose group id is "1" as a pull-to-refresh list, and lets the user
 * select and delete some of them or delete all of them through ChatAPI. It also shows a connection
 * banner driven by ModelMoboChat's status. The message list, checked list, adapter and several
 * views are static, so the static updaters (updateConnectionStatus, updateDeleteAllMessage,
 * updateMoboMessage, mHandler) can reach whichever layer was built last, always through the UI
 * thread. The constructor sets up variables, then views, then listeners, and queues
 * UPDATE_ADMIN_MESSAGE to build the list and adapter. initData later rebuilds them synchronously
 * when the layer is shown again. Server deletes are mirrored into ModelManagement and the
 * in-memory list only when the response code is "1".
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ApiResponse;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatAssistantMobo;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelChatContent;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.PullListView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Giao diện danh sách tin nhắn trợ lý Mobo
 * 
 */
public class LayerMenuChatAssistantMobo extends BaseLayer implements View.OnClickListener, PullListView.IPullListViewListener {
    /**
     * Used as the log tag by every log call below, including those in static methods and in the
     * static handler.
     */
    private static String TAG = "LayerMenuChatAdminMobo";

    /* UI */
    private LinearLayout llHeaderClose, llHeaderBack, llHeaderDelete, llHeaderBackDeleting,
            llDeleteSingle, llDeleteSingleSub, llDeleteAll, llDeleteAllSub;
    /**
     * Static so the static update methods can change it. Building another instance of this layer
     * replaces it.
     */
    private static FrameLayout flDeleteConfirming;
    private static PullListView lvAdminMoboNotice;
    private TextView tvDeleteSingleSub, tvHeaderTitle;
    private static RelativeLayout rlConnectionStatus;
    private static TextView tvConnectionStatus;

    /* Data */
    private static List<DBModelMoboMessage> listAssistantMessage;
    /**
     * The selected subset of listAssistantMessage. The click handler keeps it in step with each
     * item's checked flag, and a successful single delete clears it.
     */
    private static List<DBModelMoboMessage> listAssistantMessageChecked;
    /**
     * Recreated whenever listAssistantMessage is replaced, so notifyDataSetChanged always reaches
     * the adapter bound most recently.
     */
    private static AdapterMenuChatAssistantMobo adapterAssistantMessage;
    private Activity mActivity;
    /**
     * True only while delete mode is on. Only then does an item click toggle selection.
     */
    private boolean isItemClickEnabled; // Có cho phép item click hay không
    /**
     * Cursor passed to getSystemMessages in onRefresh, holding the time of the list's last
     * element. It starts at 0 and keeps its old value when a rebuild yields an empty list.
     */
    private static long lLastTime;
    /**
     * Created in initVariables and used only for the 2000 ms delays in checkConnectionStatus and
     * onRefresh. It must exist before initControlsActions calls checkConnectionStatus.
     */
    private static Handler mLoadingHandler; // Refresh list view

    /* Message */
    private static final int UPDATE_ADMIN_MESSAGE = 1;

    /**
     * The steps run in a set order: initVariables sets mActivity and mLoadingHandler, which
     * initControlsActions needs. initControls must find the views before initControlsActions
     * attaches listeners to them.
     */
    public LayerMenuChatAssistantMobo(Context context) {
        super(context);
        // Set Status
        SessionManagement.getInstance().setAssistantMoboVisible(true);

        // Debug trace only.
        Log.d("NEW", "LayerMenuChatAssistantMobo");

        // Layout
        parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_menu_chat_assistant_mobo, null);
        // parentView has to be attached here so that the plain findViewById calls in initControls,
        // which search this layer's tree, can find views inside it.
        addView(parentView);

        initVariables();
        initControls();
        initControlsActions();

        // Update Admin Message
        Message m = new Message();
        m.what = UPDATE_ADMIN_MESSAGE;
        mHandler.sendMessage(m);
        // Only registers the item click listener. It does not need the adapter to exist yet.
        initListAssistantMessage();
        // Applies the SDK font and resizes the layer to 90% of the screen. This runs last, once
        // the whole view tree is in place.
        initParentView(parentView);

    }

    /**
     * Check trạng thái kết nối và update connection UI
     */
    private void checkConnectionStatus() {
        // Every exception is swallowed here, so a failure to read the status just leaves the
        // banner as it was.
        try {
            // Status values: 0 shows the lost-connection text, 2 the connecting text, and 3 hides
            // the banner. Status 1 shows the connected text, then hides it 2000 ms later by
            // posting status 3. Any other value changes nothing.
            switch (ModelMoboChat.getInstance().getConnectionStatus()) {
                case 0:
                    updateConnectionStatus(0);
                    break;
                case 1:
                    updateConnectionStatus(1);
                    // Goes through updateConnectionStatus, so the banner is hidden only if the
                    // user is still active when the delay ends.
                    mLoadingHandler.postDelayed(new Runnable() {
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
     * Lấy danh sách có dạng 2,34,45,65,...
     * 
     * @param listChecked
     * @return
     */
    private String getAllDeleteCheckedCids(List<DBModelMoboMessage> listChecked) {
        // Joins the cids of the given messages with commas. For example, messages with cids "2",
        // "34" and "45" give "2,34,45". A null or empty list gives an empty string.
        String result = "";
        if (listChecked != null && !listChecked.isEmpty()) {
            List<String> listCids = new ArrayList<String>();
            for (DBModelMoboMessage obj : listChecked) {
                listCids.add(obj.getCid());
            }
            for (String cid : listCids) {
                result += cid + ",";
            }
            // Drops the trailing comma. This is safe because a non-empty list always appended at
            // least one ",".
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Thoát chế độ xoá hội thoại
     */
    private void getButtonBackDeleteProcess() {
        // Leaves delete mode: the delete button comes back, the back-from-deleting button and the
        // confirm panel are hidden, and the adapter stops drawing check views.
        if (!llHeaderDelete.isShown()) {
            llHeaderDelete.setVisibility(View.VISIBLE);
        }
        llHeaderBackDeleting.setVisibility(View.GONE);
        flDeleteConfirming.setVisibility(View.GONE);
        // Static flags on the adapter class, always set together. Clearing them makes the adapter
        // redraw rows without check boxes on the notify below.
        AdapterMenuChatAssistantMobo.isShowCheckView = false;
        AdapterMenuChatAssistantMobo.isShowCheckViewOK = false;
        // Turns item clicks back into no-ops.
        isItemClickEnabled = false;
        adapterAssistantMessage.notifyDataSetChanged();
    }

    /**
     * Thoát màn hình quản lý hội thoại
     */
    private void getButtonBackProcess() {
        // Marks the layer hidden and clears the adapter's check-view flags before asking
        // DialogManager to show the game list with argument 1.
        SessionManagement.getInstance().setAssistantMoboVisible(false);
        AdapterMenuChatAssistantMobo.isShowCheckView = false;
        AdapterMenuChatAssistantMobo.isShowCheckViewOK = false;
        DialogManager.getInstance().showGameList(1);
    }

    /**
     * Xoá tất cả hội thoại
     */
    private void getButtonDeleteAllProcess() {
        // Any exception thrown while the request starts is logged only. Nothing local changes
        // unless onSuccess sees code "1".
        try {
            // Delete all message
            ChatAPI.getInstance().deleteAllSystemMessages("1", new ResultListener<String>() {

                @Override
                public void onSuccess(String result) {
                    // The response body is JSON read through the shared GSON into a Message just
                    // to check its code.
                    vn.lanbevan.sdk.lib.Message msg = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result,
                            vn.lanbevan.sdk.lib.Message.class);
                    // Local state changes only when the code is "1". Any other code leaves the
                    // list, database and panel untouched.
                    if ("1".equals(msg.getCode())) {
                        // Removes the stored messages for group "1", so a later initData or
                        // mHandler rebuild does not bring them back.
                        ModelManagement.getInstance().removeAllMoboMessage("1");
                        // Marks the admin record "1" with isShown 0, saved through
                        // addOrUpdateMoboAdmin on the next line.
                        DBModelMoboAdmin assistantMobo = ModelManagement.getInstance().getMoboAdmin("1");
                        assistantMobo.setIsShown(0);
                        ModelManagement.getInstance().addOrUpdateMoboAdmin(assistantMobo);
                        // Cleared in place, not replaced, so the list object given to the current
                        // adapter's constructor stays the same one being notified.
                        listAssistantMessage.clear();
                        adapterAssistantMessage.notifyDataSetChanged();
                        // With nothing left to delete, the confirm panel is hidden.
                        flDeleteConfirming.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFail(String error) {
                    // A failed request is only logged. The list and panel stay as they are.
                    Log.e(TAG, "deleteAllSystemMessages onFail");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "deleteAllSystemMessages Error: " + e.getMessage());
        }
    }

    /**
     * Vào chế độ xoá hội thoại
     */
    private void getButtonDeleteProcess() {
        // Delete mode is entered only when there is something to delete. Tapping with an empty or
        // null list does nothing.
        if (listAssistantMessage != null && !listAssistantMessage.isEmpty()) {
            if (!llHeaderBackDeleting.isShown()) {
                llHeaderBackDeleting.setVisibility(View.VISIBLE);
            }
            // The delete button and the back-from-deleting button swap visibility, the reverse of
            // getButtonBackDeleteProcess.
            llHeaderDelete.setVisibility(View.GONE);
            flDeleteConfirming.setVisibility(View.VISIBLE);
            // Sets both adapter flags so rows are redrawn with check views on the notify below.
            AdapterMenuChatAssistantMobo.isShowCheckView = true;
            AdapterMenuChatAssistantMobo.isShowCheckViewOK = true;
            // From here on, item clicks toggle selection in the listener set by
            // initListAssistantMessage.
            isItemClickEnabled = true;
            adapterAssistantMessage.notifyDataSetChanged();
        }
    }

    /**
     * Xoá tin nhắn chọn
     */
    private void getButtonDeleteSingleProcess() {
        // Hiển thị Dialog xác định xoá
        DialogManager.getInstance().ShowActionDiaLog(
                MoboSDK
                        .getInstance()
                        .getActivity()
                        .getResources()
                        .getString(R.string.menu_chat_setting_delete_messsage_title),
                MoboSDK
                        .getInstance()
                        .getActivity()
                        .getResources()
                        .getString(
                                R.string.menu_chat_admin_mobo_delete_confirm_message),
                MoboSDK.getInstance().getActivity().getResources()
                        .getString(R.string.menu_chat_setting_delete_messsage_cancel),
                MoboSDK
                        .getInstance()
                        .getActivity()
                        .getResources()
                        .getString(R.string.menu_chat_setting_delete_messsage_ok),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel only dismisses the dialog. The selection is kept.
                        DialogManager.dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cids are taken from the selection when OK is tapped, not when the
                        // dialog opened, and are made final so the callback below can split them
                        // again.
                        final String strCids = getAllDeleteCheckedCids(listAssistantMessageChecked);
                        try {
                            // Exceptions thrown while the request starts are logged through
                            // MoboLogger. A failed request does nothing, and the dialog stays
                            // open.
                            ChatAPI.getInstance().deleteSystemMessages(strCids, new ResultListener<String>() {

                                @Override
                                public void onSuccess(String result) {
                                    vn.lanbevan.sdk.lib.Message msg = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result,
                                            vn.lanbevan.sdk.lib.Message.class);
                                    // On code "1", the dialog closes and the rows are removed from
                                    // the database, the list and the selection. The recent-chat
                                    // entry and admin record are then updated.
                                    if ("1".equals(msg.getCode())) {
                                        DialogManager.dialog.dismiss();
                                        // Splits the same joined string back into a list. For
                                        // example, "2,34" gives ["2","34"]. An empty string gives
                                        // a list holding one empty string.
                                        List<String> listCids = Arrays.asList(strCids.split(","));
                                        ModelManagement.getInstance().removeMoboMessageByCids(listCids);

                                        // removeAll matches rows by equals, so the rows that go
                                        // are the objects recorded in the selection.
                                        listAssistantMessage.removeAll(listAssistantMessageChecked);
                                        // Clears the selection so the next click starts from an
                                        // empty checked list.
                                        listAssistantMessageChecked.clear();
                                        // If nothing remains, the admin record "1" is hidden as in
                                        // delete all. Otherwise the recent-chat entry for "1"
                                        // takes the message of the list's first element as its
                                        // last message.
                                        if (listAssistantMessage != null && listAssistantMessage.size() == 0) {
                                            DBModelMoboAdmin assistantMobo = ModelManagement
                                                    .getInstance().getMoboAdmin("1");
                                            assistantMobo.setIsShown(0);
                                            ModelManagement.getInstance().addOrUpdateMoboAdmin(assistantMobo);
                                        }
                                        // Nếu còn tin nhắn
                                        else {
                                            // Update recent list
                                            ModelManagement.getInstance().getChatRecent("1")
                                                    .setLastMessage(listAssistantMessage.get(0).getMessage());
                                        }
                                        // Resets the button label to the plain text without the
                                        // "(n)" count added by the click handler.
                                        tvDeleteSingleSub.setText(MoboSDK
                                                .getInstance()
                                                .getActivity()
                                                .getString(
                                                        R.string.menu_chat_setting_delete_messsage_ok));
                                        // Hides the confirm panel only when the list became empty.
                                        // Otherwise delete mode stays on for further selection.
                                        if (listAssistantMessage == null || listAssistantMessage.size() == 0) {
                                            flDeleteConfirming.setVisibility(View.GONE);
                                        }
                                        adapterAssistantMessage.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onFail(String error) {
                                }
                            });
                        } catch (Exception e) {
                            MoboLogger.getInstance().error(TAG, "deleteSystemMessages Error: " + e.getMessage());
                        }
                    }
                });

    }

    private void initControls() {
        // These lookups run on parentView. The two connection views at the end are found through
        // this layer's own findViewById, which also searches parentView since it was added as a
        // child.
        llHeaderClose = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
        llHeaderBack = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
        llHeaderDelete = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_delete);
        llHeaderBackDeleting = (LinearLayout) parentView
                .findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back_deleting);
        tvHeaderTitle = (TextView) parentView
                .findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);
        llDeleteSingleSub = (LinearLayout) parentView
                .findViewById(R.id.sdk_mobo_chat_assistant_mobo_ll_delete_single_sub);
        llDeleteSingle = (LinearLayout) parentView
                .findViewById(R.id.sdk_mobo_chat_assistant_mobo_ll_delete_single);
        llDeleteAll = (LinearLayout) parentView
                .findViewById(R.id.sdk_mobo_chat_assistant_mobo_ll_delete_all);
        llDeleteAllSub = (LinearLayout) parentView
                .findViewById(R.id.sdk_mobo_chat_assistant_mobo_ll_delete_all_sub);
        flDeleteConfirming = (FrameLayout) parentView
                .findViewById(R.id.sdk_mobo_chat_assistant_mobo_fl_delete_confirming);
        lvAdminMoboNotice = (PullListView) parentView
                .findViewById(R.id.sdk_mobo_chat_assistant_mobo_lv_notice);
        tvDeleteSingleSub = (TextView) parentView
                .findViewById(R.id.sdk_mobo_chat_assistant_mobo_tv_delete_single_sub);
        // Stored in static fields so updateConnectionStatus can reach them from outside any
        // instance.
        rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
        tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);
    }

    private void initControlsActions() {
        // Every clickable view routes to onClick, which tells them apart by comparing references.
        llHeaderBack.setOnClickListener(this);
        llHeaderDelete.setOnClickListener(this);
        llHeaderClose.setOnClickListener(this);
        llHeaderBackDeleting.setOnClickListener(this);
        llDeleteSingleSub.setOnClickListener(this);
        llDeleteAll.setOnClickListener(this);
        llDeleteSingleSub.setOnClickListener(this);
        llDeleteAllSub.setOnClickListener(this);
        // This layer receives the pull-to-refresh callback, onRefresh.
        lvAdminMoboNotice.setPullListViewListener(this);
        // Pull-to-refresh must be enabled here, or onRefresh is never triggered.
        lvAdminMoboNotice.setPullRefreshEnable(true);
        // Needs mActivity, so initVariables must have run first.
        tvHeaderTitle.setText(mActivity.getResources().getString(R.string.menu_chat_assistant_mobo_title));
        llHeaderDelete.setVisibility(View.VISIBLE);
        // Sets the banner once from the current model status. Later changes come through the
        // static updateConnectionStatus.
        checkConnectionStatus();
    }

    /**
     * Initial list assistant message
     */
    private void initListAssistantMessage() {

        // A click does anything only if the device has a connection, SmartfoxService reports it is
        // connected, and delete mode is on. Otherwise it is ignored.
        lvAdminMoboNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    if (isItemClickEnabled) {
                        // Click on cell to toggle check box (list has a header row)
                        position = position - 1;
                        // The position was lowered by one because the list has a header row at
                        // index 0. For example, tapping the first message gives position 1, so
                        // index 0. The header itself gives -1 and is rejected here along with
                        // out-of-range positions.
                        if (position >= 0 && position < listAssistantMessage.size()) {
                            DBModelMoboMessage dbModelMoboMessage = listAssistantMessage
                                    .get(position);
                            // With an empty selection, the tapped message is checked at once.
                            if (listAssistantMessageChecked.size() == 0) {
                                // Notice: set MoboMessage checked to Adapter
                                listAssistantMessageChecked.add(dbModelMoboMessage);
                                dbModelMoboMessage.setChecked(true);
                            }
                            // Some items are already checked
                            else {
                                // Checks membership by equals across the whole selection before
                                // deciding whether to add or remove.
                                boolean isContain = false;
                                for (DBModelMoboMessage dbModelMoboMessage2 : listAssistantMessageChecked) {
                                    if (dbModelMoboMessage.equals(dbModelMoboMessage2)) {
                                        isContain = true;
                                    }
                                }
                                // This item is checked, remove this item
                                if (isContain) {
                                    // remove(Object) also matches by equals and removes the first
                                    // equal entry. The item's flag is cleared so the adapter
                                    // redraws it unchecked.
                                    listAssistantMessageChecked.remove(dbModelMoboMessage);
                                    dbModelMoboMessage.setChecked(false);
                                }
                                // This item is unchecked, add this item
                                else {
                                    listAssistantMessageChecked.add(dbModelMoboMessage);
                                    dbModelMoboMessage.setChecked(true);
                                }
                            }
                            // Notice: init view
                            adapterAssistantMessage.notifyDataSetChanged();
                            // The base label for the delete-selected button. The count is appended
                            // below.
                            String strDeleteTitle = mActivity.getResources().getString(
                                    R.string.menu_chat_setting_delete_messsage_ok);
                            // For example, with three messages checked the panel shows the
                            // delete-selected view labelled with "(3)" appended. With none checked
                            // it falls back to the delete-all view and the plain label.
                            if (listAssistantMessageChecked.size() > 0) {
                                showDeleteConfimingViewByType(false);
                                tvDeleteSingleSub.setText(strDeleteTitle + "("
                                        + listAssistantMessageChecked.size() + ")");
                            } else {
                                showDeleteConfimingViewByType(true);
                                tvDeleteSingleSub.setText(strDeleteTitle);
                            }
                        }
                    }
                }
            }
        });
    }

    private void initParentView(View mainView) {
        // Applies the SDK font to every view in the tree before sizing.
        SdkUtils.applyFontToTree(mainView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Fills displayMetrics from the SDK activity's default display.
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // don't use the entire screen
        int newWidth = (int) (displayMetrics.widthPixels * 0.9); // e.g. 90%
        // For example, on a 1080x1920 display the layer is 972x1728, and the margins below are
        // 540-486=54 on the left and 960-864=96 on top, which centers it.
        int newHeight = (int) (displayMetrics.heightPixels * 0.9); // e.g. 90%
        int leftMargin = (displayMetrics.widthPixels / 2) - (newWidth / 2);
        int topMargin = (displayMetrics.heightPixels / 2) - (newHeight / 2);
        // DialogManager applies the computed margins and size to the layer.
        DialogManager.getInstance().resizeLayer(leftMargin, topMargin, newWidth, newHeight);
    }

    private void initVariables() {
        // mActivity is taken from MoboSDK, not from the Context passed to the constructor.
        mActivity = MoboSDK.getInstance().getActivity();
        // Each new instance starts with an empty selection. The static field is replaced, not
        // cleared.
        listAssistantMessageChecked = new ArrayList<DBModelMoboMessage>();
        isItemClickEnabled = false;
        // Bound to the thread running the constructor, so the delayed runnables posted through it
        // run on that thread.
        mLoadingHandler = new Handler();
    }

    /**
     * Stops the refresh indicator and stamps the current time, formatted by ChatUtils.timeConvert,
     * as the last refresh time.
     */
    private void onLoad() {
        lvAdminMoboNotice.stopRefresh();
        lvAdminMoboNotice.setRefreshTime(ChatUtils.timeConvert(System.currentTimeMillis()));
    }

    /**
     * true shows the delete-all panel and false shows the delete-selected panel. Exactly one of
     * the two is visible after each call.
     */
    private void showDeleteConfimingViewByType(boolean type) {
        // Delete all view
        if (type) {
            llDeleteAll.setVisibility(View.VISIBLE);
            llDeleteSingle.setVisibility(View.GONE);
        }
        // Delete single view
        else {
            llDeleteAll.setVisibility(View.GONE);
            llDeleteSingle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update trạng thái online
     * 
     * @param status
     */
    public static void updateConnectionStatus(int status) {
        // Does nothing unless the user info reports an active user. The view changes are posted to
        // the UI thread, so callers on other threads can use it.
        if (ModelMoboUserInfo.getInstance().isUserActive()) {
            // Copied into a final local so the anonymous Runnable can read it.
            final int connectionStatus = status;
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    switch (connectionStatus) {
                    case 0:
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance()
                                .getActivity().getResources()
                                .getString(R.string.menu_chat_notify_lost_connection));
                        break;
                    case 1:
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance()
                                .getActivity().getResources()
                                .getString(R.string.menu_chat_notify_connected));
                        break;
                    case 2:
                        rlConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setText(MoboSDK.getInstance()
                                .getActivity().getResources()
                                .getString(R.string.menu_chat_notify_connecting));
                        break;
                    case 3:
                        // Status 3 hides the banner. Values outside 0 to 3 leave it unchanged.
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
     * Nếu xoá tất cả thì update giao diện lun, nếu xoá 1 hội thoại theo user_id
     * thì update adapter
     * 
     * @param isDeleteAll
     */
    public static void updateDeleteAllMessage(final boolean isDeleteAll) {
        // Posted to the UI thread. The null check makes the call do nothing before the list has
        // first been built.
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (listAssistantMessage != null) {
                    // Delete all empties the list and hides the confirm panel. Otherwise it only
                    // redraws, relying on the caller to have changed the shared list objects
                    // already.
                    if (isDeleteAll) {
                        listAssistantMessage.clear();
                        adapterAssistantMessage.notifyDataSetChanged();
                        flDeleteConfirming.setVisibility(View.GONE);
                    } else {
                        adapterAssistantMessage.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public static void updateMoboMessage(final DBModelMoboMessage moboMessage) {
        // Requires listAssistantMessage and adapterAssistantMessage to have been built already.
        // The new message goes to index 0, and lLastTime is not changed.
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() {

                listAssistantMessage.add(0, moboMessage);
                adapterAssistantMessage.notifyDataSetChanged();
            }
        });
    }

    /**
     * Static handler shared by all instances. It runs on the looper it was created on, so the
     * queued update runs after the current work on that thread finishes.
     */
    public static Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_ADMIN_MESSAGE:
                try {
                    // Brings the database-backed model up to date before reading its message list.
                    ModelManagement.getInstance().updateDBChatMessage();
                    List<DBModelMoboMessage> allMoboMessage = ModelManagement.getInstance()
                            .getListMoboMessage();
                    // Always a fresh list, even when the model returns nothing, so the adapter
                    // below is never built on null.
                    listAssistantMessage = new ArrayList<DBModelMoboMessage>();
                    if (allMoboMessage != null && !allMoboMessage.isEmpty()) {
                        for (DBModelMoboMessage dbModelMoboMessage : allMoboMessage) {
                            // Keeps only messages whose group id is "1". Every message is logged
                            // whether it is kept or not.
                            if ("1".equals(dbModelMoboMessage.getGroupId())) {
                                listAssistantMessage.add(dbModelMoboMessage);
                            }
                            Log.d(TAG, "Mobo message: " + dbModelMoboMessage.toString());
                        }
                        // Set last time
                        if (listAssistantMessage != null && listAssistantMessage.size() > 0) {
                            // Takes the last kept message's time as the cursor for onRefresh. An
                            // empty result leaves lLastTime unchanged.
                            lLastTime = Long.valueOf(listAssistantMessage.get(
                                    listAssistantMessage.size() - 1).getTime());
                        }
                    }
                    // A new adapter is bound each time, wrapping the list just built.
                    adapterAssistantMessage = new AdapterMenuChatAssistantMobo(MoboSDK
                            .getInstance().getActivity(), listAssistantMessage);
                    lvAdminMoboNotice.setAdapter(adapterAssistantMessage);
                } catch (Exception ex) {
                    // Any failure, including in the model or list view, is only logged. The
                    // previous list and adapter stay bound.
                    Log.e(TAG, "UPDATE_ADMIN_MESSAGE Error: " + ex.getMessage());
                }
                break;

            default:
                break;
            }
            // Returns true for every message, so none is passed on to a default handler.
            return true;
        }
    });

    /**
     * Rebuilds the same list and adapter as mHandler, but synchronously and without updating
     * lLastTime. Later pulls keep the earlier cursor.
     */
    public void initData() {
        // Leaves delete mode first, on the adapter that is about to be replaced, so the shared
        // check-view flags are cleared before the rebuild.
        getButtonBackDeleteProcess();
        // Update connection status
        updateConnectionStatus(ModelMoboChat.getInstance().getConnectionStatus());
        // Marks the layer visible again, undoing the reset done by back or close.
        SessionManagement.getInstance().setAssistantMoboVisible(true);
        // Update Admin Message
        try {
            ModelManagement.getInstance().updateDBChatMessage();
            List<DBModelMoboMessage> allMoboMessage = ModelManagement.getInstance()
                    .getListMoboMessage();
            listAssistantMessage = new ArrayList<DBModelMoboMessage>();
            if (allMoboMessage != null && !allMoboMessage.isEmpty()) {
                for (DBModelMoboMessage dbModelMoboMessage : allMoboMessage) {
                    if ("1".equals(dbModelMoboMessage.getGroupId())) {
                        listAssistantMessage.add(dbModelMoboMessage);
                    }
                    Log.d(TAG, "Mobo message: " + dbModelMoboMessage.toString());
                }
            }
            adapterAssistantMessage = new AdapterMenuChatAssistantMobo(MoboSDK
                    .getInstance().getActivity(), listAssistantMessage);
            lvAdminMoboNotice.setAdapter(adapterAssistantMessage);
        } catch (Exception ex) {
            Log.e(TAG, "UPDATE_ADMIN_MESSAGE Error: " + ex.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // The base layer handles the click first. This class then acts only on its own views.
        super.onClick(v);
        // Clicks that SdkUtils.isRapidClick reports as too fast are dropped entirely.
        if (!SdkUtils.isRapidClick()) {
            // Back TabOnline
            if (v == llHeaderBack) {
                // Back works without a connection check, unlike the delete actions below.
                getButtonBackProcess();
            }
            // Close
            else if (v == llHeaderClose) {
                // Closing clears the visible flag and the adapter's check-view flags too, the same
                // as back.
                this.closeButtonPressed();
                SessionManagement.getInstance().setAssistantMoboVisible(false);
                AdapterMenuChatAssistantMobo.isShowCheckView = false;
                AdapterMenuChatAssistantMobo.isShowCheckViewOK = false;
            }
            // Delete process
            else if (v == llHeaderDelete) {
                // Delete process
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    getButtonDeleteProcess();
                }
            }
            // Back process
            else if (v == llHeaderBackDeleting) {
                // Even leaving delete mode is gated on connectivity, so it stays on while offline.
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    getButtonBackDeleteProcess();
                }
            }
            // Delete single button
            else if (v == llDeleteSingleSub) {
                // Opens the confirm dialog for the current selection. It is reached only through
                // the sub view, since the outer delete-single container has no listener.
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    getButtonDeleteSingleProcess();
                }
            }
            // Delete all button
            else if (v == llDeleteAll) {
                // Both the delete-all container and its sub view start the same server-wide delete
                // for group "1".
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    getButtonDeleteAllProcess();
                }
            }
            // Delete all sub button
            else if (v == llDeleteAllSub) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    getButtonDeleteAllProcess();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Waits 2000 ms, stops the indicator, and then requests older messages only when the
        // device and SmartfoxService are both connected.
        mLoadingHandler.postDelayed(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                // The indicator stops as soon as the delay ends, before the request, so it is
                // already gone while the request runs.
                onLoad();
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    // Requests messages for group "1" older than lLastTime. Exceptions thrown
                    // while the request starts are swallowed.
                    try {
                        // Get old message
                        ChatAPI.getInstance().getSystemMessages(lLastTime, "1",
                                new ResultListener<String>() {

                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            // Parse response
                                            ApiResponse response = vn.lanbevan.sdk.lib.Message.GSON.fromJson(
                                                    result, ApiResponse.class);
                                            // Only response code "1" is processed. Any other code
                                            // changes nothing.
                                            if ("1".equals(response.getCode())) {
                                                // The data field is passed through
                                                // SecurityUtils.decryptRC4 with ModelMoboChat's
                                                // private key, and the result is parsed as JSON.
                                                String listMoboMessageJson = SecurityUtils
                                                        .decryptRC4(ModelMoboChat
                                                                .getInstance()
                                                                .getPrivateKey(),
                                                                response.getData()
                                                                        .toString());
                                                // A TypeToken keeps the generic element type so GSON
                                                // builds a list of ModelMoboMessage.
                                                Type messageListType = new TypeToken<List<ModelMoboMessage>>() {
                                                }.getType();
                                                List<ModelMoboMessage> moboMessages = vn.lanbevan.sdk.lib.Message.GSON
                                                        .fromJson(
                                                                listMoboMessageJson,
                                                                messageListType);
                                                // An empty or null page leaves the list, cursor and
                                                // adapter unchanged.
                                                if (moboMessages != null
                                                        && !moboMessages.isEmpty()) {
                                                    // Each message is saved to the database, then
                                                    // appended to the end of the list if it is new.
                                                    // Afterwards lLastTime moves to the last element's
                                                    // time, so the next pull continues from there.
                                                    for (ModelMoboMessage moboMessage : moboMessages) {
                                                        // Each message's content field is itself a JSON
                                                        // string, parsed into time, room id, message, chat
                                                        // id and activity type.
                                                        ModelChatContent content = vn.lanbevan.sdk.lib.Message.GSON.fromJson(
                                                                moboMessage.getContent(),
                                                                ModelChatContent.class);
                                                        // The message text is URL-decoded as UTF-8 while the
                                                        // row is built. A decoding or parse failure skips
                                                        // the rest of the page through the catch below.
                                                        DBModelMoboMessage dbMessage = new DBModelMoboMessage(
                                                                content.getTime(),
                                                                moboMessage.getUserId(),
                                                                moboMessage.getFullname(),
                                                                moboMessage.getAvatar(),
                                                                content.getRoomId(),
                                                                URLDecoder.decode(
                                                                        content.getMessage(),
                                                                        "UTF-8"),
                                                                moboMessage.getTime(),
                                                                content.getChatId(),
                                                                content.getActivityType(), 1);
                                                        // Add db
                                                        ModelManagement.getInstance()
                                                                .addOrUpdateMoboMessage(
                                                                        dbMessage);
                                                        // contains uses equals, so a message already shown
                                                        // is saved again but not added twice.
                                                        if (!listAssistantMessage
                                                                .contains(dbMessage)) {
                                                            listAssistantMessage
                                                                    .add(dbMessage);
                                                        }
                                                    }
                                                    // Set last time
                                                    lLastTime = Long.valueOf(listAssistantMessage
                                                            .get(
                                                                    listAssistantMessage.size() - 1)
                                                            .getTime());

                                                    // Notify data set
                                                    adapterAssistantMessage
                                                            .notifyDataSetChanged();
                                                    // Called again after the list is redrawn, to refresh
                                                    // the time stamp.
                                                    onLoad();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // Any parse or decode error is only logged. Rows added
                                            // before the failure stay in the list and database.
                                            Log.e(TAG, "getSystemConversations Error: "
                                                    + ex.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onFail(String error) {
                                        // On failure the indicator is stopped again, and the list
                                        // and cursor are left unchanged.
                                        onLoad();
                                    }
                                });
                    } catch (Exception e) {
                    }
                }
            }
        }, 2000);
    }
}
