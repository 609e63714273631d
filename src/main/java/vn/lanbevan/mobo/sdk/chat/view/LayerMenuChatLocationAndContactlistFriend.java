/*
 * Hosts a two-tab add-friend panel in a dialog layer sized to 90% of the activity's screen.
 * Depending on the selected tab, it swaps one of two child layouts into a shared content
 * container. The constructor inflates the layout, finds views, wires listeners and then selects
 * the requested tab; initData repeats the connection refresh and the tab selection when the layer
 * is shown again. The connection banner lives in static fields, so the static
 * updateConnectionStatus can be called from outside without an instance, and it always posts its
 * work to the UI thread. Back and close both clear the session's add-friend-visible flag before
 * leaving.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.BaseLayer;

public class LayerMenuChatLocationAndContactlistFriend extends BaseLayer implements View.OnClickListener {

    /**
     * layoutContent receives whichever tab layout is active and is emptied on every tab switch.
     */
    private RelativeLayout layoutTabLocation, layoutTabMoboId, layoutContent;

    private ImageView imgLocation, imgContact;

    private TextView tvLocation, tvContact, tvHeaderTitle;

    private LinearLayout backBtn;
    private LinearLayout imgCloseWindow;

    /**
     * Static so updateConnectionStatus can reach the banner without an instance; each new
     * instance's initViews overwrites them, so the most recently built layer owns the banner.
     */
    private static TextView tvConnectionStatus;
    private static RelativeLayout rlConnectionStatus;

    /**
     * Cached tab contents: the ID tab layout is reused across switches, while the location layout
     * is rebuilt on every selection.
     */
    private RelativeLayout contentLocation, contentMoboID;

    /**
     * 0 selects the ID-search tab and 1 the location tab; any other value leaves the content area
     * empty with both tabs unhighlighted.
     */
    private int currentSelectTab = 0;
    private Context context;

//---------------------------------------------------------------------------------------------
//									Constructor Functions
//---------------------------------------------------------------------------------------------

    public LayerMenuChatLocationAndContactlistFriend(Context context, int currentSelectTab) {
        super(context);
        Log.d("new", "DEV LayerMenuChatLocationAndContactlistFriend");
        // Marks the add-friend screen as visible in the shared session before building views; back
        // and close reset it to false.
        SessionManagement.getInstance().setAddMoreFriendVisible(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        parentView = inflater.inflate(R.layout.sdk_mobo_chat_near_friend, null);
        addView(parentView);
        this.currentSelectTab = currentSelectTab;

        // Assigned before initAction and setTabSelection, which both read context to load strings
        // and build tab layouts.
        this.context = context;

        // Order matters: initViews binds the views that initAction and setTabSelection then use.
        initViews();
        initAction();
        setTabSelection(this.currentSelectTab);
    }

//---------------------------------------------------------------------------------------------
//									Initialize Functions
//---------------------------------------------------------------------------------------------

    private void initAction() {
        layoutTabMoboId.setOnClickListener(this);
        layoutTabLocation.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        imgCloseWindow.setOnClickListener(this);
        tvHeaderTitle.setText(context.getResources().getString(R.string.menu_chat_add_friend_title));
        // Runs here, after initViews has bound the static banner views it updates.
        checkConnectionStatus();
    }

    private void initViews() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For a 1080x1920 display the layer is 972x1728, offset by x = 540 - 486 = 54 and y = 960
        // - 864 = 96, which centres it.
        int width = (int) (displayMetrics.widthPixels * 0.9);
        int height = (int) (displayMetrics.heightPixels * 0.9);
        int x = displayMetrics.widthPixels / 2 - width / 2;
        int y = displayMetrics.heightPixels / 2 - height / 2;
        DialogManager.getInstance().resizeLayer(x, y, width, height);
        layoutTabLocation = (RelativeLayout) parentView.findViewById(R.id.layout_location);
        imgLocation = (ImageView) layoutTabLocation.findViewById(R.id.img_location);
        tvLocation = (TextView) layoutTabLocation.findViewById(R.id.tv_location);

        layoutTabMoboId = (RelativeLayout) parentView.findViewById(R.id.layout_contact);
        imgContact = (ImageView) layoutTabMoboId.findViewById(R.id.img_contact_list);
        tvContact = (TextView) layoutTabMoboId.findViewById(R.id.tv_contact);

        layoutContent = (RelativeLayout) parentView.findViewById(R.id.layout_contents);

        backBtn = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
        imgCloseWindow = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
        tvHeaderTitle = (TextView) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);

        // Looked up on this layer rather than parentView, and stored in the static banner fields.
        rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
        tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);
    }

