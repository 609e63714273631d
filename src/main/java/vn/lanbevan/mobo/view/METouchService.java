/*
 * Android service that keeps a floating button in a phone-type overlay window, with two menus:
 * LeftMenuPopup opens to the left of the button and FloatingMenu opens to the right. onCreate
 * measures the screen, builds the views and layout params, installs touch handling and registers a
 * chat broadcast receiver. onStartCommand then shows, hides or suspends the button according to
 * the "mebtn" extra. Taps toggle the menu on the side facing the screen centre, drags move the
 * button and snap it to an edge, and chat broadcasts either open a menu carrying the message or
 * update the badge count. Shared flags and lastTouchTime coordinate these paths with Handler
 * timers that hide the menus after 5 s without a touch and reset them 1 s later.
 */
package vn.lanbevan.mobo.view;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.Calendar;

import vn.lanbevan.mobo.model.LevelManager;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.model.ModelChatMessageFroMeButton;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

@SuppressLint("NewApi")
public class METouchService extends Service {
	public static int displayMode = 2;
	
	private static MessageDialog logoutDialog = null;
	
	// bubble dimensions
	public static int width = 0;
	public static int height = 0;
	// window manager and its params
	private WindowManager windowManager;
	private LayoutParams bubbleParams;
	private LayoutParams menuParams;
	private LeftMenuPopup leftMenu;
	private FloatingMenu rightMenu;
	private MeButtonPopup bubble;
	/**
	 * Set on ACTION_UP when the button moved 20 px or more. The next click consumes it, so a drag
	 * does not also toggle the menu.
	 */
	private Boolean wasDragged = false;
	// screen dimensions
	private int screenWidth;
	private int screenHeight;
	private boolean isDragging;
	/**
	 * Stays null until showMebtn reads the notify preference; it is passed to both menus when they
	 * show.
	 */
	private Boolean vibrateEnabled;

