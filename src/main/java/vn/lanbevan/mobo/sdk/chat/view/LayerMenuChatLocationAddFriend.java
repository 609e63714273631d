/*
 * Shows nearby users as friend suggestions, fetched page by page from the device's location. The
 * constructor sets up state and views, wires the retry button, the no-location panel and the
 * load-more list, then requests page 0. getListFriendSuggest sends the current coordinates to the
 * server and asks for a page of suggestions. It decrypts and parses the page, then either replaces
 * or extends listFriendTotal before rebuilding the adapter. The response code decides between
 * showing the list, the empty view, an error dialog or a maintenance flag. onLoadMore advances
 * nPages after a delay to fetch the next page, while retry reloads page 0.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.ApiResponse;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatAddFriendLocation;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriendSuggest;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.LoadMoreListViewFriend;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class LayerMenuChatLocationAddFriend extends RelativeLayout implements View.OnClickListener, LoadMoreListViewFriend.LoadMoreListViewListener {

    private static String TAG = "LayerMenuChatLocationAddFriend";
    private static Logger mLogger = new Logger(SdkUtils.getSdkVersion());

    private Button btnRetry;
    private LinearLayout llEmptyView;
    private LinearLayout llNoGPSView;
    /**
     * Static, so all instances share the adapter and the list view. Each constructor's
     * initControls replaces the list view, and the static fillListFriendInAdapter works on
     * whichever instance set it last.
     */
    private static AdapterMenuChatAddFriendLocation adapterFriendLocation;
    private static LoadMoreListViewFriend lvLocationFriends;

    private boolean isMultiClick;

    /**
     * Also static; recreated by each instance's initVariables and used only to delay load-more
     * requests.
     */
    private static Handler mLoadingHandler;
    /**
     * Index of the last page requested; it starts at 0 and only onLoadMore increments it.
     */
    private int nPages;
    //So luong friend tren mot page
    private static int NUMBER_OF_FRIEND_IN_A_PAGE = 10;
    /**
     * Suggestions accumulated across pages; page 0 replaces its contents and later pages append to
     * it.
     */
    List<ModelFriendSuggest> listFriendTotal;


    public LayerMenuChatLocationAddFriend(Context context) {
        super(context);
        mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());

        LayoutInflater
                .from(context)
                .inflate(R.layout.sdk_mobo_menu_chat_friends_location, this);

        initViews();
        initVariables();
        initControls();
        initAction();

        // Page 0 is the initial load; initVariables must run first so that nPages and
        // listFriendTotal exist.
        getListFriendSuggest(nPages);
    }

    // =======================================================================================


    private static void fillListFriendInAdapter(List<ModelFriendSuggest> listFriend) {
        // A new adapter is created on every call rather than updating the old one, which resets
        // the scroll position. The paging branch restores that position afterwards.
        adapterFriendLocation = new AdapterMenuChatAddFriendLocation(MoboSDK.getInstance().getActivity(), listFriend);
        lvLocationFriends.setAdapter(adapterFriendLocation);

        SdkUtils.hideWatingDialog();
    }


    // =========================================================================================

    // #=====================#
    // # Get list of friends #
    // #=====================#

    /**
     * Get data from friend location API
     */


    private void getListFriendSuggest(final int pageNumber) {

        String latitude;
        String longitude;
        try {
            // Coordinates come from ChatUtils; if either is null, the no-location panel is shown
            // instead of making any request.
            longitude = ChatUtils.getLongitude(MoboSDK.getInstance().getActivity());
            latitude = ChatUtils.getLatitude(MoboSDK.getInstance().getActivity());



            if (longitude != null && latitude != null) {

                // The waiting dialog is dismissed before the two requests go out. The location
                // update is sent without waiting for its result, which is only logged, and the
                // suggestion request follows immediately.
                SdkUtils.hideWatingDialog();

                //update to server
                ChatAPI.getInstance().updateLocation(longitude, latitude, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String responseBody) {
                        Log.d(TAG, "updateLocation: " + responseBody);
                    }

                    @Override
                    public void onFail(String responseError) {
                    }
                });

                //get friend suggest

                ChatAPI.getInstance().friendSuggest(pageNumber, latitude, longitude,-2, new ResultListener<String>() {
                    // The response is handled by its code. "1" carries an encrypted page, "-12"
                    // and "-1000" are server errors, and "0" and "2" mean no data; other codes
                    // change nothing.
                    @Override
                    public void onSuccess(String responseBody) {
                        try {
                            ApiResponse apiResponse = Message.GSON.
                                    fromJson(responseBody, ApiResponse.class);

                            if ("1".equals(apiResponse.getCode())) {



                                // The payload is RC4-decrypted with ModelMoboChat's private key
                                // and parsed through a TypeToken into the suggestion list.
                                String decryption = SecurityUtils.decryptRC4(
                                        ModelMoboChat.getInstance().getPrivateKey(),
                                        apiResponse.getData().toString());

                                Type listType = new TypeToken<List<ModelFriendSuggest>>(){}.getType();
                                List<ModelFriendSuggest> list =
                                        Message.GSON.fromJson(decryption, listType);

                                //----------------------------------------------------------------    //
                                // Store the current position of the ListView for display completely
                                // at the moment
                                //----------------------------------------------------------------
                                int currPosition = lvLocationFriends.getFirstVisiblePosition();
                                //----------------------------------------------------------------

                                if (pageNumber == 0) {

                                    // A null first page leaves the previous list and views
                                    // unchanged.
                                    if (list != null) {
                                        listFriendTotal.clear();
                                        listFriendTotal.addAll(list);

                                        // The adapter is bound to the page list itself rather than
                                        // listFriendTotal; both hold the same items at this point.
                                        fillListFriendInAdapter(list);

                                        //if current friends in view is less than number per page,
                                        //make the ListView could not be loaded more
                                        if (list.size() < NUMBER_OF_FRIEND_IN_A_PAGE) {
                                            // A short first page means no further pages. With 10
                                            // per page, 7 results turn off pull-to-load, while
                                            // exactly 10 keep it on.
                                            lvLocationFriends.setPullLoadEnable(false);
                                        }

                                        //-----------------------------------
                                        // Friends list is not empty now
                                        // Show the list
                                        //-----------------------------------
                                        if (listFriendTotal != null && listFriendTotal.size() > 0) {
                                            // The total was just filled from this page, so the
                                            // list appears whenever page 0 had rows. An empty page
                                            // 0 leaves visibility as it was.
                                            llNoGPSView.setVisibility(View.GONE);
                                            llEmptyView.setVisibility(View.GONE);
                                            lvLocationFriends.setVisibility(View.VISIBLE);
                                        }
                                    }

                                } else if (pageNumber > 0) {

                                    // Later pages append to the running total and rebind the whole
                                    // total. For example, page 2 with 5 rows after two full pages
                                    // gives an adapter of 25 items.
                                    listFriendTotal.addAll(list);

                                    fillListFriendInAdapter(listFriendTotal);

                                    // Restores the first visible row captured before rebinding, so
                                    // the user stays where they were.
                                    lvLocationFriends.setSelection(currPosition);

                                    // Later pages stop on the server's last-page flag, whereas
                                    // page 0 decides by page size.
                                    if (apiResponse.isLastPage()) {
                                        lvLocationFriends.setPullLoadEnable(false);
                                    }
                                } else {
                                    // Negative page numbers show the empty view and hide the list.
                                    SdkUtils.hideWatingDialog();
                                    llEmptyView.setVisibility(View.VISIBLE);
                                    llNoGPSView.setVisibility(View.GONE);
                                    lvLocationFriends.setVisibility(View.GONE);

                                }
                            }
                            // Cannot find api F_FRIEND_SUGGEST
                            else if ("-12".equals(apiResponse.getCode())) {
                                // A missing API is logged to the remote logger and reported in an
                                // OK dialog built from string resources.
                                mLogger
                                        .e(TAG, "Cannot find api F_FRIEND_SUGGEST [Code = -12]");

                                SdkUtils.hideWatingDialog();

                                String title = MoboSDK.getInstance()
                                        .getActivity()
                                        .getResources()
                                        .getString(R.string.error_dialog_title);
                                String btn = MoboSDK.getInstance()
                                        .getActivity()
                                        .getResources()
                                        .getString(R.string.error_dialog_button);
                                String msg = MoboSDK.getInstance()
                                        .getActivity()
                                        .getResources()
                                        .getString(R.string.error_server_not_found_api);
                                DialogManager
                                        .getInstance()
                                        .createOkDialog(msg, title, btn)
                                        .show();
                            }
                            // Server is maintaining
                            else if ("-1000".equals(apiResponse.getCode())) {
                                mLogger.e(LayerMenuChatLocationAddFriend.TAG, "Server maintain [Code = -1000]");
                                // Maintenance is only recorded on the shared ModelMoboChat state,
                                // together with the server's message; no view here changes.
                                ModelMoboChat.getInstance().setIsChatMaintain(true);
                                ModelMoboChat.getInstance().setChatMaintainMessage(apiResponse.getMessage());
                            } else if ("0".equals(apiResponse.getCode()) || "2".equals(apiResponse.getCode())) {

                                // Codes "0" and "2" both show the empty view without touching the
                                // no-location panel.
                                Log.w(TAG, "~> Data empty");
                                SdkUtils.hideWatingDialog();
                                llEmptyView.setVisibility(View.VISIBLE);
                                lvLocationFriends.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // Failures in decrypting or parsing end here, with the dialog hidden
                            // and the views unchanged.
                            SdkUtils.hideWatingDialog();

                            Log.e(TAG, "friendSuggest Error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFail(String responseError) {
                        // A request failure only hides the dialog; the list keeps its previous
                        // contents.
                        SdkUtils.hideWatingDialog();
                    }
                });

            } else {
                // Without coordinates, the no-location panel replaces the list; tapping it opens
                // system settings through onClick.
                SdkUtils.hideWatingDialog();

                //No GPS
                llEmptyView.setVisibility(View.GONE);
                llNoGPSView.setVisibility(View.VISIBLE);
                lvLocationFriends.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            // Errors while reading the location likewise only hide the dialog.
            SdkUtils.hideWatingDialog();
        }
    }


    // =========================================================================================


    private void initAction() {

        // The retry button and the no-location panel both route to onClick, which tells them apart
        // by reference.
        btnRetry.setOnClickListener(this);
        llNoGPSView.setOnClickListener(this);

        // Registers this view for load-more events and shows the pull footer; later responses
        // disable it when no more pages exist.
        lvLocationFriends.setPullListViewListener(this);  // Enabled load more list view
        lvLocationFriends.setPullLoadEnable(true);  // Set loading being visible
    }

    private void initControls() {
        llEmptyView = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_location_empty_view);
        llNoGPSView = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_location_no_gps);
        lvLocationFriends = (LoadMoreListViewFriend) findViewById(R.id.sdk_mobo_menu_chat_friends_location_lv_friend_nearby);
        btnRetry = (Button) findViewById(R.id.sdk_mobo_menu_chat_friends_location_btn_retry);
    }

    private void initViews() {

    }

    private void initVariables() {

        isMultiClick = false;

        // Creating the handler here ties it to the looper of the thread running the constructor,
        // so delayed load-more work runs on that thread.
        mLoadingHandler = new Handler();
        nPages = 0;
        listFriendTotal = new ArrayList<>();
    }

    // ===========================================================================================

    /****************************************************************
     *                    Handling touch events                     *
     ****************************************************************/

    @Override
    public void onClick(View v) {

        // Rapid repeated taps are dropped; the flag is recomputed on every click.
        isMultiClick = SdkUtils.isRapidClick();

        if (!isMultiClick) {
            // =====================
            // Retry button clicked
            // =====================
            if (v == btnRetry) {
                // Retry reloads page 0 only when there is a network connection and the
                // SmartfoxService connection is up; otherwise the tap does nothing.
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    getListFriendSuggest(0);
                }
            }
            // ========================
            // No GPS layout clicked
            // ========================
            else if (v == llNoGPSView) {
                // Opens the general settings screen with request code 0; the result is not handled
                // in this class.
                MoboSDK.getInstance()
                        .getActivity()
                        .startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
            }
        }
    }


    // =======================================================================================================
    @Override
    public void onLoadMore() {
        // Delay load more data loading event in 2 (s)
        mLoadingHandler.postDelayed(new Runnable() {
            // Runs 2000 ms after the load-more event.
            @Override
            public void run() {

                // nPages rises only when connected, so after page 0 the first successful load-more
                // asks for page 1. While offline, the same page number is tried on the next
                // attempt.
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {

                    nPages++;
                    Log.d(TAG, "Number of friend pages: " + nPages);
                    getListFriendSuggest(nPages);
                }

                // The footer is reset whether or not a request was made, and before any response
                // arrives.
                lvLocationFriends.stopLoadMore();
            }
        }, 2000);
    }
}
