package vn.lanbevan.mobo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.model.LevelManager;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonFactory;
import vn.lanbevan.mobo.sdk.chat.model.ModelChatMessageFroMeButton;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Menu or chat bubble drawn next to the floating button. Its overlay window is added once in the
 * constructor. After that it is only moved, and shown or hidden through rootView visibility.
 */
public class LeftMenuPopup extends View implements View.OnClickListener {

    private final ViewGroup mParentView;
    private final Context mContext;
    private final ViewGroup rootView;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    private RelativeLayout supportMenuItem;
    private RelativeLayout gameMenuItem;
    private RelativeLayout chatMenuItem;
    private RelativeLayout eventMenuItem;

    private ImageView chatButtonIcon;
    private ImageView gameButtonIcon;
    private ImageView accountButtonIcon;
    private LinearLayout chatBubbleLayout;
    private ImageView statusIcon;
    private TextView messageText;
    private ImageView arrowImage;
    private ResultListener<String> resultListener;
    private RelativeLayout bodyLayout;

    Logger mLogger = new Logger(SdkUtils.getSdkVersion());
    public Boolean animating = false;
    public Boolean isShown = false;
    public Boolean suppressed = false;
    private boolean isOpening = false;
    private boolean isClosing = false;
    private static Dialog confirmDialog = null;
    private boolean showBubble = true;
    public boolean bubbleShowing = false;

