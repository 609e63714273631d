/*
 * A floating overlay panel that either expands into a full menu with a scale animation or shows a
 * compact chat strip with the latest message. The menu layout is inflated into a FrameLayout that
 * is added straight to the WindowManager, and the panel is placed relative to window params passed
 * in by the caller. show() sets a group of boolean flags (animating, shown, visibleFlag, hiding,
 * showMessage, messageShowing), and hide(), hideMenu() and resetParams() clear them. A click on
 * any of the five registered entries first refreshes the user's level through MoboAPI. Only after
 * that succeeds does it open a DialogManager screen and notify the ResultListener given to the
 * constructor.
 */
package vn.lanbevan.mobo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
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
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The View itself is never added to a window here; it serves as the click listener, and the
 * visible content lives in mParentView.
 */
public class FloatingMenu extends View implements View.OnClickListener {

	private final Context mContext;

	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private final ViewGroup mParentView;

	private final ViewGroup menuView;

	private ResultListener<String> resultListener;

	private RelativeLayout gamePopup;
	private RelativeLayout supportPopup;
	private RelativeLayout chatPopup;
	private RelativeLayout eventPopup;

	/**
	 * Static, so it is shared by every instance; it is reused while showing, so repeated clicks do
	 * not stack error dialogs.
	 */
	private static Dialog popupDialog = null;

	/**
	 * animating is true from the start to the end of a scale animation and blocks both show() and
	 * hide(); suppressed is read in show()'s delayed runnable to cancel a pending expansion.
	 */
	public Boolean animating = false;
	public Boolean shown = false;
	public Boolean suppressed = false;

	private LinearLayout chatLayout;
	private ImageView gameButton;
	private ImageView accountButton;
	private ImageView chatButton;
	private ImageView statusIcon;
	private ImageView dividerImage;
	private TextView chatMessageView;
	private RelativeLayout bodyLayout;
	/**
	 * Set as soon as show() starts, so a second non-chat show() is ignored until hide(),
	 * hideMenu(), resetParams() or a chatFinish call clears it.
	 */
	private boolean visibleFlag = false;
	/**
	 * Keeps hide() from starting a second scale-out while one is already queued.
	 */
	private boolean hiding = false;
	/**
	 * Turned off when the full menu starts expanding, so chat previews do not replace an open
	 * menu; hide() and hideMenu() turn it back on.
	 */
	private boolean showMessage = true;
	public boolean messageShowing = false;
	private boolean enabled = true;

	public FloatingMenu(final Context context, ResultListener<String> resultListener) {
		super(context);
		this.mContext = context;
		this.resultListener = resultListener;

		// A TYPE_PHONE overlay that does not take key focus, so the app underneath keeps key
		// input; TOP|LEFT gravity makes x and y offsets from the top-left corner.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// menu view
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no root; it gets its layout params only when it is added to mParentView.
		menuView = (RelativeLayout) layoutInflater.inflate(R.layout.me_menu, null);
		menuView.setVisibility(View.GONE);
		initView();
		initAction();

		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The FrameLayout is the window's root and stays attached, so menuView can be hidden,
		// shown and animated without adding or removing windows.
		mParentView = new FrameLayout(mContext);
		windowManager.addView(mParentView, layoutParams);

		mParentView.addView(menuView);
		menuView.setVisibility(View.GONE);
	}

