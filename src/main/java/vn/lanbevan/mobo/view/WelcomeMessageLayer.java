/*
 * Shows the post-login welcome banner, then hands over to the game flow and loads chat state. The
 * constructor adds a loading view and the inflated banner, reports the login, sizes the banner and
 * writes the greeting. After three seconds the loading animation starts and the greeting hides,
 * and frame callbacks queue a sync message. Its handler hides the dialog, connects or clears chat
 * by user and settings, retries pending channel and tracking reports, resets the layers and may
 * show a level upgrade prompt.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ChannelInfo;
import vn.lanbevan.mobo.model.LevelManager;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.BackgroundView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

public class WelcomeMessageLayer extends BaseLayer {

    private ImageView logoImage;
    private TextView welcomeText;
    private TextView welcomeUsernameText;
    private TextView welcomeMyText;
    DisplayMetrics metrics;
    float height, width;
    /**
     * The only code handleMessage acts on; messages with any other what value are ignored.
     */
    private final int syncMessageCode = 1000;

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the looper of the
     * thread that constructs this layer.
     */
    private Handler handler = new Handler() {
        private void trackChannel() {
            // pendingChannelUpdate is cleared only when updateChannel succeeds; after a failure it
            // stays set and the next sync message tries again.
            if (SdkUtils.pendingChannelUpdate) {
                String channel = ChannelInfo.getInstance().getChannel();
                MoboSDK.getInstance().moboTracking(MoboSDK.getInstance().getActivity(), 4);
                String referrer = SdkUtils.referrer;
                String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
                MoboAPI.getInstance().updateChannel(channel, referrer, token, new ResultListener<String>() {

                    @Override
                    public void onSuccess(String arg0) {
                        SdkUtils.pendingChannelUpdate = false;
                    }

                    @Override
                    public void onFail(String arg0) {
                    }
                });
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case syncMessageCode:

                    DialogManager.getInstance().hideDialog();
                    showLayerFlag = false;
                    ChatAPI.getInstance().createPrivateKey();
                    // Chat is connected only for an active user with the me button and
                    // always-enabled notifications; otherwise the stored chat state is cleared and
                    // no local data is loaded.
                    if (ModelMoboUserInfo.getInstance().isUserActive() && ModelNotificationSettings.getInstance().isMeButton() && ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
                    	SmartfoxService.connectSmartfox();
                        // Chat state is cleared when no chat user was recorded or the recorded one
                        // differs from the logged-in user, so a user switch starts from cleared
                        // data before loadLocalData reads the database. The same user keeps the
                        // data.
                        String previousUser = ModelMoboChat.getInstance().getCurrentChatUserId();
                        if (previousUser == null) {
                        	clearChatState();
                        } else if (!previousUser.equals(ModelMoboUserInfo.getInstance().getUserId())) {
                        	clearChatState();
                        }
                        loadLocalData();
                    } else {
                    	clearChatState();
                    }
                    
                    trackChannel();
                    sendAppsflyerData();
                    DialogManager.getInstance().resetLayers();
                    int level = LevelManager.getInstance().getLevel();
                    // An upgrade prompt appears only when the remind flag is set, the level is
                    // below 2 and the me button is enabled. The login flag in SdkUtils picks
                    // argument 0 when set and 1 otherwise.
                    if (SdkUtils.remindFlag && level < 2 && ModelNotificationSettings.getInstance().isMeButton()) {
                        if (SdkUtils.facebookLogin) {
                            DialogManager.getInstance().showLayer(new LevelUpgradeView(MoboSDK.getInstance().getActivity(), 0));
                        } else {
                            DialogManager.getInstance().showLayer(new LevelUpgradeView(MoboSDK.getInstance().getActivity(), 1));
                        }
                    }
                    // Reset after every sync, so a later sync picks 1 unless that flag is set
                    // again.
                    SdkUtils.facebookLogin = false;
                    break;
            }
        }
    };
    BackgroundView loadingView;

    public WelcomeMessageLayer(Context context) {
        super(context);
        loadingView = new BackgroundView(context);
        addView(loadingView);
        // Khởi tạo view sdk_mobo_layer_welcome_message
        parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_layer_welcome_message, null);
        addView(parentView);

        try {
            // Exceptions from the notify call are printed and ignored, so the banner still builds.
            MoboSDK.getInstance().onSdkNotify("LoginSDK", -3, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        initLayout();
        showLayerFlag = false;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loadingView.startAnimation(1, new BackgroundView.RenderListener() {

                    @Override
                    public void onFrame() {
                        // Queues one sync message per frame callback; the work then runs through
                        // handleMessage on the handler's looper instead of inside the render
                        // callback.
                        Message message = new Message();
                        message.what = syncMessageCode;
                        handler.sendMessage(message);
                    }
                });

                // INVISIBLE keeps the texts' space in the layout, so the banner does not shrink
                // while the animation runs.
                welcomeText.setVisibility(View.INVISIBLE);
                welcomeMyText.setVisibility(View.INVISIBLE);
                welcomeUsernameText.setVisibility(View.INVISIBLE);


            }
        }, 3000);
        // Color 0 is fully transparent, so the container draws no background behind the banner.
        DialogManager.getInstance().getKeyboardDialog().getLayerContainer().setBackgroundColor(0);
        if (DialogManager.getInstance().getKeyboardDialog() != null) {
            DialogManager.getInstance().getKeyboardDialog().refreshLayer();
        }
    }
    
    /**
     * Uses the physical horizontal dpi rather than the density bucket: px = round(dp * xdpi /
     * 160). With xdpi 320, 60 dp gives 120 px.
     */
    private int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}

    private void initLayout() {
        metrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);

        // The banner is 96% of the screen width in portrait and 80% otherwise, and both offsets
        // are 2% of the screen width. On a 1080-pixel-wide portrait screen: width 1036.8, left and
        // top 21.6.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {            
            width = (float) (metrics.widthPixels * 0.96f);
        } else {
            width = (float) (metrics.widthPixels * 0.8f);
        }
        
		// Decodes the bubble image at the default density and feeds its pixel height to dpToPx,
		// adding 16 dp of padding, or uses 60 dp when decoding gives null. Example at xdpi 320
		// with a 48-pixel image: 96 + 32 = 128.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        Bitmap image = BitmapFactory.decodeResource(MoboSDK.getInstance().getActivity().getResources(), R.drawable.sdk_mobo_bubblemobo_1_active, options);
        if (image == null) { 
        	height = dpToPx(60);
        } else {
        	height = dpToPx(image.getHeight()) + dpToPx(16);
        }
                
        DialogManager.getInstance().resizeLayer(metrics.widthPixels * 0.02f,
        		metrics.widthPixels * 0.02f, width, height);

        logoImage = (ImageView) parentView.findViewById(R.id.logo_image);
        welcomeText = (TextView) parentView.findViewById(R.id.welcome_text);
        welcomeUsernameText = (TextView) parentView.findViewById(R.id.welcome_text_username);
        welcomeMyText = (TextView) parentView.findViewById(R.id.welcome_text_mytext);

        notifyLogin(ModelMoboUserInfo.getInstance().getUserAccessToken());
        // Must follow the findViewById calls above, since it writes into those text views.
        updateWelcomeText();

        // Set size for image

        ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) logoImage.getLayoutParams();
        // The logo is a square 16 pixels shorter than the banner with 8-pixel left and top
        // margins, so a 128-pixel banner gives a 112 by 112 logo. These are raw pixels, not
        // converted through dpToPx.
        parms.width = parms.height = (int) height - 16;
        parms.leftMargin = 8; // margin left of logoImage
        parms.topMargin = 8; // margin top of logoImage
        logoImage.setLayoutParams(parms);
        
        SdkUtils.applyFontToTree(this.parentView);
    }

    /**
     * Refreshes the shared model, then loads each table that DatabaseService returns; a null list
     * skips only that table.
     */
    private void loadLocalData() {
        ModelManagement.getInstance().refresh();
        List<DBModelFriend> dbModelFriendList = DatabaseService.getAllFriend();
        if (dbModelFriendList != null) {
            ModelManagement.getInstance().loadFriendList(dbModelFriendList);
        }

        List<DBModelGroupMember> dbModelGroupMemberList = DatabaseService.getAllGroupMember();
        if (dbModelGroupMemberList != null) {
            ModelManagement.getInstance().loadGroupMemberList(dbModelGroupMemberList);
        }

        List<DBModelChatRecent> dbModelChatRecentList = DatabaseService.getAllChatRecent();
        if (dbModelChatRecentList != null) {
            ModelManagement.getInstance().loadChatRecentList(dbModelChatRecentList);
        }

        List<DBModelMoboAdmin> dbModelMoboAdminList = DatabaseService.getAllMoboAdmin();
        if (dbModelMoboAdminList != null) {
            ModelManagement.getInstance().loadMoboAdminList(dbModelMoboAdminList);
        }

        List<DBModelMoboMessage> dbModelMoboMessageList = DatabaseService.getAllMoboMessage();
        if (dbModelMoboMessageList != null) {
            ModelManagement.getInstance().loadMoboMessageList(dbModelMoboMessageList);
        }

    }
    
    /**
     * Resets the chat counters and the upload flag to "0" and records the current user as the chat
     * user, which is what the previous-user check reads on the next sync.
     */
    private void clearChatState() {
    	MoboSDK.getInstance().getDaoSession().clearData();
        ModelMoboChat.getInstance().updateNumberOfChat("0");
        ModelMoboChat.getInstance().updateNumberOfGMChat("0");
        ModelMoboChat.getInstance().updateCurrentChatUserId(ModelMoboUserInfo.getInstance().getUserId());
        ModelMoboChat.getInstance().updateUploadContact("0");
    }

    /**
     * Sends the stored tracking value only while the preference marker is empty and the value
     * itself is non-empty. The marker is set and the value emptied only when the response code
     * equals "500220"; any other response or a failure leaves both unchanged, so the next sync
     * sends again.
     */
    private void sendAppsflyerData() {
        String firedAppsflyer = Preference.getInstance().get("mobo_sdk_appsflyer");

        if (firedAppsflyer  == null || "".equals(firedAppsflyer)) {
            String appsflyer = ModelMoboUserInfo.getInstance().getAppsflyer();
            if (appsflyer != null && !"".equals(appsflyer)) {
                String token = ModelMoboUserInfo.getInstance().getUserAccessToken();
                MoboAPI.getInstance().trackAppsFlyer(appsflyer, token, new ResultListener<String>() {

                    @Override
                    public void onSuccess(String arg0) {
                        vn.lanbevan.sdk.lib.Message message = vn.lanbevan.sdk.lib.Message.GSON.fromJson(arg0, vn.lanbevan.sdk.lib.Message.class);
                        if (message != null) {
                            if ("500220".equals(message.getCode())) {
                                ModelMoboUserInfo.getInstance().setAppsflyer("");
                                Preference.getInstance().save("mobo_sdk_appsflyer", "1");
                            }
                        }

                    }

                    @Override
                    public void onFail(String arg0) {
                    }
                });
            }
        }
    }


    /**
     * nofify login for sdk
     *
     * @param accessToken
     */
    public void notifyLogin(String accessToken) {

        try {
            // The host activity must implement OnLoginListener. If it does not, the cast throws,
            // the exception is printed, and no login callback is made.
            OnLoginListener callback = (OnLoginListener) MoboSDK.getInstance().getActivity();
            callback.onLoginListener(accessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateWelcomeText() {
        // Active users get the greeting, a space and the highlighted name. Other users also get
        // the happy message and a blank placeholder line, with the name appended without a space.
        if (ModelMoboUserInfo.getInstance().isUserActive()) {
            String welcome = getContext().getResources().getString(R.string.layer_well_come_message_wellcome_no_replace)
                    + " " + getNameBoldWithColor("#ff6c00", ModelMoboUserInfo.getInstance().getSayHelloUser());
            welcomeUsernameText.setText(welcome);
            
        } else {
        	welcomeMyText.setText("                  ");
        	welcomeText.setText(getContext().getResources().getString(R.string.well_come_message_happy));

            String welcome = getContext().getResources().getString(R.string.layer_well_come_message_wellcome_not_active)
            		+ getNameBoldWithColor("#ff6c00", ModelMoboUserInfo.getInstance().getSayHelloUser());
            welcomeUsernameText.setText(welcome);
        }
        // The greeting is first set as plain text containing markup, then read back and parsed
        // with Html.fromHtml so the bold colored name renders. welcomeMyText goes through the same
        // parse.
        welcomeUsernameText.setText( Html.fromHtml(welcomeUsernameText.getText().toString()), TextView.BufferType.SPANNABLE);
        welcomeMyText.setText( Html.fromHtml(welcomeMyText.getText().toString()), TextView.BufferType.SPANNABLE);
    }
}