//---------------------------------------------------------------------------------------------
//									Business	Functions
//---------------------------------------------------------------------------------------------

    private void resetStandardView() {
        // Detaches the previous tab's content and resets both icons and labels to the unselected
        // look, so setTabSelection only has to highlight one tab.
        layoutContent.removeAllViews();
        imgContact.setImageResource(R.drawable.sdk_mobo_ico_tab_left_addid_down);
        imgLocation.setImageResource(R.drawable.sdk_mobo_ico_tab_left_suggest_down);
        tvContact.setTextColor(Color.parseColor("#494949"));
        tvLocation.setTextColor(Color.parseColor("#494949"));
    }

    private void setTabSelection(int nTab) {
        resetStandardView();
        switch (nTab) {
            case 0:
                imgContact.setImageResource(R.drawable.sdk_mobo_ico_tab_left_addid_up);
                tvContact.setTextColor(Color.parseColor("#DF7401"));
                // The first selection builds the ID tab; later selections reuse it and call its
                // initData, which clears its search field and hides earlier results.
                if (contentMoboID == null) {
                    contentMoboID = new LayerMenuChatMoboIDAddFriend(context);
                } else {
                    ((LayerMenuChatMoboIDAddFriend) contentMoboID).initData();
                }
                layoutContent.addView(contentMoboID);
                break;

            case 1:
                // nearby friends
                imgLocation.setImageResource(R.drawable.sdk_mobo_ico_tab_left_suggest_up);
                tvLocation.setTextColor(Color.parseColor("#DF7401"));
                // The waiting dialog is shown only the first time this tab is built, but a fresh
                // location layout is created on every selection.
                if (contentLocation == null) {
                    SdkUtils.showWaitingDialog();
                }
                contentLocation = new LayerMenuChatLocationAddFriend(context);
                layoutContent.addView(contentLocation);
                break;
            default:
                break;
        }
        // Reapplied after every switch because new child views were just added to the tree.
        SdkUtils.applyFontToTree(parentView);
    }

    /**
     * Status 0 shows the lost-connection notice, 1 the connected notice and 2 the connecting
     * notice; 3 hides the banner, and any other value does nothing. Nothing happens while the user
     * is inactive. The work is posted to the UI thread, so background callers may use this, but it
     * depends on an instance having already bound the static banner views.
     */
    public static void updateConnectionStatus(final int status) {
        if (ModelMoboUserInfo.getInstance().isUserActive()) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switch (status) {
                        case 0:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_lost_connection));
                            break;

                        case 1:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_connected));
                            break;

                        case 2:
                            rlConnectionStatus.setVisibility(View.VISIBLE);
                            tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_connecting));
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

    private void checkConnectionStatus() {
        try {
            // Maps the chat model's current status onto the banner. For status 1 the connected
            // notice is shown and then hidden 2000 ms later through a post on the banner view. Any
            // exception is swallowed and leaves the banner as it was.
            switch (ModelMoboChat.getInstance().getConnectionStatus()) {
                case 0:
                    updateConnectionStatus(0);
                    break;

                case 1:
                    updateConnectionStatus(1);
                    rlConnectionStatus.postDelayed(new Runnable() {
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
        } catch (Exception ex) {
        }
    }

//---------------------------------------------------------------------------------------------
//									Callback	Functions
//---------------------------------------------------------------------------------------------

    public void initData() {
        // Re-syncs the banner and the session flag and rebuilds the tab. Clicks never change
        // currentSelectTab, so this always returns to the tab passed to the constructor.
        updateConnectionStatus(ModelMoboChat.getInstance().getConnectionStatus());
        SessionManagement.getInstance().setAddMoreFriendVisible(true);
        setTabSelection(currentSelectTab);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == layoutTabMoboId) {
            setTabSelection(0);

        } else if (v == layoutTabLocation) {
            // Clears the ID-search flag before leaving that tab, so a later back press does not
            // try to hide its keyboard.
            SessionManagement.getInstance().setIsSearchMoboAdminVisible(false);
            setTabSelection(1);

        } else if (v == backBtn) {
            // While the ID-search tab is showing, its keyboard is hidden through updateBackButton
            // before returning to the game list.
            if (SessionManagement.getInstance().isSearchMoboAdminVisible()) {
                LayerMenuChatMoboIDAddFriend.updateBackButton();
            }
            SessionManagement.getInstance().setAddMoreFriendVisible(false);
            DialogManager.getInstance().showGameList(1);
        } else if (v == imgCloseWindow) {
            SessionManagement.getInstance().setAddMoreFriendVisible(false);
            closeButtonPressed();
        }
    }

}
