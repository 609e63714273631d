/*
 * Shows the admin notice list for chat group "2" inside a resized overlay layer, with
 * pull-to-refresh, a connection-status banner and a multi-select delete mode. Messages come from
 * ModelManagement's database, filtered to group "2", and are kept in a static list shared with a
 * static adapter and static views. Because of that sharing, the static update methods can change
 * the screen from outside once an instance has been built. The constructor finds the views, sets
 * the variables and then attaches the listeners, and it queues a handler message to load the list;
 * initData reloads the list synchronously when the layer is shown again. Deletes and refreshes go
 * through ChatAPI, and the database and displayed list change only when the response code is "1".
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
import android.view.ViewTreeObserver;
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

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ApiResponse;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatAdminMobo;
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
 * One overlay layer acting as its own click listener and as the pull-to-refresh listener of its
 * list view.
 */
public class LayerMenuChatAdminMobo extends BaseLayer implements View.OnClickListener, PullListView.IPullListViewListener {

    private static String TAG = "LayerMenuChatAssistantMobo";

    /**
     * Message code handled by mHandler; posting it reloads the group "2" messages from the
     * database into the shared list and adapter.
     */
    private final static int UPDATE_ADMIN_MESSAGE = 1;

    // Variables
    public static Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The handler is bound to the looper of the thread that loaded this class. The
            // constructor posts here instead of loading inline, so the list fills only when this
            // message is delivered.
            switch (msg.what) {
                case UPDATE_ADMIN_MESSAGE:
                    // The full list is read before updateDBChatMessage runs; initData reads it
                    // after that call.
                    List<DBModelMoboMessage> listMsgAll = ModelManagement.getInstance().getListMoboMessage();
                    try {
                        ModelManagement.getInstance().updateDBChatMessage();

                        listAdminMessage = new ArrayList<DBModelMoboMessage>();
                        if (listMsgAll != null && !listMsgAll.isEmpty()) {
                            for (DBModelMoboMessage msg_ : listMsgAll) {
                                // Only messages whose group id equals "2" are kept; comparing from
                                // the literal also skips entries with a null group id.
                                if ("2".equals(msg_.getGroupId())) {
                                    listAdminMessage.add(msg_);
                                }
                                Log.d(TAG, "Mobo message: " + msg_.toString());
                            }
                            // A new adapter is built only when the source list has entries; with
                            // an empty source the list view keeps whatever adapter it had.
                            adapterAdminMessage = new AdapterMenuChatAdminMobo(MoboSDK.getInstance().getActivity(), listAdminMessage);
                            lvAdminMoboNotice.setAdapter(adapterAdminMessage);
                        }
                        if (listAdminMessage != null && listAdminMessage.size() > 0) {
                            // lLastTime becomes the time of the last kept message and is the
                            // cursor onRefresh sends to getSystemMessages; a last message with
                            // time 1500 sets it to 1500.
                            lLastTime = Long.valueOf(listAdminMessage.get(listAdminMessage.size() - 1).getTime());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "UPDATE_ADMIN_MESSAGE Error: " + e.getMessage());
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    /**
     * True only while delete mode is on; then item taps toggle selection instead of running the
     * message's action.
     */
    private boolean isItemClickEnabled;
    /**
     * Time of the last message in listAdminMessage, used as the starting point of the next server
     * fetch.
     */
    private static long lLastTime;
    /**
     * Group "2" messages currently displayed; static so the handler and the static update methods
     * can reach it.
     */
    private static List<DBModelMoboMessage> listAdminMessage;
    /**
     * Messages ticked in delete mode; created in initVariables and emptied when delete mode is
     * left or a selected delete succeeds.
     */
    private static List<DBModelMoboMessage> listAdminMessageChecked;

    private Activity mActivity;
    /**
     * Created in initVariables; delays both the refresh request and the hiding of the connected
     * banner by 2000 ms.
     */
    private static Handler mLoadingHandler;

    /**
     * Result of the rapid-click check for the latest click; when true that click is ignored.
     */
    private boolean isMultiClick = false;
    // Controls
    private TextView tvHeaderTitle;
    private LinearLayout llHeaderClose;
    private LinearLayout llHeaderBack;
    private LinearLayout llHeaderDelete;
    private LinearLayout llHeaderBackDeleting;
    /**
     * Static like the other shared views, so static methods can update the screen; each new
     * instance overwrites them.
     */
    private static PullListView lvAdminMoboNotice;
    private static AdapterMenuChatAdminMobo adapterAdminMessage;

    private LinearLayout llDeleteSingle;
    private LinearLayout llDeleteSingleSub;
    private LinearLayout llDeleteAll;
    private LinearLayout llDeleteAllSub;
    private TextView tvDeleteSingleSub;

    private static FrameLayout flDeleteConfirming;

    private static RelativeLayout rlConnectionStatus;
    private static TextView tvConnectionStatus;
    // Constructor
    public LayerMenuChatAdminMobo(Context _context) {
        super(_context);

        Log.d("NEW", "LayerMenuChatAdminMobo");
        // Marks the admin screen visible in the session before anything loads; back and close set
        // it to false again.
        SessionManagement.getInstance().setAdminMoboVisible(true);
        parentView = LayoutInflater.from(_context).inflate(R.layout.sdk_mobo_menu_chat_admin_mobo, null);

        // addView runs before initControls so that lookups made through the layer itself, not only
        // through parentView, find the inflated views.
        addView(parentView);
        // Order matters: initControls finds the views, initVariables sets mActivity and
        // mLoadingHandler, and initControlsActions then needs both for the title text and
        // checkConnectionStatus.
        initControls();
        initVariables();
        initControlsActions();

        Message message = new Message();
        message.what = UPDATE_ADMIN_MESSAGE;
        // The load happens when the handler delivers this message, not inside the constructor.
        mHandler.sendMessage(message);

        // Applies the SDK font and sizes the layer to 90% of the screen, centred.
        initParentView(parentView);
    }

    /**
     * Maps the chat model's connection status to the banner: 0 lost, 1 connected, 2 connecting, 3
     * hidden. Other values leave the banner unchanged, and any exception is swallowed.
     */
    private void checkConnectionStatus() {
        try {
            switch (ModelMoboChat.getInstance().getConnectionStatus()) {
                case 0:
                    updateConnectionStatus(0);
                    break;
                case 1:
                    updateConnectionStatus(1);
                    // The connected banner is shown only briefly; posting status 3 after 2000 ms
                    // hides it.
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
            }
        } catch (Exception e) {
            // Error
        }

    }

    /**
     * Joins the cids of the given messages with commas: cids "a", "b", "c" give "a,b,c". Null or
     * empty input returns an empty string.
     */
    private String getAllDeleteCheckedCids(List<DBModelMoboMessage> listCidsChecked) {
        String cids = "";
        if (listCidsChecked != null && !listCidsChecked.isEmpty()) {
            List<String> listCids = new ArrayList<String>();

            for (DBModelMoboMessage mbMessage : listCidsChecked) {
                listCids.add(mbMessage.getCid());
            }

            for (String id : listCids) {
                cids += id + ",";
            }

            // Drops the trailing comma left by the loop; at least one cid was appended here, so
            // the string is never empty.
            cids = cids.substring(0, cids.length() - 1);
        }
        return cids;
    }

    /**
     * Leaves delete mode. It shows the delete header button, hides the back-from-deleting button
     * and the confirm panel, turns off check marks and selection taps, and empties the checked
     * list.
     */
    private void getButtonBackDeleteProcess() {
        if (!llHeaderDelete.isShown()) {
            llHeaderDelete.setVisibility(View.VISIBLE);
        }

        llHeaderBackDeleting.setVisibility(View.GONE);
        flDeleteConfirming.setVisibility(View.GONE);

        // Static flag the admin adapter reads when drawing rows; the notifyDataSetChanged below
        // redraws with it.
        AdapterMenuChatAdminMobo.isShowCheckViewOK = false;
        isItemClickEnabled = false;
        // listAdminMessageChecked must already exist, so initVariables has to have run before this
        // is called from initData.
        listAdminMessageChecked.clear();
        if (adapterAdminMessage != null) {
            adapterAdminMessage.notifyDataSetChanged();
        }
    }

    /**
     * Back returns to the game list, resetting the visibility flag and the assistant adapter's two
     * check flags.
     */
    private void getButtonBackProcess() {
        SessionManagement.getInstance().setAdminMoboVisible(false);
        AdapterMenuChatAssistantMobo.isShowCheckView = false;
        AdapterMenuChatAssistantMobo.isShowCheckViewOK = false;
        DialogManager.getInstance().showGameList(1);
    }

    /**
     * Asks the server to delete every group "2" message. On code "1" it removes them from the
     * database, sets the admin record's isShown to 0, empties the shown list and hides the confirm
     * panel; on failure only a log line is written.
     */
    private void getButtonDeleteAllProcess() {
        try {
            ChatAPI.getInstance().deleteAllSystemMessages("2", new ResultListener<String>() {

                @Override
                public void onSuccess(String s) {
                    // Parsed with the library's shared Gson instance; any code other than "1"
                    // changes nothing locally.
                    vn.lanbevan.sdk.lib.Message serverResponse = vn.lanbevan.sdk.lib.Message.GSON.fromJson(s, vn.lanbevan.sdk.lib.Message.class);
                    if ("1".equals(serverResponse.getCode())) {
                        // Delete all messages in database
                        ModelManagement.getInstance().removeAllMoboMessage("2");
                        // Set displayedMessage
                        DBModelMoboAdmin mbAdmin = ModelManagement.getInstance().getMoboAdmin("2");
                        if (mbAdmin != null) {
                            mbAdmin.setIsShown(0);

                            ModelManagement.getInstance().addOrUpdateMoboAdmin(mbAdmin);
                        }

                        // Update list message
                        listAdminMessage.clear();
                        adapterAdminMessage.notifyDataSetChanged();
                        flDeleteConfirming.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFail(String error) {
                    Log.e(TAG, "deleteAllSystemMessages onFail");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "deleteAllSystemMessages Error: " + e.getMessage());
        }
    }

    /**
     * Enters delete mode only when at least one message is shown; with an empty list the tap does
     * nothing.
     */
    private void getButtonDeleteProcess() {
        if (listAdminMessage != null && !listAdminMessage.isEmpty()) {
            if (!llHeaderBackDeleting.isShown()) {
                llHeaderBackDeleting.setVisibility(View.VISIBLE);
            }

            llHeaderDelete.setVisibility(View.GONE);
            flDeleteConfirming.setVisibility(View.VISIBLE);

            // Makes the adapter draw check marks and turns item taps into selection toggles.
            AdapterMenuChatAdminMobo.isShowCheckViewOK = true;
            isItemClickEnabled = true;
            adapterAdminMessage.notifyDataSetChanged();
        }
    }

    /**
     * Shows a confirm dialog whose cancel only dismisses it. OK sends the checked cids to the
     * server, and on code "1" it closes the dialog, deletes those messages locally, moves the
     * last-message marker and removes them from the list.
     */
    private void getButtonDeleteSingleProcess() {
        DialogManager.getInstance().ShowActionDiaLog(
                MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_title),
                MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_admin_mobo_delete_confirm_message),
                MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_cancel),
                MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_ok), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DialogManager.dialog.dismiss();
                    }
                }, new View.OnClickListener() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onClick(View v) {
                        // This same comma-joined string goes to the server and is split again
                        // below, so the local database deletes exactly the cids the server was
                        // sent.
                        final String strCids = getAllDeleteCheckedCids(listAdminMessageChecked);

                        try {
                            ChatAPI.getInstance().deleteSystemMessages(strCids, new ResultListener<String>() {

                                @Override
                                public void onSuccess(String s) {
                                    vn.lanbevan.sdk.lib.Message serverResponse = vn.lanbevan.sdk.lib.Message.GSON.fromJson(s, vn.lanbevan.sdk.lib.Message.class);
                                    if ("1".equals(serverResponse.getCode())) {
                                        DialogManager.dialog.dismiss();

                                        //conver to array list cid
                                        List<String> listConverCids = (List<String>) Arrays.asList(strCids.split(","));

                                        // Remove deleted messages from database
                                        ModelManagement.getInstance().removeMoboMessageByCids(listConverCids);

                                        // Get second last item message
                                        DBModelMoboMessage mbMessage = ModelManagement.getInstance().getSecondLastMoboMessage("2");

                                        // The message returned by getSecondLastMoboMessage gets
                                        // isLast set to 1; when it returns null, the group's admin
                                        // record gets isShown 0 instead.
                                        if (mbMessage == null) {
                                            DBModelMoboAdmin mbAdmin = ModelManagement.getInstance().getMoboAdmin("2");
                                            if (mbAdmin != null) {
                                                mbAdmin.setIsShown(0);

                                                ModelManagement.getInstance().addOrUpdateMoboAdmin(mbAdmin);
                                            }

                                        } else {
                                            // Update second last itmem is LAST
                                            mbMessage.setIsLast(1);

                                            ModelManagement.getInstance().addOrUpdateMoboMessage(mbMessage);
                                        }

                                        // Removal works because the checked entries were taken
                                        // from listAdminMessage on tap, so each matches an entry
                                        // in it.
                                        listAdminMessage.removeAll(listAdminMessageChecked);
                                        listAdminMessageChecked.clear();
                                        adapterAdminMessage.notifyDataSetChanged();

                                        // delete confirm layout set gone
                                        flDeleteConfirming.setVisibility(View.GONE);
                                    }

                                }

                                @Override
                                public void onFail(String error) {
                                    Log.e(TAG, "deleteSystemMessages onFail");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void initControls() {
        llHeaderClose = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
        llHeaderBack = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
        llHeaderDelete = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_delete);
        llHeaderBackDeleting = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back_deleting);
        tvHeaderTitle = (TextView) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);

        llDeleteSingleSub = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_chat_admin_mobo_ll_delete_single_sub);
        llDeleteSingle = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_chat_admin_mobo_ll_delete_single);
        llDeleteAll = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_chat_admin_mobo_ll_delete_all);
        llDeleteAllSub = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_chat_admin_mobo_ll_delete_all_sub);
        flDeleteConfirming = (FrameLayout) parentView.findViewById(R.id.sdk_mobo_chat_admin_mobo_fl_delete_confirming);

        lvAdminMoboNotice = (PullListView) parentView.findViewById(R.id.sdk_mobo_chat_admin_mobo_lv_notice);

        tvDeleteSingleSub = (TextView) parentView.findViewById(R.id.sdk_mobo_chat_admin_mobo_tv_delete_single_sub);

        // connection status view
        rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
        tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);
    }

    /**
     * Wires header and delete-panel clicks to onClick, enables pull-to-refresh, sets the item tap
     * behaviour and title, hides the delete button and shows the current connection status.
     */
    private void initControlsActions() {
        llHeaderBack.setOnClickListener(this);
        llHeaderDelete.setOnClickListener(this);
        llHeaderClose.setOnClickListener(this);
        llHeaderBackDeleting.setOnClickListener(this);

        llDeleteSingleSub.setOnClickListener(this);
        llDeleteAll.setOnClickListener(this);
        llDeleteSingleSub.setOnClickListener(this);
        llDeleteAllSub.setOnClickListener(this);

        lvAdminMoboNotice.setPullListViewListener(this);
        lvAdminMoboNotice.setPullRefreshEnable(true);

        lvAdminMoboNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first row is the pull-to-refresh header
                position--;
                // After the shift, positions outside the list, such as -1 from a header tap, are
                // ignored.
                if (listAdminMessage != null && listAdminMessage.size() > 0 && position >= 0 && position < listAdminMessage.size()) {
                    DBModelMoboMessage msDBModelMoboMessage = listAdminMessage.get(position);
                    if (isItemClickEnabled) {
                        // In delete mode a tap checks or unchecks the message
                        if (!listAdminMessageChecked.remove(msDBModelMoboMessage)) {
                            listAdminMessageChecked.add(msDBModelMoboMessage);
                        }
                        // The label carries the count while items are checked, so three ticks show
                        // the OK text followed by "(3)". With none checked, the delete-all panel
                        // replaces the delete-single panel.
                        String strDeleteTitle = mActivity.getResources().getString(R.string.menu_chat_setting_delete_messsage_ok);
                        showDeleteConfimingViewByType(listAdminMessageChecked.isEmpty());
                        tvDeleteSingleSub.setText(listAdminMessageChecked.isEmpty() ? strDeleteTitle
                                : strDeleteTitle + "(" + listAdminMessageChecked.size() + ")");
                    } else if (!"1".equals(msDBModelMoboMessage.getActivityType())) {
                        // Outside delete mode, tapping a message whose activity type is not "1"
                        // calls downloadMoboApp with its group id, "admin" and the current user
                        // id; type "1" taps do nothing.
                        ChatUtils.downloadMoboApp(msDBModelMoboMessage.getGroupId(), "admin", ModelMoboUserInfo.getInstance().getUserId());
                    }
                }

            }
        });

        // TextView
        tvHeaderTitle.setText(mActivity.getResources().getString(R.string.menu_chat_admin_mobo_title));

        // Hide delete
        llHeaderDelete.setVisibility(View.GONE);

        // check connection status
        checkConnectionStatus();
    }

    /**
     * Applies the SDK font to the whole tree, then sizes the layer to 90% of the screen in each
     * direction and centres it. For a 1080 by 1920 display that gives width 972, height 1728, x =
     * 540 - 486 = 54 and y = 960 - 864 = 96.
     */
    private void initParentView(View parentView) {
        SdkUtils.applyFontToTree(parentView);

        // Resize BaseLayer
        DisplayMetrics displayMetrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The int casts truncate, so fractional pixel sizes round down.
        int iRatioWidth = (int) (displayMetrics.widthPixels * 0.9);
        int iRatioHeight = (int) (displayMetrics.heightPixels * 0.9);

        int iStartX = (displayMetrics.widthPixels / 2) - iRatioWidth / 2;
        int iStartY = (displayMetrics.heightPixels / 2) - iRatioHeight / 2;

        DialogManager.getInstance().resizeLayer(iStartX, iStartY, iRatioWidth, iRatioHeight);
    }

    /**
     * Must run after initControls, since it attaches a layout listener to the list view found
     * there.
     */
    private void initVariables() {
        mActivity = MoboSDK.getInstance().getActivity();

        listAdminMessageChecked = new ArrayList<DBModelMoboMessage>();
        isItemClickEnabled = false;
        mLoadingHandler = new Handler();

        lvAdminMoboNotice.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener is never removed, so every layout pass writes the list width to the
                // session, keeping the stored width in step with any relayout.
                SessionManagement.getInstance().setListViewMoboAdminWidth(lvAdminMoboNotice.getWidth());
            }
        });
    }

    /**
     * Stops the pull-to-refresh animation and stamps the header with the current time formatted by
     * ChatUtils.
     */
    private void onLoad() {
        lvAdminMoboNotice.stopRefresh();
        lvAdminMoboNotice.setRefreshTime(ChatUtils.timeConvert(System.currentTimeMillis()));
    }

    /**
     * True shows the delete-all panel and false the delete-single panel; exactly one of the two is
     * visible afterwards.
     */
    private void showDeleteConfimingViewByType(boolean isDeleteAll) {
        if (isDeleteAll) {
            llDeleteAll.setVisibility(View.VISIBLE);
            llDeleteSingle.setVisibility(View.GONE);
        } else {
            llDeleteAll.setVisibility(View.GONE);
            llDeleteSingle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static so other classes can change the banner; the work is posted to the activity's UI
     * thread, so any thread may call it. An instance must already have set the static views.
     * Values outside 0 to 3 change nothing.
     */
    public static void updateConnectionStatus(final int status) {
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

    /**
     * Static hook for deletions made elsewhere: true empties the shown list and hides the confirm
     * panel, false only redraws. Nothing happens until the list has been loaded.
     */
    public static void updateDeleteAllMessage(final boolean isDeleteAll) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listAdminMessage != null) {
                    if (isDeleteAll) {
                        listAdminMessage.clear();
                        adapterAdminMessage.notifyDataSetChanged();

                        flDeleteConfirming.setVisibility(View.GONE);
                    } else {
                        adapterAdminMessage.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    /**
     * Static hook for an incoming message, which is put at the top of the list before the adapter
     * redraws. Both the list and the adapter must already be set, and the adapter is set only
     * after a load that found messages.
     */
    public static void updateMoboMessage(final DBModelMoboMessage deMoboMessage) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Inserting at index 0 leaves the last element, and so the lLastTime cursor
                // source, unchanged; refresh appends at the end instead.
                listAdminMessage.add(0, deMoboMessage);
                adapterAdminMessage.notifyDataSetChanged();
            }
        });
    }

    // Method
    @SuppressWarnings("deprecation")
    public void initData() {
        // Prepares the screen when it is shown again: updates the banner, leaves delete mode,
        // marks the screen visible, hides the delete button, enables pull-to-refresh and reloads
        // group "2" messages synchronously. Unlike the handler, this path does not update
        // lLastTime.
        checkConnectionStatus();

        getButtonBackDeleteProcess();

        SessionManagement.getInstance().setAdminMoboVisible(true);

        llHeaderDelete.setVisibility(View.GONE);

        lvAdminMoboNotice.setPullRefreshEnable(true);

        List<DBModelMoboMessage> listMsgAll;
        try {
            ModelManagement.getInstance().updateDBChatMessage();

            listMsgAll = ModelManagement.getInstance().getListMoboMessage();

            listAdminMessage = new ArrayList<DBModelMoboMessage>();
            if (listMsgAll != null && !listMsgAll.isEmpty()) {
                for (DBModelMoboMessage msg_ : listMsgAll) {
                    if ("2".equals(msg_.getGroupId())) {
                        listAdminMessage.add(msg_);
                    }
                    Log.d(TAG, "Mobo message: " + msg_.toString());
                }

                // As in the handler, the adapter is replaced only when the source list is
                // non-empty.
                adapterAdminMessage = new AdapterMenuChatAdminMobo(MoboSDK.getInstance().getActivity(), listAdminMessage);
                lvAdminMoboNotice.setAdapter(adapterAdminMessage);
            }
        } catch (Exception e) {
            Log.e(TAG, "UPDATE_ADMIN_MESSAGE Error: " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles every click first, including clicks then dropped as rapid
        // repeats.
        super.onClick(v);
        // Clicks reported as rapid by SdkUtils.isRapidClick are ignored entirely.
        isMultiClick = SdkUtils.isRapidClick();
        if (!isMultiClick) {
            // Back and close act without any network check. Each delete action needs both a device
            // connection and a connected SmartfoxService, and is silently ignored otherwise.
            if (v == llHeaderBack) {
                getButtonBackProcess();

            } else if (v == llHeaderClose) {
                // Close ends the layer and resets the same flags that back resets, but opens no
                // game list.
                this.closeButtonPressed();
                SessionManagement.getInstance().setAdminMoboVisible(false);
                AdapterMenuChatAssistantMobo.isShowCheckView = false;
                AdapterMenuChatAssistantMobo.isShowCheckViewOK = false;
            } else if (v == llHeaderDelete) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonDeleteProcess();
                }
            } else if (v == llHeaderBackDeleting) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonBackDeleteProcess();
                }
            } else if (v == llDeleteSingleSub) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonDeleteSingleProcess();
                }

            } else if (v == llDeleteAll) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonDeleteAllProcess();
                }
            } else if (v == llDeleteAllSub) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    // The delete-all button and its sub-button lead to the same server delete,
                    // with no further confirmation.
                    getButtonDeleteAllProcess();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // The refresh work starts only after a 2000 ms delay.
        mLoadingHandler.postDelayed(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {

                // Fetches group "2" messages from the lLastTime cursor, but only when the device
                // is online and SmartfoxService is connected.
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    try {
                        ChatAPI.getInstance().getSystemMessages(lLastTime, "2", new ResultListener<String>() {
                            @Override
                            public void onSuccess(String s) {
                                try {
                                    ApiResponse response = vn.lanbevan.sdk.lib.Message.GSON.fromJson(s, ApiResponse.class);
                                    if ("1".equals(response.getCode())) {
                                        // The data field is RC4-decrypted with the chat model's
                                        // private key and parsed as a list of ModelMoboMessage;
                                        // each item's content is itself JSON for ModelChatContent.
                                        String decryptedData = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), response.getData().toString());

                                        Type type = new TypeToken<List<ModelMoboMessage>>() {}.getType();

                                        List<ModelMoboMessage> listMoboMessage = vn.lanbevan.sdk.lib.Message.GSON.fromJson(decryptedData, type);

                                        List<DBModelMoboMessage> listLastMoboMessage = new ArrayList<DBModelMoboMessage>();

                                        if (listMoboMessage != null && !listMoboMessage.isEmpty()) {
                                            for (ModelMoboMessage moboMessage : listMoboMessage) {
                                                ModelChatContent chatContent = vn.lanbevan.sdk.lib.Message.GSON.fromJson(moboMessage.getContent(), ModelChatContent.class);

                                                // The message text is URL-decoded as UTF-8, and each
                                                // message is saved to the database even if it is
                                                // already displayed.
                                                DBModelMoboMessage deModelMoboMessage = new DBModelMoboMessage(chatContent.getTime().longValue(), moboMessage.getUserId(), moboMessage.getFullname(), moboMessage.getAvatar(), chatContent.getRoomId(), URLDecoder.decode(chatContent.getMessage(), "UTF-8"), moboMessage.getTime(), chatContent.getChatId(), chatContent.getActivityType(), 1);
                                                // save to db
                                                ModelManagement.getInstance().addOrUpdateMoboMessage(deModelMoboMessage);

                                                // Duplicates are skipped through DBModelMoboMessage
                                                // equality; new messages are appended at the end.
                                                if (!listAdminMessage.contains(deModelMoboMessage)) {
                                                    listAdminMessage.add(deModelMoboMessage);
                                                }

                                            }
                                            // The cursor moves to the time of the list's last
                                            // item, normally the last appended message; an empty
                                            // reply skips this block and leaves lLastTime
                                            // unchanged.
                                            lLastTime = Long.valueOf(listAdminMessage.get(listAdminMessage.size() - 1).getTime());
                                            adapterAdminMessage.notifyDataSetChanged();
                                            onLoad();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "getSystemConversations Error: " + e.getMessage());
                                }
                            }

                            @Override
                            public void onFail(String s) {
                                onLoad();
                            }
                        });
                    } catch (Exception ex) {
                        // Silent
                    }
                }

                // Runs whether or not a request was sent, so the refresh indicator also stops when
                // offline; the callbacks call onLoad again when a reply arrives.
                onLoad();
            }
        }, 2000);
    }
}