    public LeftMenuPopup(final Context context, ResultListener<String> resultListener) {
        super(context);
        mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());
        this.mContext = context;
        this.resultListener = resultListener;
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);


		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (RelativeLayout) mInflater.inflate(R.layout.me_menu_left, null);
        rootView.setVisibility(View.GONE);
		initView();
		initAction();


        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParentView = new FrameLayout(mContext);
        // The window exists from construction on. rootView is GONE again after attaching, so
        // nothing appears until showChatBubble.
        windowManager.addView(mParentView, layoutParams);
        mParentView.addView(rootView);
        rootView.setVisibility(View.GONE);
    }


    /**
     * Types other than CHAT, LOGOUT and LOGIN keep the current status icon. When the bubble is
     * already visible, the new text is swapped in only after the fade-out ends. Otherwise the raw
     * text is set directly, without HTML or emoticon conversion.
     */
    private void updateChatMessage(ModelChatMessageFroMeButton message) {
        final String messageString = message.getMessage();
        final String type = message.getType();

        if ("CHAT".equals(type)) {
            statusIcon.setImageResource(R.drawable.sdk_mobo_ico_tab_chat_up);
        } else if ("LOGOUT".equals(type)) {
            statusIcon.setImageResource(R.drawable.sdk_mobo_ico_stt_offline);
        } else if ("LOGIN".equals(type)) {
            statusIcon.setImageResource(R.drawable.sdk_mobo_ico_stt_online);
        }


        if (chatBubbleLayout.getVisibility() == View.VISIBLE) {
            final Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.sdk_mobo_chat_fade_in);
            final Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.sdk_mobo_chat_fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Spannable span = EmoticonFactory.getSmiledText(MoboSDK
                            .getInstance().getActivity(), Html.fromHtml(messageString), 20);
                    messageText.setText(span);

                    messageText.startAnimation(fadeInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            messageText.startAnimation(fadeOutAnimation);

        } else {
            messageText.setText(message.getMessage());
        }
    }

    /**
     * For example, at density 2.0, 110 dp gives 220 px.
     */
    private float dpToPx(int dp) {
        float px = dp * getResources().getDisplayMetrics().density;
        return px;
    }

    private void initView() {
        supportMenuItem = (RelativeLayout) rootView.findViewById(R.id.popup_chat_support_left);
        gameMenuItem = (RelativeLayout) rootView.findViewById(R.id.popup_game_left);
        chatMenuItem = (RelativeLayout) rootView.findViewById(R.id.popup_chat_left);
		eventMenuItem = (RelativeLayout) rootView.findViewById(R.id.popup_event_left);

        chatButtonIcon = (ImageView) rootView.findViewById(R.id.image_chat_mebutton);
        gameButtonIcon = (ImageView) rootView.findViewById(R.id.image_game_mebutton);
        accountButtonIcon = (ImageView) rootView.findViewById(R.id.image_account_mebutton);
        chatBubbleLayout = (LinearLayout) rootView.findViewById(R.id.layout_chat_left);
        bodyLayout = (RelativeLayout) rootView.findViewById(R.id.layout_body);

        statusIcon = (ImageView) chatBubbleLayout.findViewById(R.id.img_status);
        messageText = (TextView) chatBubbleLayout.findViewById(R.id.tv_mess_chat);

        arrowImage = (ImageView) rootView.findViewById(R.id.imageView4);

		// Each menu entry is hidden when its setting is off. The listener is still attached, but a
		// GONE view never receives taps.
		if (!ModelNotificationSettings.getInstance().isEvent()) {
			eventMenuItem.setVisibility(View.GONE);
		}
		if (!ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
            chatMenuItem.setVisibility(View.GONE);
        }
		if (!ModelNotificationSettings.getInstance().isGame()) {
            gameMenuItem.setVisibility(View.GONE);
        }
		if (!ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
            supportMenuItem.setVisibility(View.GONE);
        }
    }

	private void initAction() {
		eventMenuItem.setOnClickListener(this);
        chatBubbleLayout.setOnClickListener(this);
        supportMenuItem.setOnClickListener(this);
        gameMenuItem.setOnClickListener(this);
        chatMenuItem.setOnClickListener(this);


    }

    private void clearMessage() {
        messageText.setText("");
    }


    /**
     * Runs only while no animation is playing, and either nothing is opening yet or an
     * unread-message update arrives. isOpening is cleared only by the end of hide, resetState or
     * resetParams.
     */
    public void showChatBubble(WindowManager.LayoutParams mainLayoutParam, Boolean isUnreadMessage, final ModelChatMessageFroMeButton message, Boolean showAnimation) {
        if (!animating && (!isOpening || isUnreadMessage)) {
            isOpening = true;
            final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_in_left);

            WindowManager wm = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // The popup starts 110 dp left of the button and is clamped so that 300 dp fit before
            // the right screen edge. For example, at density 2, width 1080 and button x 900: 900 -
            // 220 = 680, which is above 1080 - 600 = 480, so x becomes 480. Only the right edge is
            // clamped.
            layoutParams.x = mainLayoutParam.x - (int) dpToPx(110);

            if (layoutParams.x > (width - (int) dpToPx(300))) {
                layoutParams.x = width - (int) dpToPx(300);
            }


            layoutParams.y = mainLayoutParam.y;
            windowManager.updateViewLayout(mParentView, layoutParams);


            final Handler handler = new Handler();
            chatBubbleLayout.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            bodyLayout.setVisibility(View.VISIBLE);
            // Menu path. The bubble is hidden, and the open animation starts 100 ms later, but
            // only if the popup is not suppressed and the button layer is still flagged as shown.
            if (!isUnreadMessage) {
                chatBubbleLayout.setVisibility(View.GONE);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Clearing showBubble means a message that arrives while the menu is open
                        // does not switch it to bubble-only.
                        animating = true;
                        showBubble = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                        isShown = true;
                        isClosing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!suppressed && DialogManager.layerFlag) {
                            rootView.setVisibility(View.VISIBLE);
                            rootView.startAnimation(animation);
                        }

                    }
                }, 100);

            } else {
                // With showAnimation, all flags are reset and showBubble is cleared. This call
                // then only hides the bubble and leaves the popup ready to open again.
                if (showAnimation) {
                    animating = false;
                    isOpening = false;
                    isShown = false;
                    showBubble = false;
                }

                // "NON_UNREAD" messages never show the bubble.
                if ("NON_UNREAD".equals(message.getType())) {
                    showBubble = false;
                }


                // Bubble-only view, with the arrow and body hidden. Text and visibility are
                // applied 100 ms later.
                if (showBubble) {
                    bubbleShowing = true;
                    arrowImage.setVisibility(View.GONE);
                    bodyLayout.setVisibility(View.GONE);

                    final Handler handler2 = new Handler();

                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateChatMessage(message);
                            rootView.setVisibility(View.VISIBLE);
                            isShown = true;
                        }
                    }, 100);
                } else {
                    chatBubbleLayout.setVisibility(View.GONE);
                }
            }


        }
    }

    /**
     * Only one close can run at a time. The call is ignored while hidden or while any animation
     * plays. The flags reset at the end of the animation, not at the start.
     */
    public void hide() {
        if (rootView.getVisibility() == View.VISIBLE && !isClosing && !animating) {
            isClosing = true;

            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_out_left);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rootView.setVisibility(View.GONE);
                    animating = false;
                    isShown = false;
                    isOpening = false;
                    isClosing = false;
                    showBubble = true;
                    bubbleShowing = false;

                    clearMessage();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            rootView.startAnimation(animation);
        }
    }


    /**
     * Every tap first resets layers and refreshes the account level over the network. The tapped
     * item is acted on only in onSuccess. On failure, only the waiting dialog is hidden and the
     * tap has no further effect.
     */
    @Override
    public void onClick(View view) {
        DialogManager.getInstance().resetLayers();
        SdkUtils.showWaitingDialog();
        MoboAPI.getInstance().checkLevel(ModelMoboUserInfo.getInstance().getUserAccessToken(), new ResultListener<String>() {
            @Override
            public void onFail(String result) {
                SdkUtils.hideWatingDialog();
            }

            @Override
            public void onSuccess(String result) {
                Message message = Message.fromJson(result, Message.class);
                ModelAuthorizeFacebook modelAuthorizeFacebook = message.getDataObject(ModelAuthorizeFacebook.class);

                ModelMoboUserInfo.getInstance().setAccountLevel(modelAuthorizeFacebook.getLevel());
                LevelManager.getInstance().setLevel(modelAuthorizeFacebook.getLevel());

                if (view == eventMenuItem) {
                    // confirmDialog is static and shared by all instances. While it is showing,
                    // tapping an item does not open anything.
                    if (confirmDialog == null || !confirmDialog.isShowing()) {
                        resultListener.onSuccess("");
                        DialogManager.getInstance().showGameList(2);
                    }
                } else if (view == chatBubbleLayout) {
                    if (ModelMoboUserInfo.getInstance().isUserActive()) {
                        if (ModelNotificationSettings.getInstance().isMeButton()) {
                            if (!ModelMoboChat.getInstance().isLogin() && !SmartfoxService
                                    .isConnected()) {
                                if (ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
                                    SmartfoxService.connectSmartfox();
                                }
                            }

                        }
                    }

                    if (confirmDialog == null || !confirmDialog.isShowing()) {
                        resultListener.onSuccess("");
                        DialogManager.getInstance().showGameList(1);
                    }
                } else if (view == supportMenuItem) {
                    if (ModelMoboUserInfo.getInstance().isUserActive()) {
                        if (ModelNotificationSettings.getInstance().isMeButton()) {

                            if (!ModelMoboChat.getInstance().isLogin() && !SmartfoxService
                                    .isConnected()) {
                                if (ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
                                    SmartfoxService.connectSmartfox();
                                }
                            }

                        }
                    }
                    if (ModelMoboUserInfo.getInstance().isUserActive()) {
                        if (ModelMoboChat.getInstance().isChatMaintain()) {
                            if (DialogManager.getInstance().canShowLayer()) {
                                resetState();
                                resultListener.onSuccess("");
                                DialogManager.getInstance().showGameList(-1);
                            }
                        } else {
                            // An empty or null support user id shows the network-failure dialog.
                            // That dialog is rebuilt whenever it is not showing.
                            String otherId = ModelMoboChat.getInstance().getModelSupportUser().getUserId();
                            if (otherId == null || otherId.isEmpty()) {
                                resetState();
                                if (confirmDialog == null || !confirmDialog.isShowing()) {
                                    final Resources resource = MoboSDK.getInstance().getActivity().getResources();
                                    confirmDialog = DialogManager.getInstance().createOkDialog(resource.getString(R.string.error_dialog_network_fail), resource.getString(R.string.common_title_report), resource.getString(R.string.common_title_ok));
                                }
                                if (!confirmDialog.isShowing()) {
                                    confirmDialog.show();
                                }
                            } else {
                                // With no connection or no chat login, the same dialog is shown
                                // instead of the list.
                                if (!SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) || !ModelMoboChat.getInstance().isLogin()) {
                                    resetState();
                                    if (confirmDialog == null || !confirmDialog.isShowing()) {
                                        final Resources resource = MoboSDK.getInstance().getActivity().getResources();
                                        confirmDialog = DialogManager.getInstance().createOkDialog(resource.getString(R.string.error_dialog_network_fail), resource.getString(R.string.common_title_report), resource.getString(R.string.common_title_ok));
                                    }
                                    if (!confirmDialog.isShowing()) {
                                        confirmDialog.show();
                                    }
                                } else {
                                    if (DialogManager.getInstance().canShowLayer()) {
                                        resetState();
                                        resultListener.onSuccess("");
                                        DialogManager.getInstance().showGameList(-1);
                                    }
                                }
                            }
                        }
                    } else {
                        if (DialogManager.getInstance().canShowLayer()) {
                            resetState();
                            resultListener.onSuccess("");
                            DialogManager.getInstance().showGameList(-1);
                        }
                    }
                } else if (view == gameMenuItem) {
                    resultListener.onSuccess("");
                    DialogManager.getInstance().showGameList(0);
                } else if (view == chatMenuItem) {
                    if (DialogManager.getInstance().canShowLayer()) {
                        resetState();
                        resultListener.onSuccess("");
                        DialogManager.getInstance().showGameList(1);
                    }
                }
                SdkUtils.hideWatingDialog();
            }
        });
    }

    /**
     * Clears the flags only, including suppressed. Visibility and message text are left as they
     * are.
     */
    public void resetParams() {
        animating = false;
        isShown = false;
        suppressed = false;
        isOpening = false;
        isClosing = false;
    }

    /**
     * Hides the popup and clears the text right away, without animation. Unlike resetParams, it
     * leaves suppressed and isClosing unchanged.
     */
    public void resetState() {
        bubbleShowing = false;
        animating = false;
        isShown = false;
        rootView.setVisibility(View.GONE);
        isOpening = false;
        showBubble = true;
        clearMessage();
    }
}