	/**
	 * Time of the last accepted chat broadcast, used to drop broadcasts that arrive within 2 s of
	 * it.
	 */
	private long lastMessageTime = 0;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String data = intent.getStringExtra("message");
			if (action.equals(ChatUtils.getInstance().chatReceiverAction)) {
				ModelChatMessageFroMeButton response = Message.fromJson(data, ModelChatMessageFroMeButton.class);
				// The time is updated before the null check, so even an unparsable message starts
				// a new 2 s window. For example, broadcasts at 0, 1500 and 2100 ms handle only the
				// first and the third.
				if (now() - lastMessageTime > 2000) {
					lastMessageTime = now();
					if (response != null) {
						try {
							// Clamps the count to the range 0 to 999. A non-numeric count throws,
							// the exception is ignored, and the message is still handled with its
							// original text.
							if (Integer.parseInt(response.getNumber()) > 999) {
								response.setNumber("999");
							}
							if (Integer.parseInt(response.getNumber()) < 0) {
								response.setNumber("0");
							}
						} catch (Exception e) {
						}
						handleChatMessage(response);
					}
				}
			}
		}
	};

	public Boolean isMenuOpen = false;

	Logger mLogger = new Logger(SdkUtils.getSdkVersion());
	/**
	 * Counts tap toggles; the delayed reset in scheduleMenuHide runs only while this is below 3,
	 * and it is zeroed whenever both menus are gone.
	 */
	private int autoOpenCount = 0;
	/**
	 * Tracks the icon currently set on the button; scheduleMenuHide skips its reset while the
	 * active icon is shown.
	 */
	private int bubbleIconRes = 0;
	/**
	 * True between a hide request and showMebtn; while true, touches, chat broadcasts and tap
	 * toggles are ignored.
	 */
	private Boolean isSuspended = false;
	private Boolean canOpenMenu = true;
	/**
	 * Shared by both menus; a success report sets canOpenMenu to false, which blocks tap opening
	 * until showMebtn sets it back to true.
	 */
	ResultListener<String> requestListener = new ResultListener<String>() {

		@Override
		public void onSuccess(String response) {
			canOpenMenu = false;
		}

		@Override
		public void onFail(String error) {
		}
	};

	/**
	 * shows the menu without a chat message; the rect is not used.
	 */
	private void showDefaultMenu(Rect animParams) {
		// With visible false, showMenu never reads the message, so passing null is allowed.
		showMenu(null, false);

	}

	/**
	 * updates the bubble's count on the side away from the screen edge
	 *
	 * @param number
	 *            the count to show
	 */
	private void animateBubbleToEdge(String number, Boolean visible) {
		if (visible) {
			// menuParams.x has already been copied from the button position by showMenu. A button
			// on the right half gets the count on the left: with screenWidth 1080 and x 1000,
			// updateCount receives false.
			if (menuParams.x > screenWidth / 2) {
				bubble.updateCount(false, number);
			}else {
				bubble.updateCount(true, number);
			}
		}
	}

	/**
	 * Handle chat messages received by broadcast
	 *
	 * @param _chatMessage
	 *            chat message
	 */
	private void handleChatMessage(ModelChatMessageFroMeButton _chatMessage) {
		Boolean vibEnabled = false;
		try {
			// Read anew for every message; a parse failure leaves notifications treated as off.
			vibEnabled = Boolean.parseBoolean(Preference.getInstance().get(MeButtonPopup.NOTIFY_MESSAGE_KEY));
		} catch (Exception e) {
		}
		// Messages arriving during a menu animation or while suspended are dropped, not queued.
		if (leftMenu.animating || rightMenu.animating || isSuspended) {
			return;
		}
		if (!vibEnabled) {
			isMenuOpen = true;
		}
		bubble.meButton.setAlpha(255);
		// A "NON_UNREAD" message only updates the badge; any other type opens a menu that shows
		// the message.
		if (!"NON_UNREAD".equals(_chatMessage.getType())) {
			showMenu(_chatMessage, true);
		} else {
			animateBubbleToEdge(_chatMessage.getNumber(), true);
		}
		// Restarts the idle clock, so the 5 s auto-hide is counted from this message.
		lastTouchTime = now();
		scheduleAutoHide();
	}

	/**
	 * distance formula to use for touch events
	 */
	private double distanceBetween(int x1, int y1, int x2, int y2) {
		// Euclidean distance; for example, (0,0) to (12,16) gives 20, which counts as a drag on
		// ACTION_UP.
		return Math.pow(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2), .5);
	}

	/**
	 * converts dp to pixels (for all devices)
	 */
	private float dpToPx(int _dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// For example, 130 dp on a density-2 screen gives 260 px.
		float px = displayMetrics.density * _dp;
		return px;
	}

	/**
	 * initializes view params
	 */
	private void initParams() {
		// The button is 50 sp square converted to pixels, so it scales with the user's font size
		// as well as with screen density.
		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());
		try {
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());
		} catch (Exception _e) {
			mLogger.d("METouchService", "--> ham chay loi cho nay checkTablet");
		}

		// The overlay is not focusable, so key input still goes to the app underneath. Top-left
		// gravity makes x and y absolute pixel offsets from the screen's top-left corner.
		bubbleParams = new LayoutParams(width, height, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
		menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_PHONE,
				LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		menuParams.gravity = Gravity.TOP | Gravity.LEFT;
		// update initial params
		menuParams.x = 0;
		// Depends on updateScreenSize having run first. The button starts at the right edge,
		// vertically centred, and the menu starts at the left edge.
		menuParams.y = screenHeight / 2;
		bubbleParams.x = screenWidth - width;
		bubbleParams.y = screenHeight / 2;
	}

	/**
	 * creates the menus and the bubble and sets the bubble's click event.
	 */
	private void initView() {
		leftMenu = new LeftMenuPopup(getApplicationContext(), requestListener);
		rightMenu = new FloatingMenu(getApplicationContext(), requestListener);
		// Receives windowManager, which updateScreenSize must already have set before this call.
		bubble = new MeButtonPopup(getApplicationContext(), windowManager);
		// open or close the menu if dragging hasn't occurred
		bubble.mParentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click that follows a drag is swallowed once and clears the flag.
				if (wasDragged) {
					wasDragged = false;
				} else {
					// If none of the four notification settings is on, a tap only checks the
					// account level and, on success, stores the level and opens the game list.
					if (ModelNotificationSettings.getInstance().isAlwaysAvailable()
							|| ModelNotificationSettings.getInstance().isGame()
							|| ModelNotificationSettings.getInstance().isEvent()
							|| ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
						// If a menu is showing a message, a tap replaces it with the default menu
						// instead of closing it.
						if (leftMenu.bubbleShowing || rightMenu.messageShowing) {
							isMenuOpen = false;
							leftMenu.resetState();
							rightMenu.hideMenu();
							bubble.showAndUpdate(bubbleParams);
							bubbleIconRes = R.drawable.sdk_mobo_bubblemobo_1_active;
							bubble.meButton.setImageResource(bubbleIconRes);
							bubble.meButton.setAlpha(255);
							bubble.setBackgroundCircle();
							bubble.isActive = true;
							showDefaultMenu(new Rect(menuParams.x, menuParams.y, 
									width, height));
							isMenuOpen = true;
						} else if (DialogManager.mebtnEnabled) {
							// Taps within 400 ms of the last touch are ignored. An accepted tap
							// also restarts the 5 s auto-hide timer.
							if ((now() - lastTouchTime) > 400) {
								lastTouchTime = now();
								scheduleAutoHide();
								if (canOpenMenu) {
									// user was logged out of chat: show a dialog to try again
									if (ModelMoboChat.getInstance().isLogout()) {
										final String cancelText = MoboSDK.getInstance().getActivity().getResources()
												.getString(R.string.common_title_report);
										final String retryText = MoboSDK.getInstance().getActivity().getResources()
												.getString(R.string.error_dialog_button_try_again);
										final String message = MoboSDK.getInstance().getActivity().getResources()
												.getString(R.string.menu_chat_not_login);
										// Rebuilt for the current activity whenever it is not showing;
										// retry marks device auth pending and authorizes again.
										if (logoutDialog == null || !logoutDialog.isShowing()) {
											logoutDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
													cancelText, message, retryText,
													new MessageDialog.ButtonListener() {

														@Override
														public void onDialogResult(MessageDialog dialog,
																int whichButton, int buttonSize) {
															SdkUtils.deviceAuthPending = true;
															DialogManager.getInstance().loadWithRetry(true);
														}
													});
										}
										logoutDialog.show();
										// The logout flag is cleared after the dialog is shown, so
										// the next tap toggles the menu as usual.
										ModelMoboChat.getInstance().setLogout(false);
									} else {
										if (!leftMenu.animating && !rightMenu.animating && !isSuspended)
											if (bubble.mParentView.getVisibility() == View.VISIBLE) {
												// Each toggle, whether opening or closing, counts
												// toward the limit of 3 checked in scheduleMenuHide.
												autoOpenCount++;
												if (isMenuOpen) {
													isMenuOpen = false;
													leftMenu.hide();
													rightMenu.hide();
													scheduleMenuHide();
												} else {
													// show the bubble and show the menu
													bubble.showAndUpdate(bubbleParams);
													bubbleIconRes = R.drawable.sdk_mobo_bubblemobo_1_active;
													bubble.meButton.setImageResource(bubbleIconRes);
													bubble.meButton.setAlpha(255);
													bubble.setBackgroundCircle();
													bubble.isActive = true;
													showDefaultMenu(new Rect(menuParams.x, menuParams.y, 
															width, height));
													isMenuOpen = true;
												}
											}
									}
								}
							}
						}
					} else {
						MoboAPI.getInstance().checkLevel(ModelMoboUserInfo.getInstance().getUserAccessToken(),
								new ResultListener<String>() {

									@Override
									public void onSuccess(String response) {
										Message message = Message.fromJson(response, Message.class);
										ModelAuthorizeFacebook account = message
												.getDataObject(ModelAuthorizeFacebook.class);
										if (account != null) {
											ModelMoboUserInfo.getInstance().setAccountLevel(account.getLevel());
											LevelManager.getInstance().setLevel(account.getLevel());
											DialogManager.getInstance().showGameList(3);
										}

									}

									@Override
									public void onFail(String error) {
									}
								});
					}
				}
			}
		});
	}

	/**
	 * Shared by the tap debounce, the chat handler and both auto-hide checks.
	 */
	private long lastTouchTime = 0;
	private int orientation = 0;

	private void setupBubbleTouch() {
		bubble.mParentView.setOnTouchListener(new View.OnTouchListener() {
			// Captured on ACTION_DOWN for each gesture, so moves are applied relative to where the
			// finger and the button started.
			int startParamX;
			int startParamY;
			float downRawX;
			float downRawY;
			int startPosX = 0, startPosY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isSuspended) {
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isDragging = false;

					startParamX = bubbleParams.x;
					startParamY = bubbleParams.y;
					startPosX = bubbleParams.x;
					startPosY = bubbleParams.y;

					downRawX = event.getRawX();
					downRawY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// Measured from layout positions, so moving 20 px or more marks the gesture as
					// a drag for the click listener.
					wasDragged = distanceBetween(startPosX, startPosY, 
							bubbleParams.x, bubbleParams.y) >= 20;
					// The screen size is read again here because rotation may have changed it
					// since onCreate.
					updateScreenSize();
					bubble.updateNotifyByPosition(bubbleParams.x, screenWidth);
					// The button snaps to the top within 100 px of it, and to the bottom when it
					// is within 100 px of the lowest position. Otherwise it snaps to the nearer
					// side. For example, with screenHeight 1920 and height 150, any y of 1670 or
					// more becomes 1770.
					if (bubbleParams.y <= 100) {
						bubbleParams.y = 0;
					} else if (bubbleParams.y >= (screenHeight - 100 - height)) {
						bubbleParams.y = screenHeight - height;
					} else {
						if (bubbleParams.x <= screenWidth / 2) {
							bubbleParams.x = 0;
						}else if (bubbleParams.x > screenWidth / 2) {
							bubbleParams.x = screenWidth - width;
						}
					}
					// In portrait, x is then forced to 0 or to screenWidth, overriding the side
					// snap above.
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (bubbleParams.x > screenWidth / 2) {
							bubbleParams.x = screenWidth;
						}else {
							bubbleParams.x = 0;
						}
					}
					// Allow for touch error
					if (Math.abs(event.getRawX() - downRawX) < 10 && Math.abs(event.getRawY() - downRawY) < 10) {
						isDragging = false;
					}

					// The snapped params reach the window only after a real drag; otherwise the
					// window keeps its last position.
					if (isDragging) {
						synchronized (this) {
							try {
								bubble.showAndUpdate(bubbleParams);
							} catch (Exception _e) {
							}
						}
					}
					isDragging = false;
					refreshBubble();
					break;
				case MotionEvent.ACTION_MOVE:
					bubble.meButton.setAlpha(255);
					isDragging = true;
					// The menu state is taken from the menus themselves. Dragging moves the button
					// only while no menu is shown and neither menu is animating; any such drag
					// hides both menus.
					isMenuOpen = (leftMenu.isShown || rightMenu.shown) ? true : false;
					if (!isMenuOpen) {
						Boolean la = leftMenu.animating;
						Boolean ra = rightMenu.animating;
						if (!la && !ra) {
							leftMenu.setVisibility(View.GONE);
							rightMenu.setVisibility(View.GONE);
							leftMenu.isShown = false;
							rightMenu.shown = false;

							// New position is the start position plus the raw finger offset. Raw
							// screen coordinates are used because the view itself moves under the
							// finger.
							bubbleParams.x = startParamX + (int) (event.getRawX() - downRawX);
							bubbleParams.y = startParamY + (int) (event.getRawY() - downRawY);
							bubble.showAndUpdate(bubbleParams);
						}
					}
					break;
				}
				// Returning false lets the click listener receive the tap after ACTION_UP.
				return false;// to allow for the click event
			}

		});
	}

	/**
	 * update the screen width/height from display metrics
	 */
	private void updateScreenSize() {
		orientation =  this.getResources().getConfiguration().orientation;
		// This is also where windowManager is first assigned, so onCreate must call this before
		// initView.
		windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics sizes = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(sizes);
		screenWidth = sizes.widthPixels;
		screenHeight = sizes.heightPixels;
	}

	/**
	 * gets the current system time in milliseconds
	 */
	private long now() {
		return Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * hides the menus if nothing touched the bubble for 5 seconds
	 */
	private void scheduleAutoHide() {
		// schedule a new timer
		Handler h = new Handler();
		final long DELAY_TIME = 5000;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// in the 5 seconds since last touch, no touch happened
				if (now() - lastTouchTime >= DELAY_TIME) {
					isMenuOpen = false;
					leftMenu.hide();
					rightMenu.hide();
					scheduleMenuHide();
				}
			}
		};
		h.postDelayed(r, DELAY_TIME);
	}

	/**
	 * resets the bubble icon and, after a second, resets the menus if none is showing
	 */
	private void scheduleMenuHide() {
		// The idle icon is set at once; the menu reset waits 1 s so that closing animations can
		// finish.
		bubbleIconRes = R.drawable.sdk_mobo_me_bt;
		bubble.meButton.setImageResource(bubbleIconRes);
		bubble.isActive = false;
		// schedule a new timer
		Handler h = new Handler();
		final long DELAY_TIME = 1000;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (leftMenu.getVisibility() == View.GONE && rightMenu.getVisibility() == View.GONE) {
					// The menus are reset only when fewer than 3 toggles happened since the last
					// reset; the counter is cleared whenever both menus are gone.
					if (autoOpenCount < 3) {
						Boolean leftShow = leftMenu.isShown;
						Boolean rightShow = rightMenu.shown;
						Boolean la = leftMenu.animating;
						Boolean ra = rightMenu.animating;
						if (!leftShow && !rightShow) {
							if (leftMenu.getVisibility() == View.GONE && rightMenu.getVisibility() == View.GONE
									&& !la && !ra && bubbleIconRes != R.drawable.sdk_mobo_bubblemobo_1_active) {
								leftMenu.resetState();
								rightMenu.hideMenu();
								bubble.setBackgroundTransparent();
								refreshBubble();
							}
						}
					}
					autoOpenCount = 0;
				}
			}
		};
		h.postDelayed(r, DELAY_TIME);
	}

	private final String positionXKey = "mebuttonXPosition";
	private final String positionYKey = "mebuttonYPosition";

	private void savePosition() {
		Preference.getInstance().save(positionXKey, String.valueOf(bubbleParams.x));
		Preference.getInstance().save(positionYKey, String.valueOf(bubbleParams.y));
	}

	private void restorePosition() {
		try {
			// A missing or non-numeric saved value throws here, leaving both the button and the
			// menu at their current positions.
			int xPos = Integer.parseInt(Preference.getInstance().get(positionXKey));
			int yPos = Integer.parseInt(Preference.getInstance().get(positionYKey));
			bubbleParams.x = xPos;
			bubbleParams.y = yPos;
			menuParams.x = xPos;
			menuParams.y = yPos;
		} catch (Exception _e) {
		}
	}

	private void refreshBubble() {
		Boolean leftShow = leftMenu.isShown;
		Boolean rightShow = rightMenu.shown;
		if (!leftShow && !rightShow) {
			bubble.dimAfterDelay();
		}
	}

	public void showMenu(ModelChatMessageFroMeButton _chatMessage, Boolean visible) {
		// The menus are unsuppressed only when the button is visible; showMebtn suppresses them
		// again.
		if (bubble.mParentView.getVisibility() == View.VISIBLE) {
			leftMenu.suppressed = false;
			rightMenu.suppressed = false;
		}

		menuParams.x = bubbleParams.x;
		menuParams.y = bubbleParams.y;		
		if (visible) {
			// When visible is true, _chatMessage must be non-null, because its number is read
			// here.
			animateBubbleToEdge(_chatMessage.getNumber(), visible);
		}
		// A button on the left half opens the right menu at the button's own x. Otherwise the left
		// menu is shifted 130 dp to the left so that it sits beside the button.
		if (menuParams.x < screenWidth / 2) {
			// Open right
			rightMenu.shown = true;
			rightMenu.setLayoutParams(menuParams);
			try {
				// addView throws when the menu is already attached; that exception is ignored, and
				// updateViewLayout then moves the menu to the new params.
				windowManager.addView(rightMenu, menuParams);
			} catch (Exception _e) {
			}
			windowManager.updateViewLayout(rightMenu, menuParams);
			rightMenu.show(menuParams, visible, _chatMessage, vibrateEnabled);
		} else {
			// Open left
			leftMenu.isShown = true;
			menuParams.x = bubbleParams.x - (int) dpToPx(130);
			try {
				windowManager.addView(leftMenu, menuParams);
			} catch (Exception _e) {
			}
			leftMenu.setLayoutParams(menuParams);
			windowManager.updateViewLayout(leftMenu, menuParams);
			leftMenu.showChatBubble(menuParams, visible, _chatMessage, vibrateEnabled);
		}
	}

	// Not using
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only driven through start commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());
		// Call order matters: this sets windowManager and the screen size that initView and
		// initParams use, and initView creates the button that setupBubbleTouch wires up.
		updateScreenSize();
		// control if bubble is being dragged 
		isDragging = false;
		initView();
		initParams();
		setupBubbleTouch();
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ChatUtils.getInstance().chatReceiverAction);
			registerReceiver(receiver, filter);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Failures are ignored, for example when registration in onCreate failed.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		try {
			if (bubble != null && bubble.mParentView != null) {
				// All three removals share one try block, so if removing the button throws, the
				// menus stay attached.
				windowManager.removeView(bubble.mParentView);
				windowManager.removeView(leftMenu);
				windowManager.removeView(rightMenu);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent _intent, int flags, int startId) {
		try {
			// The "mebtn" extra selects the action; unknown values and intents without it do
			// nothing.
			if (_intent != null && _intent.getExtras() != null && _intent.getExtras().getString("mebtn") != null) {
				String action = _intent.getExtras().getString("mebtn").toString();
				if ("showMebtn".equals(action)) {
					showMebtn();
				} else if ("hideMebtn".equals(action)) {
					hideMebtn();
				} else if ("hideMeMenu".equals(action)) {
					if (leftMenu != null) {
						leftMenu.hide();
					}
					if (rightMenu != null) {
						rightMenu.hide();
					}
				} else if ("hideMebtnonPause".equals(action)) {
					// Temporary hide MeButton mean service still running
					hideMebtnOnPause();
				}
			}
		} catch (Exception e) {

		}
		// START_STICKY asks the system to restart the service after it is killed, possibly with a
		// null intent, which the check above handles.
		return START_STICKY;
	}

	/**
	 * Unlike hideMebtn, this closes the menus with hide() instead of resetting their state.
	 */
	public void hideMebtnOnPause() {
		if (bubble != null && bubble.mParentView != null) {
			// The position is saved so that showMebtn can restore the button where it was.
			savePosition();
			isSuspended = true;
			bubble.isActive = true;
			leftMenu.suppressed = true;
			rightMenu.suppressed = true;
			isMenuOpen = false;
			leftMenu.hide();
			rightMenu.hide();
			scheduleMenuHide();
			// The menus are detached from the window manager; showMebtn attaches them again.
			windowManager.removeView(leftMenu);
			windowManager.removeView(rightMenu);
			bubble.clearAnimations();
			bubble.hide();
		}
	}

	public void hideMebtn() {
		if (bubble != null && bubble.mParentView != null) {
			savePosition();
			isSuspended = true;
			bubble.isActive = true;
			leftMenu.suppressed = true;
			rightMenu.suppressed = true;
			isMenuOpen = false;
			// hide menu
			leftMenu.resetState();
			rightMenu.hideMenu();
			scheduleMenuHide();
			windowManager.removeView(leftMenu);
			windowManager.removeView(rightMenu);
			bubble.clearAnimations();
			bubble.hide();
		}
	}

	public void showMebtn() {
		// The button appears only when the notification setting enables it and DialogManager
		// allows a layer.
		if (ModelNotificationSettings.getInstance().isMeButton() && DialogManager.getInstance().canShowLayer()) {
			restorePosition();
			try {
				isSuspended = false;
				// If either menu is still attached, addView throws. The rest of this block,
				// including showing the button, is then skipped and the error is logged.
				windowManager.addView(rightMenu, menuParams);
				windowManager.addView(leftMenu, menuParams);

				rightMenu.setVisibility(View.GONE);
				leftMenu.setVisibility(View.GONE);
				leftMenu.resetParams();
				rightMenu.resetParams();

				isMenuOpen = false;
				scheduleMenuHide();

				bubble.show(bubbleParams);
				try {
					// Uses the same preference key that handleChatMessage reads.
					vibrateEnabled = Boolean.parseBoolean(Preference.getInstance().get(MeButtonPopup.NOTIFY_MESSAGE_KEY));
				} catch (Exception e) {
					vibrateEnabled = false;
				}
				bubble.setVibrateAnimaiton(vibrateEnabled);
				// The menus stay suppressed until showMenu runs while the button is visible.
				leftMenu.suppressed = true;
				rightMenu.suppressed = true;
				DialogManager.getInstance().hideDialog();
				// Re-enables tap opening after a menu's success report had disabled it.
				canOpenMenu = true;
			} catch (Exception e) {
				mLogger.e("METouchService", e.getMessage());
			}
		}
	}
}
