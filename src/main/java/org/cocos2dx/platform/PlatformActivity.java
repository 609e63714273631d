/*
 * Base activity that routes Lua requests into Java hooks. Native code calls the static
 * sendMsgToJava with a numeric id, a Lua callback handle and an argument string. It stores the
 * handle per id and posts a Message to a Handler built in onCreate. That Handler wraps it in a
 * LuaMsgModel and dispatches on the id to an empty protected hook for subclasses to override.
 * Stored handles are released when replaced, when removed, and all together in onDestroy. onCreate
 * also publishes the instance statically, locks landscape orientation and initializes helper
 * modules.
 */
package org.cocos2dx.platform;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseIntArray;

import com.umeng.mobclickcpp.MobClickCppHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.cocos2dx.utils.PSVideoView;

public abstract class PlatformActivity extends Cocos2dxActivity {
	private static final String TAG = PlatformActivity.class.getSimpleName();

	//初始化
	public static final int MSG_INIT = 1;
	//登录
	public static final int MSG_LOGIN = 2;
	//充值
	public static final int MSG_BUY = 3;
	//登出
	public static final int MSG_LOGOUT = 4;
	//提交扩展信息
	public static final int MSG_SUBMIT_EXTEND_DATA =5;
	//登出回调
	public static final int MSG_SET_LOGOUT_CALLBACK = 6;
    //获取sdk内部扩展数据
    public static final int MSG_GET_SDK_EXTRA_DATA = 7;
    //创建角色
    public static final int MSG_CREATE_ROLE = 8;
    //游戏防沉迷
    public static final int MSG_ANTI_ADDICTION_QUERY = 9;
    //游戏实名认证
    public static final int MSG_REAL_NAME_REGISTER = 10;
    //绑定账号相关
    public static final int MSG_BIND_ACCOUNT = 11;
    //打开意见反馈或者论坛
    public static final int MSG_OPEN_FEEDBACK = 12;
    //展示视屏广告
    public static final int MSG_SHOW_AD = 13;
    //分享功能
    public static final int MSG_SHARE_SNS = 14;
    //数据统计
    public static final int MSG_TRACK_EVENT = 15;

	/**
	 * Set in onCreate; sendMsgToJava does nothing while it is still null.
	 */
	private static PlatformActivity sPlatformActivity = null;

	private Handler mLuaMsgHandler;
	/**
	 * Maps message id to Lua function handle. SparseIntArray.get returns 0 for absent ids, so 0
	 * stands for "no callback".
	 */
	private final SparseIntArray mLuaMsgCallbacks = new SparseIntArray();

	public static PlatformActivity getPlatformActivity() {
		return sPlatformActivity;
	}

