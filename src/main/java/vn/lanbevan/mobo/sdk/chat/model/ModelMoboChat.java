/*
 * Process-wide chat state kept in one lazily created instance: Smartfox server settings, keys,
 * login, logout, pause and maintenance flags, connection status and per-session lookup data. Four
 * values are not held in fields: current chat user id, chat count, game-master chat count and the
 * upload-contact flag. They are read and written through PreferenceStore under fixed string keys,
 * and each get method pairs with an update method that uses the same key. Building the instance
 * calls MoboSDK.getInstance().getActivity(), so the SDK's activity must be available before the
 * first getInstance call. removeChatInfo clears the connection settings but keeps flags and
 * collections.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.PreferenceStore;

public class ModelMoboChat {
	private static final String	TAG						= "ModelMoboChat";
	/**
	 * Created on the first getInstance call; setInstance can replace it or clear it.
	 */
	private static ModelMoboChat	instance			= null;
	/**
	 * The server, key and name strings start as empty strings rather than null, and removeChatInfo
	 * resets them to empty strings.
	 */
	private String								smartfoxIp			= "";
	private String								smartfoxPort		= "";
	private String								moboLink			= "";
	private String								privateKey			= "";
	private String								sfsKey				= "";
	private String								moboServiceId		= "";
	private String								fullname			= "";
	private String								mediaURL			= "";
	/**
	 * Unlike the strings above, this starts as null until setPackageName runs; removeChatInfo sets
	 * it to an empty string.
	 */
	private String								packageName;
	/**
	 * getNameMessageData returns this live map, and setNameMessageData replaces it outright, so
	 * holders of the old map no longer see updates.
	 */
	private HashMap<String, String>				nameMessageData		= new HashMap<String, String>();																																																										//luu ra list ten nguoi va comment cua no de them dong message
	private ModelSupportUser					modelSupportUser	= new ModelSupportUser();
	/**
	 * Returned and replaced by reference, like the map above.
	 */
	private List<String>						friendIds			= new ArrayList<String>();
	private boolean								isPause				= false;
	/**
	 * ReceiverNetworkConnectStateForConnectSmartFox sets this to 0 when the network goes away.
	 */
	private int									connectionStatus	= 3;																																																		// 0: disconnected,1: connecting,2: connected, 3: default value
	private boolean								isLogin				= false;
	private boolean								isLogout			= false;
	private boolean								isChatMaintain		= false;
	private boolean								isGameMaintain		= false;
	private String								chatMaintainMessage	= "";
	private String								gameMaintainMessage	= "";
	private boolean								isGetUserInfoDone	= false;
	/**
	 * Evaluated when the instance is built; if getActivity returns null, construction throws a
	 * NullPointerException.
	 */
	SharedPreferences							sharedPref			= MoboSDK.getInstance().getActivity().getPreferences(Context.MODE_APPEND);

	private ModelMoboChat() {

	}

	/**
	 * Builds the instance on first use and returns the same object on every later call until
	 * setInstance replaces it.
	 */
	public static ModelMoboChat getInstance() {
		if (instance == null)
			instance = new ModelMoboChat();
		return instance;
	}

	/**
	 * Passing null makes the next getInstance build a fresh instance with default field values and
	 * repeat the activity lookup.
	 */
	public static void setInstance(ModelMoboChat instance) {
		ModelMoboChat.instance = instance;
	}

	/**
	 * @return the chatMaintainMessage
	 */
	public String getChatMaintainMessage() {
		return chatMaintainMessage;
	}

	/**
	 * @return the connectionStatus
	 */
	public int getConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * Read from PreferenceStore under "current_chat_user_id", the key that updateCurrentChatUserId
	 * writes.
	 */
	public String getCurrentChatUserId() {
		return PreferenceStore.getInstance().getStringPreference("current_chat_user_id");
	}

	/**
	 * @return the friendIds
	 */
	public List<String> getFriendIds() {
		return friendIds;
	}

	public String getFullname() {
		return fullname;
	}

	/**
	 * @return the gameMaintainMessage
	 */
	public String getGameMaintainMessage() {
		return gameMaintainMessage;
	}

	/**
	 * @return the mediaURL
	 */
	public String getMediaURL() {
		return mediaURL;
	}

	public String getMoboLink() {
		return moboLink;
	}

	public String getMoboServiceId() {
		return moboServiceId;
	}

	public ModelSupportUser getModelSupportUser() {
		return modelSupportUser;
	}

	/**
	 * @return the nameMessageData
	 */
	public HashMap<String, String> getNameMessageData() {
		return nameMessageData;
	}

	/**
	 * Counts are stored and returned as strings, so callers parse them; the value is whatever
	 * updateNumberOfChat last wrote.
	 */
	public String getNumberOfChat() {
		return PreferenceStore.getInstance().getStringPreference("number_of_chat");
	}

	public String getNumberOfGMChat() {// game master chat
		return PreferenceStore.getInstance().getStringPreference("number_of_gm_chat");
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getSfsKey() {
		return sfsKey;
	}

	public String getSmartfoxIp() {
		return smartfoxIp;
	}

	public String getSmartfoxPort() {
		return smartfoxPort;
	}

	/**
	 * A string flag under "upload_contact", written by updateUploadContact; its format is whatever
	 * the caller stored.
	 */
	public String getUploadContact() {
		return PreferenceStore.getInstance().getStringPreference("upload_contact");
	}

	/**
	 * @return the isChatMaintain
	 */
	public boolean isChatMaintain() {
		return isChatMaintain;
	}

	/**
	 * @return the isGameMaintain
	 */
	public boolean isGameMaintain() {
		return isGameMaintain;
	}

	/**
	 * @return the isGetUserInfoDone
	 */
	public boolean isGetUserInfoDone() {
		return isGetUserInfoDone;
	}

	/**
	 * @return the isLogin
	 */
	public boolean isLogin() {
		return isLogin;
	}

	public boolean isLogout() {
		return isLogout;
	}

	public boolean isPause() {
		return isPause;
	}

	/**
	 * Resets the server address, port, name, media URL, both keys, service id and package name to
	 * empty strings. moboLink, every flag, connectionStatus, friendIds, nameMessageData,
	 * modelSupportUser and the PreferenceStore values are left as they are.
	 */
	public void removeChatInfo() {
		smartfoxIp = "";
		smartfoxPort = "";
		fullname = "";
		mediaURL = "";
		privateKey = "";
		sfsKey = "";
		moboServiceId = "";
		packageName = "";
	}

	/**
	 * @param chatMaintainMessage
	 *            the chatMaintainMessage to set
	 */
	public void setChatMaintainMessage(String chatMaintainMessage) {
		this.chatMaintainMessage = chatMaintainMessage;
	}

	/**
	 * @param connectionStatus
	 *            the connectionStatus to set
	 */
	public void setConnectionStatus(int connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	/**
	 * @param friendIds
	 *            the friendIds to set
	 */
	public void setFriendIds(List<String> friendIds) {
		this.friendIds = friendIds;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	/**
	 * @param gameMaintainMessage
	 *            the gameMaintainMessage to set
	 */
	public void setGameMaintainMessage(String gameMaintainMessage) {
		this.gameMaintainMessage = gameMaintainMessage;
	}

	/**
	 * @param isChatMaintain
	 *            the isChatMaintain to set
	 */
	public void setIsChatMaintain(boolean isChatMaintain) {
		this.isChatMaintain = isChatMaintain;
	}

	/**
	 * @param isGameMaintain
	 *            the isGameMaintain to set
	 */
	public void setIsGameMaintain(boolean isGameMaintain) {
		this.isGameMaintain = isGameMaintain;
	}

	/**
	 * @param isGetUserInfoDone
	 *            the isGetUserInfoDone to set
	 */
	public void setIsGetUserInfoDone(boolean isGetUserInfoDone) {
		this.isGetUserInfoDone = isGetUserInfoDone;
	}

	/**
	 * @param isLogin
	 *            the isLogin to set
	 */
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setLogout(boolean isLogout) {
		this.isLogout = isLogout;
	}

	/**
	 * @param mediaURL
	 *            the mediaURL to set
	 */
	public void setMediaURL(String mediaURL) {
		this.mediaURL = mediaURL;
	}

	public void setMoboLink(String moboLink) {
		this.moboLink = moboLink;
	}

	public void setMoboServiceId(String moboServiceId) {
		this.moboServiceId = moboServiceId;
	}

	public void setModelSupportUser(ModelSupportUser modelSupportUser) {
		this.modelSupportUser = modelSupportUser;
	}

	/**
	 * @param nameMessageData
	 *            the nameMessageData to set
	 */
	public void setNameMessageData(HashMap<String, String> nameMessageData) {
		this.nameMessageData = nameMessageData;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setSfsKey(String sfsKey) {
		this.sfsKey = sfsKey;
	}

	public void setSmartfoxIp(String smartfoxIp) {
		this.smartfoxIp = smartfoxIp;
	}

	public void setSmartfoxPort(String smartfoxPort) {
		this.smartfoxPort = smartfoxPort;
	}

	/**
	 * Writes under the same key that getCurrentChatUserId reads, so the two must stay in step.
	 */
	public void updateCurrentChatUserId(String userId) {
		PreferenceStore.getInstance().updateStringPreference("current_chat_user_id", userId);
	}

	public void updateNumberOfChat(String number) {
		PreferenceStore.getInstance().updateStringPreference("number_of_chat", number);
	}

	public void updateNumberOfGMChat(String number) {
		PreferenceStore.getInstance().updateStringPreference("number_of_gm_chat", number);
	}

	public void updateUploadContact(String isUpload) {
		PreferenceStore.getInstance().updateStringPreference("upload_contact", isUpload);
	}

}
