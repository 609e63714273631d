/*
 * Reacts to a broadcast by checking Wi-Fi and mobile connectivity and then deciding whether to
 * reconnect chat or take it offline. Nothing happens unless the user is active, the chat button is
 * enabled, chat is not paused and the always-enabled setting is on. With a network, it asks
 * SmartfoxService to connect. Without one, it sets the shared connection status to 0, tells the
 * one chat screen that SessionManagement reports visible, and closes the Smartfox connection.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatAdminMobo;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatAssistantMobo;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeChat;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeMessageListGroup;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatLocationAndContactlistFriend;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSetting;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSettingAddFriend;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSettingGroup;
import vn.lanbevan.mobo.view.LayerMenuChatMain;
import vn.lanbevan.mobo.view.chatmenu.ChatRecentView;

public class ReceiverNetworkConnectStateForConnectSmartFox extends BroadcastReceiver {

	/**
	 * Checks Wi-Fi first, then mobile data; either must be both available and connected. An
	 * exception from either lookup, including one thrown on a null NetworkInfo, is caught and ends
	 * the check with false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo.isAvailable() && wifiInfo.isConnected()) {
				return true;
			} else if (mobileInfo.isAvailable() && mobileInfo.isConnected()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Computed once, before the user and settings checks, and reused for the branch below.
		boolean isNetworkAvailable = isNetworkAvailable(context);
		// if this device is actived
		if (ModelMoboUserInfo.getInstance().isUserActive()) {
			// if chat button is enabled
			if (ModelNotificationSettings.getInstance().isMeButton() && !ModelMoboChat.getInstance().isPause())
				// if allow this device will be online
				if (ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
					// update connection status
					if (isNetworkAvailable) {// connection with network
						// Called on every broadcast that passes the checks while a network is up.
						SmartfoxService.connectSmartfox();
					} else {// disconnect with network
						// The shared status is set before any screen is told, so screens that read
						// ModelMoboChat already see 0.
						ModelMoboChat.getInstance().setConnectionStatus(0);
						// because disconnected with network/internet, so can
						// intercept state online as well
						if (SessionManagement.getInstance().isChatMainVisible()) {
							// Only the first visible screen in this else-if order is updated. When
							// the main chat screen is visible, the recent-chat view inside it is
							// updated as well, but only if it is also visible.
							LayerMenuChatMain.updateConnectionStatus(0);
							if (SessionManagement.getInstance().isRecentChatVisible())
								ChatRecentView.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isChatVisible()) {
							// Each following branch runs only when every earlier visibility check
							// was false, so moving a check changes which screen gets the status
							// when several report visible.
							LayerMenuChatComposeChat.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isSettingGroupVisible()) {
							LayerMenuChatSettingGroup.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isSettingVisible()) {
							LayerMenuChatSetting.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isAddFriendVisible()) {
							LayerMenuChatSettingAddFriend.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isListFriendVisible()) {
							LayerMenuChatComposeMessage.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isAdminMoboVisible()) {
							LayerMenuChatAdminMobo.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isAssistantMoboVisible()) {
							LayerMenuChatAssistantMobo.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isAddMoreFriendVisible()) {
							LayerMenuChatLocationAndContactlistFriend.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isChatMainVisible()) {
							LayerMenuChatMain.updateConnectionStatus(0);
						} else if (SessionManagement.getInstance().isListGroupFriendVisible()) {
							// After whichever screen is updated, or none if no screen is visible,
							// the Smartfox connection is closed.
							LayerMenuChatComposeMessageListGroup.updateConnectionStatus(0);
						}
						// disconnect from smartfox server
						SmartfoxService.close();
					}
				}
		}
	}
}