	/**
	 * The status icon changes only for CHAT, LOGOUT and LOGIN; any other type keeps the current
	 * icon. If the strip is already visible, the text cross-fades; otherwise the raw message is
	 * set with no HTML or emoticon conversion.
	 */
	private void showChatMessage(final ModelChatMessageFroMeButton modelChatMessageFroMeButton) {
		final String message = modelChatMessageFroMeButton.getMessage();
		final String type = modelChatMessageFroMeButton.getType();

		if ("CHAT".equals(type))
			statusIcon.setImageResource(R.drawable.sdk_mobo_ico_tab_chat_up);
		else if ("LOGOUT".equals(type))
			statusIcon.setImageResource(R.drawable.sdk_mobo_ico_stt_offline);
		else if ("LOGIN".equals(type))
			statusIcon.setImageResource(R.drawable.sdk_mobo_ico_stt_online);

		if (chatLayout.getVisibility() == View.VISIBLE) {
			final Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.sdk_mobo_chat_fade_in);
			final Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.sdk_mobo_chat_fade_out);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The text is swapped only when the fade-out ends, so the old message stays
					// visible until it has faded.
					Spannable smiledText = EmoticonFactory.getSmiledText(MoboSDK.getInstance().getActivity(),
							Html.fromHtml(message), 20);
					chatMessageView.setText(smiledText);
					chatMessageView.startAnimation(fadeIn);
				}
			});

			chatMessageView.startAnimation(fadeOut);
		} else {
			chatMessageView.setText(modelChatMessageFroMeButton.getMessage());
		}
	}

	/**
	 * Multiplies by screen density; for example, at density 2.0, 30 dp gives 60 px.
	 */
	private float dpToPx(int dp) {
		float scale = this.getResources().getDisplayMetrics().density;
		return dp * scale;
	}

	private void initAction() {
		eventPopup.setOnClickListener(this);
		chatLayout.setOnClickListener(this);
		supportPopup.setOnClickListener(this);
		gamePopup.setOnClickListener(this);
		chatPopup.setOnClickListener(this);
	}

	/**
	 * Each entry is hidden when its flag in ModelNotificationSettings is off; the status icon and
	 * message text are looked up inside chatLayout.
	 */
	private void initView() {
		gamePopup = (RelativeLayout) menuView.findViewById(R.id.popup_game);
		supportPopup = (RelativeLayout) menuView.findViewById(R.id.popup_support);
		chatPopup = (RelativeLayout) menuView.findViewById(R.id.popup_chat);
		eventPopup = (RelativeLayout) menuView.findViewById(R.id.popup_event);

		chatButton = (ImageView) menuView.findViewById(R.id.image_chat_mebutton2);
		gameButton = (ImageView) menuView.findViewById(R.id.image_game_mebutton2);
		accountButton = (ImageView) menuView.findViewById(R.id.image_account_mebutton2);

		chatLayout = (LinearLayout) menuView.findViewById(R.id.layout_chat_right);
		statusIcon = (ImageView) chatLayout.findViewById(R.id.img_status);

		chatMessageView = (TextView) chatLayout.findViewById(R.id.tv_mess_chat);
		dividerImage = (ImageView) menuView.findViewById(R.id.imageView4);
		bodyLayout = (RelativeLayout) menuView.findViewById(R.id.layout_body);

		if (!ModelNotificationSettings.getInstance().isEvent()) {
			eventPopup.setVisibility(View.GONE);
		}
		if (!ModelNotificationSettings.getInstance().isAlwaysAvailable()) {
			chatPopup.setVisibility(View.GONE);
		}
		if (!ModelNotificationSettings.getInstance().isGame()) {
			gamePopup.setVisibility(View.GONE);
		}
		if (!ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
			supportPopup.setVisibility(View.GONE);
		}
	}

	private void clearMessage() {
		chatMessageView.setText("");
	}

	public void show(WindowManager.LayoutParams initialParams, Boolean chat, final ModelChatMessageFroMeButton mess,
			Boolean chatFinish) {
		// Returns while any animation runs, or when the menu is already visible and this is not a
		// chat update; for example, chat=false with visibleFlag true does nothing.
		if (animating || visibleFlag && !chat) {
			return;
		}
		visibleFlag = true;
		// animate
		final Animation scaleIn = AnimationUtils.loadAnimation(mContext, R.anim.scale_in_right);

		// Places the panel 30 dp to the right of the caller's x and never less than 30 dp from the
		// left edge; at density 2.0 an initial x of -100 gives -40, which is clamped to 60.
		layoutParams.x = initialParams.x + (int) dpToPx(30);

		if (layoutParams.x < (int) dpToPx(30)) {
			layoutParams.x = (int) dpToPx(30);
		}

		layoutParams.y = initialParams.y;
		windowManager.updateViewLayout(mParentView, layoutParams);

		// All three sections are made visible first, and each branch then hides the ones it does
		// not need.
		chatLayout.setVisibility(View.VISIBLE);
		dividerImage.setVisibility(View.VISIBLE);
		bodyLayout.setVisibility(View.VISIBLE);

		// Full-menu path: the chat strip is hidden, and the expansion runs 100 ms later, only if
		// nothing has set suppressed and DialogManager.layerFlag is set.
		if (!chat) {
			chatLayout.setVisibility(View.GONE);
			scaleIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
					showMessage = false;
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
					shown = true;
					hiding = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!suppressed && DialogManager.layerFlag) {
						menuView.setVisibility(View.VISIBLE);
						menuView.startAnimation(scaleIn);
					}
				}
			}, 100);
		} else {
			// chatFinish clears the open-state flags and also turns showMessage off, so this call
			// ends with the chat strip hidden instead of showing mess.
			if (chatFinish) {
				showMessage = false;
				visibleFlag = false;
				animating = false;
				shown = false;
			}

			// In this branch mess must be non-null; a NON_UNREAD type also suppresses the preview.
			if ("NON_UNREAD".equals(mess.getType())) {
				showMessage = false;
			}

			if (showMessage) {
				messageShowing = true;

				// Preview mode: the divider and menu body are hidden so only the chat strip
				// appears, and 100 ms later it is filled in and made visible.
				dividerImage.setVisibility(View.GONE);
				bodyLayout.setVisibility(View.GONE);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						showChatMessage(mess);
						menuView.setVisibility(View.VISIBLE);
						shown = true;
					}
				}, 100);
			} else {
				chatLayout.setVisibility(View.GONE);
			}
		}
	}

	public void hide() {
		// Runs only when the menu is visible and no hide or animation is in progress; the flags
		// are reset when the scale-out ends, not when it starts.
		if (menuView.getVisibility() == View.VISIBLE && !hiding && !animating) {
			hiding = true;
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.scale_out_right);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					menuView.setVisibility(View.GONE);
					animating = false;
					shown = false;
					visibleFlag = false;
					hiding = false;
					// Restoring showMessage lets the next chat update show a preview again.
					showMessage = true;
					messageShowing = false;
					clearMessage();
				}
			});

			menuView.startAnimation(anim);
		}
	}

	@Override
	public void onClick(final View v) {
		// Layers are reset and a waiting dialog is shown before the level check; if the check
		// fails, only the waiting dialog is closed and no screen is opened.
		DialogManager.getInstance().resetLayers();
		SdkUtils.showWaitingDialog();
		MoboAPI.getInstance().checkLevel(ModelMoboUserInfo.getInstance().getUserAccessToken(),
				new ResultListener<String>() {

					@Override
					public void onSuccess(String data) {
						// The level from the response is stored in both ModelMoboUserInfo and
						// LevelManager before any routing.
						final ModelAuthorizeFacebook result = Message.fromJson(data, Message.class).getDataObject(
								ModelAuthorizeFacebook.class);

						ModelMoboUserInfo.getInstance().setAccountLevel(result.getLevel());
						LevelManager.getInstance().setLevel(result.getLevel());

						// Each entry passes its own argument to showGameList: 2 for the event
						// entry, 1 for the chat strip and the chat entry, -1 for support and 0 for
						// game.
						if (v == eventPopup) {
							if (popupDialog == null || !popupDialog.isShowing()) {
								resultListener.onSuccess("");
								DialogManager.getInstance().showGameList(2);
							}
						} else if (v == chatLayout) {
							if (ModelMoboUserInfo.getInstance().isUserActive()
									&& ModelNotificationSettings.getInstance().isMeButton()) {
								if (!ModelMoboChat.getInstance().isLogin() && !SmartfoxService.isConnected()
										&& ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
									SmartfoxService.connectSmartfox();
								}
							}

							if (popupDialog == null || !popupDialog.isShowing()) {
								resultListener.onSuccess("");
								DialogManager.getInstance().showGameList(1);
							}
						} else if (v == supportPopup) {
							if (ModelMoboUserInfo.getInstance().isUserActive()
									&& ModelNotificationSettings.getInstance().isMeButton()) {
								if (!ModelMoboChat.getInstance().isLogin() && !SmartfoxService.isConnected()
										&& ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
									SmartfoxService.connectSmartfox();
								}
							}
							// Inactive users and chat maintenance both open the same -1 screen;
							// otherwise, a missing support user id, no connection or no chat login
							// shows the network-fail dialog.
							if (!ModelMoboUserInfo.getInstance().isUserActive()) {
								if (DialogManager.getInstance().canShowLayer()) {
									hideMenu();
									resultListener.onSuccess("");
									DialogManager.getInstance().showGameList(-1);
								}
							} else if (ModelMoboChat.getInstance().isChatMaintain()) {
								if (DialogManager.getInstance().canShowLayer()) {
									hideMenu();
									resultListener.onSuccess("");
									DialogManager.getInstance().showGameList(-1);
								}
							} else {
								String adminId = ModelMoboChat.getInstance().getModelSupportUser().getUserId();
								if (adminId == null || adminId.isEmpty()) {
									hideMenu();

									// The dialog is rebuilt whenever it is not showing; its text
									// comes from the resources of the current activity.
									if (popupDialog == null || !popupDialog.isShowing()) {
										Resources resource = MoboSDK.getInstance().getActivity().getResources();
										popupDialog = DialogManager
												.getInstance()
												.createOkDialog(resource
														.getString(R.string.error_dialog_network_fail),
														resource.getString(R.string.common_title_report),
														resource.getString(R.string.common_title_ok));
									}

									if (!popupDialog.isShowing()) {
										popupDialog.show();
									}
								} else {
									// The support screen opens only when there is a connection and
									// a chat login; otherwise the same network-fail dialog is
									// built or reused as above.
									if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
											&& ModelMoboChat.getInstance().isLogin()) {
										if (DialogManager.getInstance().canShowLayer()) {
											hideMenu();
											resultListener.onSuccess("");
											DialogManager.getInstance().showGameList(-1);
										}
									} else {
										hideMenu();
										if (popupDialog == null || !popupDialog.isShowing()) {
											Resources resource = MoboSDK.getInstance().getActivity().getResources();
											popupDialog = DialogManager
													.getInstance()
													.createOkDialog(resource
															.getString(R.string.error_dialog_network_fail),
															resource.getString(R.string.common_title_report),
															resource.getString(R.string.common_title_ok));
										}
										if (!popupDialog.isShowing()) {
											popupDialog.show();
										}
									}
								}
							}

						} else if (v == gamePopup) {
							// game
							if (DialogManager.getInstance().canShowLayer()) {
								hideMenu();
								resultListener.onSuccess("");
								DialogManager.getInstance().showGameList(0);
							}
						} else if (v == chatPopup) {
							resultListener.onSuccess("");
							DialogManager.getInstance().showGameList(1);
						}

						// Runs on every success path, including those where no branch opened
						// anything.
						SdkUtils.hideWatingDialog();
					}

					@Override
					public void onFail(String result) {
						SdkUtils.hideWatingDialog();
					}
				});
	}

	/**
	 * Clears the state flags, including suppressed, but leaves the views, showMessage and
	 * messageShowing unchanged.
	 */
	public void resetParams() {
		animating = false;
		shown = false;
		suppressed = false;
		visibleFlag = false;
		hiding = false;
	}

	/**
	 * Hides at once with no animation, clears the message and restores showMessage; the hiding and
	 * suppressed flags are not touched.
	 */
	public void hideMenu() {
		messageShowing = false;
		animating = false;
		shown = false;
		menuView.setVisibility(View.GONE);
		visibleFlag = false;
		showMessage = true;
		clearMessage();
	}
}
