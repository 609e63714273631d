package vn.lanbevan.mobo.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;

/**
 * Floating button shown in its own overlay window. The window holds mParentView, not this View, so
 * show, showAndUpdate and hide all act on that wrapper.
 */
public class MeButtonPopup extends View {

    public ImageView meButton;
    public static String NOTIFY_MESSAGE_KEY = "SDKMoboNotifyMessage";
    public Boolean isActive = false;
    private final ViewGroup rootView;
    private RelativeLayout leftNotifyLayout;
    private RelativeLayout rightNotifyLayout;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Animation vibrateAnim;
    private Boolean vibrateEnabled = false;
    private TextView leftCountText;
    private TextView rightCountText;
    public final ViewGroup mParentView;
    private final Context mContext;
    private RelativeLayout backgroundLayout;


    public MeButtonPopup(final Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        this.mContext = context;

        // TYPE_PHONE makes an overlay above the app. FLAG_NOT_FOCUSABLE leaves key input with the
        // window underneath. With TOP|LEFT gravity, x and y are offsets from the screen's top-left
        // corner.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (RelativeLayout) mInflater.inflate(R.layout.me_button, null);
        initView();

        initAction();

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window manager attaches this wrapper, so rootView stays inside one parent across
        // repeated add and remove calls.
        mParentView = new FrameLayout(mContext);
        mParentView.addView(rootView);

        vibrateAnim = AnimationUtils.loadAnimation(mContext, R.anim.sdk_mobo_image_vibrate_animation);
        vibrateAnim.setFillEnabled(true);
    }

    private void initAction() {


    }

    private void initView() {
        meButton = (ImageView) rootView.findViewById(R.id.my_popup_me_button);
        backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.back_ground);
        leftNotifyLayout = (RelativeLayout) rootView.findViewById(R.id.sdk_mobo_tab_chat_rl_messages_notification);
        rightNotifyLayout = (RelativeLayout) rootView.findViewById(R.id.sdk_mobo_tab_chat_rl_messages_notification_r);

        leftCountText = (TextView) rootView.findViewById(R.id.sdk_mobo_tab_chat_tv_notify_messages);
        rightCountText = (TextView) rootView.findViewById(R.id.sdk_mobo_tab_chat_tv_notify_messages_r);

        leftCountText.setText("0");
        rightCountText.setText("0");
        resetNotifications();
    }

    /**
     * Every count or position update starts here, so only the badge chosen afterwards stays
     * visible and nothing keeps vibrating.
     */
    private void resetNotifications() {
        clearAnimations();
        leftNotifyLayout.setVisibility(View.GONE);
        rightNotifyLayout.setVisibility(View.GONE);
    }

    /**
     * Only x and y come from the caller. Size, type and flags stay as built in the constructor. If
     * addView throws, layerFlag stays true only when the wrapper is already attached, and the
     * wrapper is not made visible.
     */
    public void show(WindowManager.LayoutParams layoutParams) {

        DialogManager.layerFlag = true;
        this.layoutParams.x = layoutParams.x;
        this.layoutParams.y = layoutParams.y;

        try {
            windowManager.addView(mParentView, this.layoutParams);
            mParentView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            DialogManager.layerFlag = mParentView.getParent() != null;
        }
    }

    /**
     * Does nothing unless vibration was turned on with setVibrateAnimaiton. Both badges share one
     * Animation instance.
     */
    public void animateNotify(Boolean isLeft, Boolean isRight) {
        if (vibrateEnabled) {
            if (isRight) {
                rightNotifyLayout.startAnimation(vibrateAnim);
            }
            if (isLeft) {
                leftNotifyLayout.startAnimation(vibrateAnim);
            }
        }
    }

    /**
     * Both count texts get the same value whichever side is chosen, so updateNotifyByPosition can
     * later show the count on either side. A count of "0" hides the badge again at the end.
     */
    public void updateCount(Boolean isLeft, String count) {
        resetNotifications();
        if (isLeft) {
            leftNotifyLayout.setVisibility(View.VISIBLE);
            leftCountText.setText(count);
            rightCountText.setText(count);
            if (vibrateEnabled) {
                if (!"0".equals(leftCountText.getText())) {
                    animateNotify(true, false);
                }
            }

        } else {
            rightNotifyLayout.setVisibility(View.VISIBLE);
            leftCountText.setText(count);
            rightCountText.setText(count);
            if (vibrateEnabled) {
                if (!"0".equals(rightCountText.getText())) {
                    animateNotify(false, true);
                }
            }
        }

        if ("0".equals(leftCountText.getText())) {
            leftNotifyLayout.setVisibility(View.GONE);
        }
        if ("0".equals(rightCountText.getText())) {
            rightNotifyLayout.setVisibility(View.GONE);
        }

    }

    /**
     * An addView failure is ignored and updateViewLayout then moves the window. Visibility is set
     * 50 ms later. The Handler binds to the calling thread, so that thread needs a Looper.
     */
    public void showAndUpdate(WindowManager.LayoutParams layoutParams) {
        DialogManager.layerFlag = true;
        final Handler handler = new Handler();

        this.layoutParams.x = layoutParams.x;
        this.layoutParams.y = layoutParams.y;

        try {
            windowManager.addView(mParentView, this.layoutParams);
        } catch (Exception e) {

        }
        windowManager.updateViewLayout(mParentView, this.layoutParams);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mParentView.setVisibility(View.VISIBLE);
            }
        }, 50);


    }

    /**
     * Shows the right badge only when x is past the midpoint. For example, with width 1080, x =
     * 600 gives the right badge and x = 540 gives the left one.
     */
    public void updateNotifyByPosition(int x, int width) {
        resetNotifications();

        if (leftCountText == null || rightCountText == null) {
            return;
        }

        // If either count is "0", both badges stay hidden, because resetNotifications already hid
        // them.
        if ("0".equals(leftCountText.getText()) || "0".equals(rightCountText.getText())) {
            if ("0".equals(leftCountText.getText())) {
                leftNotifyLayout.setVisibility(View.GONE);
            }
            if ("0".equals(rightCountText.getText())) {
                rightNotifyLayout.setVisibility(View.GONE);
            }
        } else {
            if (x > width / 2) {
                rightNotifyLayout.setVisibility(View.VISIBLE);
                if (vibrateEnabled) {
                    animateNotify(false, true);
                }
            } else {
                leftNotifyLayout.setVisibility(View.VISIBLE);
                if (vibrateEnabled) {
                    animateNotify(true, false);
                }
            }
        }
    }


    public void setBackgroundTransparent() {
        backgroundLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    public void setBackgroundCircle() {
        backgroundLayout.setBackgroundResource(R.drawable.circle_background);
    }

    public void clearAnimations() {
        leftNotifyLayout.clearAnimation();
        rightNotifyLayout.clearAnimation();
    }

    /**
     * Clears layerFlag first, so delayed opens in LeftMenuPopup see the button as gone. Call this
     * only while the wrapper is attached.
     */
    public void hide() {
        DialogManager.layerFlag = false;
        windowManager.removeView(mParentView);
    }

    /**
     * The button goes fully opaque now, then drops to 170 of 255 after 1000 ms unless isActive
     * became true in the meantime. Each call posts its own runnable, and earlier ones still run.
     */
    public void dimAfterDelay() {
        meButton.setAlpha(255);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isActive) {
                    meButton.setAlpha(170);
                }

            }
        }, 1000);
    }

    /**
     * Affects only later updates. An animation already running is not stopped.
     */
    public void setVibrateAnimaiton(Boolean isVibrate) {
        this.vibrateEnabled = isVibrate;
    }
}