	public static boolean isEmpty(String str) {
		return str==null || str.length()==0;
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sPlatformActivity = this;

		// Must follow the assignment above, because checkApiCompatibility does nothing while
		// sPlatformActivity is null.
		checkApiCompatibility(android.os.Build.VERSION.SDK_INT);

		//在主线程处理lua发来的消息
		mLuaMsgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A null obj becomes an empty string, so every hook receives non-null args.
				String arg = null;
				if(msg.obj == null)
					arg="";
				else
					arg = (String) msg.obj;
				Log.d(TAG, "lua msg handler: "+msg.what+", "+msg.arg1+", "+arg);

				// arg1 carries the Lua callback handle given to sendMsgToJava.
				LuaMsgModel msgModel = new LuaMsgModel(msg.what,msg.arg1,arg);
				switch (msg.what) {
					case MSG_INIT:
						initSdk(msgModel);
						break;
					case MSG_LOGIN:
						login(msgModel);
						break;
					case MSG_BUY:
						buy(msgModel);
						break;
					case MSG_LOGOUT:
						logout(msgModel);
						break;
					case MSG_SUBMIT_EXTEND_DATA:
						submitExtendData(msgModel);
						break;
					case MSG_SET_LOGOUT_CALLBACK:
						setLogoutCallback(msgModel);
						break;
                    case MSG_GET_SDK_EXTRA_DATA:
                        getSdkExtraDataCallback(msgModel);
                        break;
                    case MSG_CREATE_ROLE:
                        getCreateRole(msgModel);
                        break;
                    case MSG_ANTI_ADDICTION_QUERY:
                        antiAddictionQuery(msgModel);
                        break;
                    case MSG_REAL_NAME_REGISTER:
                        realNameRegister(msgModel);
                        break;
                    case MSG_BIND_ACCOUNT:
                        bindAccount(msgModel);
                        break;
                    case MSG_OPEN_FEEDBACK:
                        openFeedback(msgModel);
                        break;
                    case MSG_SHOW_AD:
                        showAd(msgModel);
                        break;
                    case MSG_SHARE_SNS:
                        shareSns(msgModel);
                        break;
                    case MSG_TRACK_EVENT:
                        trackEvent(msgModel);
                        break;
					default:
						Log.e(TAG, "not support msg : "+msg.what);
					break;
				}
			}
		};

        PSNative.init(this);
        PSNetwork.init(this);

        MobClickCppHelper.init(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PSVideoView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        PSVideoView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases every Lua function handle still stored, then empties the map.
		clearLuaMsgCallbackMap();
	}


	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// LuaGLSurfaceView supplies the double-back-to-exit behaviour and takes its toast text
		// from getExitMsg.
		LuaGLSurfaceView glSurfaceView = new LuaGLSurfaceView(this);
		// 使用R5G6B5A0、16位深度、8位模板缓冲的opengl环境
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		glSurfaceView.setExitMsg(getExitMsg());

		return glSurfaceView;
	}

	/**
	 * Subclasses may return custom exit text; null makes the view fall back to its default
	 * message.
	 */
	protected String getExitMsg() {
		return null;
	}

	/**
	 * 添加一个回调
	 * @param msgId
	 * @param luaCallback
	 */
	public void addLuaMsgCallback(int msgId, int luaCallback) {
		// 防止同一个消息被多次添加callback，先释放旧的callback。
		removeLuaMsgCallback(msgId);
		// A 0 handle is not stored, yet the removal just above still frees any earlier handle for
		// this id.
		if (luaCallback != 0){
			mLuaMsgCallbacks.put(msgId, luaCallback);
		}
	}

	public void removeLuaMsgCallback(int msgId) {
		// get returns 0 for an unknown id, so removing an absent id does nothing.
		int luaCallback = mLuaMsgCallbacks.get(msgId);
		if (luaCallback != 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
			mLuaMsgCallbacks.delete(msgId);
		}
	}

	private void clearLuaMsgCallbackMap() {
		// Each nonzero handle is released before the whole array is cleared in one step.
		for (int i = 0; i < mLuaMsgCallbacks.size(); ++i) {
			int luaCallback = mLuaMsgCallbacks.valueAt(i);
			if (luaCallback != 0) {
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
			}
		}

		mLuaMsgCallbacks.clear();
	}

	@SuppressLint("InlinedApi")
	protected void checkApiCompatibility(int api) {
		if (sPlatformActivity != null) {
			// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API 9; below that, the orientation
			// is left unchanged.
			if (api >= Build.VERSION_CODES.GINGERBREAD) {
				// Landscape in either direction, following the sensor.
				sPlatformActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}
	}

	/**
	 * cpp消息分发
	 * @param msgId
	 * @param luaCallback
	 * @param args
	 */
	public static void sendMsgToJava(float msgId, int luaCallback, String args) {
		// msgId arrives as a float and is truncated by the int casts, e.g. 3.0 and 3.9 both become
		// 3 (MSG_BUY).
		PlatformActivity activity = PlatformActivity.getPlatformActivity();
		if (activity != null) {
			// The callback is registered before the message is queued, replacing and releasing any
			// earlier handle for the same id.
			activity.addLuaMsgCallback((int)msgId, luaCallback);
			Message msg = Message.obtain();
			msg.what = (int)msgId;
			msg.arg1 = luaCallback;
			msg.obj = args;
			// The Handler was created in onCreate, so dispatch runs on that thread whichever
			// thread calls sendMsgToJava.
			activity.mLuaMsgHandler.sendMessage(msg);
		}
	}

	/**
	 * 初始化
	 */
	protected void initSdk(LuaMsgModel msgModel) {

	}

	/**
	 * 登陆
	 */
	protected void login(LuaMsgModel msgModel) {

	}

	/**
	 * 充值
	 */
	protected void buy(LuaMsgModel msgModel) {

	}

	/**
	 * 登出
	 */
	protected void logout(LuaMsgModel msgModel) {

	}

	/**
	 * 提交扩展信息
	 * @param msgModel
	 */
	protected void submitExtendData(LuaMsgModel msgModel) {

	}

	/**
	 * 登出回调
	 * @param msgModel
	 */
	protected void setLogoutCallback(LuaMsgModel msgModel) {

	}

	/**
     * 获取sdk特定扩展信息
     * @param msgModel
     */
    protected void getSdkExtraDataCallback(LuaMsgModel msgModel) {

    }

    /**
     * 获取创建角色信息
     * @param msgModel
     */
    protected void getCreateRole(LuaMsgModel msgModel) {

    }

    /**
     * 防沉迷登录验证
     * @param msgModel
     */
    protected void antiAddictionQuery(LuaMsgModel msgModel) {

    }

    /**
     * 实名注册
     * @param msgModel
     */
    protected void realNameRegister(LuaMsgModel msgModel) {

    }

    /**
     * 绑定账号
     * @param msgModel
     */
    protected void bindAccount(LuaMsgModel msgModel) {

    }

    /**
     * 打开论坛
     * @param msgModel
     */
    protected void openFeedback(LuaMsgModel msgModel) {

    }

    /**
     * 展示广告
     * @param msgModel
     */
    protected void showAd(LuaMsgModel msgModel) {

    }

    /**
     * 分享功能
     * @param msgModel
     */
    protected void shareSns(LuaMsgModel msgModel) {

    }

    /**
     * track event
     * @param msgModel
     */
    protected void trackEvent(LuaMsgModel msgModel) {

    }

    /**
	 * 创建快捷方式
	 * @param appName
	 * @param iconID
	 * @param startClassName
	 */
	protected void addShortcut(String appName, int iconID, String startClassName){
		// Broadcasts the launcher's install-shortcut action. The shortcut launches startClassName
		// in this app with ACTION_MAIN, and duplicate=false asks the launcher not to add a second
		// copy.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		//快捷方式名称
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), iconID);
		//快捷方式的图标
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(getApplicationContext(), startClassName);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		sendBroadcast(shortcut);
	}

	/**
	 * 删除快捷方式
	 * @param appName
	 * @param startClassReferName
	 */
	protected void delShortcut(String appName, String startClassReferName) {
		// Builds the same name and ACTION_MAIN target that addShortcut uses, so pass the same app
		// name and class name given there.
		Intent delIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		//快捷方式名称
		delIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		Intent actionIntent = new Intent(Intent.ACTION_MAIN);
		actionIntent.setClassName(getApplicationContext(), startClassReferName);
		delIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, actionIntent);
		sendBroadcast(delIntent);
	}
}
