/*
 * Runs the log view as a floating overlay window and fills it from broadcast messages. onCreate
 * reads the screen size, builds the view, computes the window layout params, attaches a drag
 * listener and registers a receiver for LogWindowManager's action. onStartCommand adds the window
 * when the start intent carries "show". The shared layoutParams field holds the window position;
 * the touch listener edits it and pushes it through showWindow. onDestroy unregisters the receiver
 * and removes the overlay.
 */
package vn.lanbevan.mobo.showlogwindown;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.sdk.MoboSDK;

@SuppressLint("NewApi")
public class ShowLogService extends Service {
	/**
	 * Window size set by initParams and read by the edge snapping on touch release and by the
	 * fallback params.
	 */
	public static int width = 0;
	public static int height = 0;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private LogWindowView logWindow;
	private int screenWidth;
	private int screenHeight;
	private boolean dragging;

	/**
	 * Centres a square area of 90% of the smaller screen side, then sizes the window from it. With
	 * a 1080x1920 screen: parentWeight 972, parentHeight 1728, paddingX 540-486=54, paddingY
	 * 960-864=96, and size 972-100=872.
	 */
	private void initParams() {
		try {
			final DisplayMetrics metrics = new DisplayMetrics();
			MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int parentWeight = (int) (metrics.widthPixels * 0.9);
			int parentHeight = (int) (metrics.heightPixels * 0.9);
			int paddingX = (metrics.widthPixels / 2) - (parentWeight / 2);
			int paddingY = (metrics.heightPixels / 2) - (parentHeight / 2);
			int size = 0;
			if (parentWeight < parentHeight) {
				size = parentWeight - 100;
			} else {
				size = parentHeight - 100;
			}
			// applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so width is 872 and
			// height is 436 in the example.
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, getResources().getDisplayMetrics());
			height =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size/2, getResources().getDisplayMetrics());
			// FLAG_NOT_FOCUSABLE lets key input go to the windows behind the overlay.
			this.layoutParams = new LayoutParams(width, height, LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			this.layoutParams.x = paddingX;
			this.layoutParams.y = paddingY;
		} catch (Exception e) {
			if (this.layoutParams == null) {
				this.layoutParams = new LayoutParams(width, height, LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			}
			this.layoutParams.x = 0;
			this.layoutParams.y = 0;
		}
	}

	private void initView() {
		// The application context is used because the window is owned by the service, not by an
		// activity.
		logWindow = new LogWindowView(this.getApplicationContext());
	}

	private void bindTouchListener() {
		logWindow.mParentView.setOnTouchListener(new View.OnTouchListener() {

			int originX = 0;
			int originY = 0;
			int startLayoutX = 0;
			int startLayoutY = 0;
			float touchDownRawX = 0;
			float touchDownRawY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					dragging = false;
					// Records the window's start position and the raw finger position, so each
					// move is measured from the touch-down point.
					startLayoutX = layoutParams.x;
					startLayoutY = layoutParams.y;
					originX = layoutParams.x;
					originY = layoutParams.y;
					touchDownRawX = event.getRawX();
					touchDownRawY = event.getRawY();
				}
					break;
				case MotionEvent.ACTION_MOVE: {
					logWindow.setAlpha(255.0f);
					dragging = true;
					// Finger travel is added to the start position: start x 54 and raw x moving
					// from 300 to 420 give x 174.
					layoutParams.x = startLayoutX + (int) (event.getRawX() - touchDownRawX);
					layoutParams.y = startLayoutY + (int) (event.getRawY() - touchDownRawY);
					showWindow();
				}
					break;
				// The snap rules are checked in order. Within 100px of the top, y goes to 0. Near
				// the bottom, y goes to screenHeight - height (1920-436=1484). Otherwise x goes to
				// the left or right edge, whichever half the window is in.
				case MotionEvent.ACTION_UP: {
					initScreenSize();
					if (layoutParams.y <= 100) {
						layoutParams.y = 0;
					} else if (layoutParams.y >= screenHeight - 100 - height) {
						layoutParams.y = screenHeight  - height;
					} else if (layoutParams.x <= screenWidth / 2) {
						layoutParams.x = 0;
					} else if (layoutParams.x > screenWidth / 2) {
						layoutParams.x = screenWidth - width;
					}
					showWindow();
					// Movement under 10px on both axes counts as a tap, not a drag.
					if (Math.abs(event.getRawX() - touchDownRawX) < 10 && Math.abs(event.getRawY() - touchDownRawY) < 10) {
						dragging = false;
					}
					if(dragging){
						synchronized (this) {
							
						}
					}
					dragging = false;
				}
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed by this listener.
				return false;
			}
		});
	}
	
	/**
	 * Also assigns windowManager, which showWindow and onDestroy use, so this must run before
	 * either.
	 */
	private void initScreenSize(){
		windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
		DisplayMetrics metricsB = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metricsB);
		screenWidth = metricsB.widthPixels;
		screenHeight = metricsB.heightPixels;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MoboLogger.getInstance().warning("ShowLogSerVice","on create log service");
		// Order matters: the screen size first sets windowManager, and the view must exist before
		// the touch listener is bound to its mParentView.
		initScreenSize();
		dragging = false;
		initView();
		initParams();
		bindTouchListener();
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(LogWindowManager.getInstance().logAction);
			// From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so it takes
			// only the app's own broadcasts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, intentFilter);
			}
		} catch (Exception e) {
			MoboLogger.getInstance().error("ShowLogSerVice", "onCreate Error: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped in a try because registration in onCreate may have failed and left nothing
			// to unregister.
			unregisterReceiver(this.receiver);
		} catch (Exception e) {
			MoboLogger.getInstance().error("ShowLogSerVice", "onDestroy Error: " + e.getMessage());
		}
		try {
			if (this.logWindow != null && this.logWindow.mParentView != null) {
				windowManager.removeView(this.logWindow.mParentView);
			}
		} catch (Exception e) {
			MoboLogger.getInstance().error("ShowLogSerVice", "onDestroy Error: " + e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MoboLogger.getInstance().warning("ShowLogSerVice","start comment show log service ");
		// START_STICKY lets the system restart the service with a null intent; in that case
		// nothing is shown.
		if (intent != null) {
			try {
				if (intent.getExtras() != null) {
					if (intent.getExtras().getString("logWindown") != null) {
						String action = intent.getExtras().getString("logWindown").toString();
						MoboLogger.getInstance().warning("ShowLogSerVice","command : "+action);
						if ("show".equals(action)) {
							this.showWindow();

						}
					}
				}
			} catch (Exception e) {
				MoboLogger.getInstance().warning("ShowLogSerVice","can't start show log service ");
			}
		}
		return START_STICKY;
	}

	/**
	 * Serves both first display and moves during a drag. When the view is already attached,
	 * addView fails and the failure is caught. updateViewLayout then applies the current
	 * layoutParams either way.
	 */
	public void showWindow() {
		try {
				windowManager.addView(this.logWindow.mParentView, this.layoutParams);
				MoboLogger.getInstance().warning("ShowLogSerVice", "added view to windowns manager ");
		} catch (Exception ex) {
			MoboLogger.getInstance().warning("ShowLogSerVice", "fail to add view ");
		}
		windowManager.updateViewLayout(this.logWindow.mParentView, this.layoutParams);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message = intent.getStringExtra("message");
			if(LogWindowManager.getInstance().logAction.equals(action)){
				MoboLogger.getInstance().warning("ShowLogSerVice",  message);
				// Messages arriving before the view exists are only logged.
				if(logWindow!=null){
					logWindow.appendMessage(message);
				}
			}
        }
	};

}
