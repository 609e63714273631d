/*
 * Game activity that ties the Lua side of a cocos2d-x game to MoboSDK. Lifecycle, key and
 * activity-result events are forwarded to the SDK singleton, and the login, logout, payment,
 * tracking and character-info requests that arrive as LuaMsgModel messages become SDK calls.
 * Callback ids carried by login and logout requests are stored in fields, and the SDK's login and
 * logout listener methods later invoke those Lua callbacks on the GL thread with a JSON or
 * empty-string result.
 */
package than.chi.mong.vn.game.mobo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.platform.LuaMsgModel;
import org.cocos2dx.platform.PlatformActivity;
import org.cocos2dx.utils.PSLocalNotification;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.view.OnLoginListener;

public class FsGame extends PlatformActivity implements OnLoginListener {

	/**
	 * Lua function handle for login results; zero means none is registered and the login listener
	 * stays silent. It is never reset, so every later login reaches the last stored callback.
	 */
	private int mLoginCallback = 0;
	private int mLogoutCallback = 0;
	/**
	 * False until the first login request, which runs the SDK's full startup; every later request
	 * calls loginMoboSDK instead.
	 */
	private boolean mRelogin = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String appName = getResources().getString(R.string.app_name);
		// Notifications are tied to SplashActivity by class name and given the app name and the
		// resource name "icon".
		PSLocalNotification.init(this, SplashActivity.class.getName(), appName, "icon");
	
		// Tracking code 0 is sent at creation; trackEvent sends 1 and 2 for the two download
		// events.
		MoboSDK.getInstance().moboTracking(this, 0);
		MoboSDK.getInstance().onCreate(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, not only Back, goes to the SDK and its return value alone decides whether the
		// key is consumed; super.onKeyDown is never called.
		return MoboSDK.getInstance().onBack(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		MoboSDK.getInstance().onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MoboSDK.getInstance().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pending local notifications are cancelled each time the game comes back to the
		// foreground.
		PSLocalNotification.cancelAllNotify();
		MoboSDK.getInstance().onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MoboSDK.getInstance().onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MoboSDK.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MoboSDK.getInstance().onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MoboSDK.getInstance().onConfigurationChanged(newConfig);
	}
	@Override
	protected String getExitMsg()
	{
		return "Nhấn lần nữa để thoát trò chơi";
	}
	
	@Override
	protected void login(LuaMsgModel luaMsg) {
		// The id is overwritten on each request, so only the newest Lua caller receives the login
		// result.
		mLoginCallback = luaMsg.getLuaCallback();
		if(mRelogin)
		{
			MoboSDK.getInstance().loginMoboSDK(this);
		}
		else
		{
			MoboSDK.getInstance().runMoboSDK(this);
			mRelogin = true;
		}
	}

	@Override
	protected void logout(LuaMsgModel luaMsg) {
		// Stored before the SDK call so the logout listener can find it when the SDK reports back.
		mLogoutCallback = luaMsg.getLuaCallback();
		MoboSDK.getInstance().logout();
	}

	@Override
	protected void setLogoutCallback(LuaMsgModel luaMsg) {
		mLogoutCallback = luaMsg.getLuaCallback();
	}

	/**
	 * Expects args such as {"characterId":"7","characterName":"Hero","serverId":"3"} and sends
	 * {"character_id":"7","character_name":"Hero","server_id":"3"} to the SDK.
	 */
	@Override
	protected void submitExtendData(LuaMsgModel luaMsg) {
		String msg = luaMsg.getArgs();
		if (!isEmpty(msg)) {
			String characterId="";
			String characterName="";
			String serverId="";
			try {
				JSONObject jsonObj = new JSONObject(msg);
				characterId = jsonObj.getString("characterId");
				characterName = jsonObj.getString("characterName");
				serverId = jsonObj.getString("serverId");
			} catch (JSONException e) {
				System.out.println("Json parse error");
				e.printStackTrace();
			}
			// All three values must be non-empty, so a partial payload is dropped without any
			// message to Lua.
			if(!isEmpty(characterId) && !isEmpty(characterName) && !isEmpty(serverId))
			{
				JSONObject obj = new JSONObject();
		        try {
		            obj.put("character_id", characterId);
		            obj.put("character_name", characterName);
		            obj.put("server_id", serverId);
		            String json = obj.toString();
					MoboSDK.getInstance().sendGameInfo(json);
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
			}
		}
	}

	@Override
	protected void buy(LuaMsgModel luaMsg) {
		// Payment starts only when the stored access token differs from the empty string; the same
		// message's args are sent first as character info, so buy expects the character JSON as
		// its argument.
		if(!"".equals(ModelMoboUserInfo.getInstance().getUserAccessToken()))
        {
			submitExtendData(luaMsg);
			MoboSDK.getInstance().callPayment();
        }
	}
	
	@Override
	protected void trackEvent(LuaMsgModel msg) {
		String eventStr = msg.getArgs();
		if (!isEmpty(eventStr)) {
			// Only these two exact event names are tracked; any other string is ignored.
			if("downloading".equals(eventStr))
			{
				MoboSDK.getInstance().moboTracking(this, 1);
			}
			else if ("downloaded".equals(eventStr))
			{
				MoboSDK.getInstance().moboTracking(this, 2);
			}
		}
	}

	@Override
	public void onLoginListener(String accessToken) {
		final String token = accessToken;
		// Lua is invoked from the GL thread, so the call is posted there whichever thread the SDK
		// reports on.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (mLoginCallback != 0) {
					JSONObject obj = new JSONObject();
			        try {
			            // Lua receives the token wrapped as {"accessToken": token} in a JSON
			            // string.
			            obj.put("accessToken", token);
			            String json = obj.toString();
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLoginCallback, json);
			        } catch (JSONException e) {
			            e.printStackTrace();
			        }
				}
			}
		});
	}

	@Override
	public void onLogoutListener() {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if(mLogoutCallback!=0)
				{
					// Logout carries no data, so the Lua callback gets an empty string.
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLogoutCallback, "");
				}
			}
		});
	}
}
