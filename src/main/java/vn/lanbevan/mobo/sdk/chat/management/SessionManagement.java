package vn.lanbevan.mobo.sdk.chat.management;

import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.util.PreferenceStore;

/**
 * The Class SessionManagement.
 */
public class SessionManagement {

	/** The instance. */
	private static SessionManagement instance = null;

	/** The cur chat single user id. */
	private String curChatSingleUserId;
	
	/** The cur avatar. */
	private String curAvatar;
	
	/** The cur group id. */
	private String curGroupId;

	/** The cur group name. */
    private String curGroupName;
	
	/** The n list view chat width. */
	private int nListViewChatWidth;
	
	/** The is recent chat visible. */
	private boolean isRecentChatVisible;
	
	/** The is list friend visible. */
	private boolean isListFriendVisible;
	
	/** The is chat visible. */
	private boolean isChatVisible;
	
	/** The is setting visible. */
	private boolean isSettingVisible;
	
	/** The is setting group visible. */
	private boolean isSettingGroupVisible;

    /** The is group friend list visible. */
    private boolean isListGroupFriendVisible;
	
	/** The last sender's last chat message. */
	private DBModelChatMessage lastSenderLastMessage;
	
	/** The is add friend visible. */
	private boolean isAddFriendVisible;
	
	/** The is mobo admin visible. */
	private boolean isAdminMoboVisible;
	
	/** The is add more friend visible. */
	private boolean isAddMoreFriendVisible;
	
	/** The is chat main visible. */
	private boolean isChatMainVisible;
	
	/** The is assistant mobo visible. */
	private boolean isAssistantMoboVisible;
	
	/** The is search mobo admin visible. */
	private boolean isSearchMoboAdminVisible;
	
	/** The list view mobo admin width. */
	private int listViewMoboAdminWidth;
	
	/** The web view title. */
	private String webViewTitle;
	
	/** The web view url. */
	private String webViewURL;
	
	/** The Admin Mobo position. */
	private int AdminMoboPosition;
	
	/** The is Admin Mobo Web View visible. */
	private boolean isAdminMoboWebViewVisible;

	/**
	 * Instantiates a new session management.
	 */
	private SessionManagement() {
		// Group id and name start as "" rather than null, so callers such as
		// ModelManagement.updateDBChatMessage can call equals against them before any group is
		// chosen.
		curGroupId = "";
        curGroupName = "";
		// The other fields are not set here and keep Java defaults: null strings, 0 for the widths
		// and the position, and false for the visibility flags that are not listed.
		isRecentChatVisible = false;
		isListFriendVisible = false;
		isChatVisible = false;
		isSettingVisible = false;
        isSettingGroupVisible = false;
        isAddFriendVisible = false;
        isAdminMoboVisible = false;
        isAddMoreFriendVisible = false;
        isChatMainVisible = false;
		isAssistantMoboVisible = false;
		isAdminMoboWebViewVisible = false;
	}

	/**
	 * Gets the single instance of SessionManagement.
	 *
	 * @return single instance of SessionManagement
	 */
	public static SessionManagement getInstance() {
		// Lazy creation with no synchronization, like ModelManagement; the single instance is only
		// guaranteed if first use happens on one thread.
		if (instance == null) {
			instance = new SessionManagement();
		}
		return instance;
	}
	
	/**
	 * Gets the Admin Mobo position.
	 *
	 * @return the Admin Mobo position
	 */
	public int getAdminMoboPosition() {
		return AdminMoboPosition;
	}

	/**
	 * Gets the cur avatar.
	 *
	 * @return the cur avatar
	 */
	public String getCurAvatar() {
		return curAvatar;
	}

	/**
	 * Gets the cur chat single user id.
	 *
	 * @return the cur chat single user id
	 */
	public String getCurChatSingleUserId() {
		return curChatSingleUserId;
	}

	/**
	 * Gets the cur group id.
	 *
	 * @return the cur group id
	 */
	public String getCurGroupId() {
		return curGroupId;
	}

    /**
     * Gets the curGroupName.
     * 
     * @return the curGroupName
     */
    public String getCurGroupName() {
        return curGroupName;
    }

	/**
	 * Gets the last sender's last chat message.
	 *
	 * @return the DBModelChatMessage
	 */
	public DBModelChatMessage getLastSenderLastMessage() {
		return lastSenderLastMessage;
	}

	/**
	 * Gets the list view mobo admin width.
	 *
	 * @return the list view mobo admin width
	 */
	public int getListViewMoboAdminWidth() {
		return listViewMoboAdminWidth;
	}

	/**
	 * Gets the session id.
	 *
	 * @return the session id
	 */
	public String getSessionId() {
		// The session id is not kept in a field; each call reads it from PreferenceStore under
		// "session_id", so it stays across restarts of this object.
		return PreferenceStore.getInstance().getStringPreference("session_id");
	}

	/**
	 * Gets the web view title.
	 *
	 * @return the web view title
	 */
	public String getWebViewTitle() {
		return webViewTitle;
	}

	/**
	 * Gets the web view url.
	 *
	 * @return the web view url
	 */
	public String getWebViewURL() {
		return webViewURL;
	}

	/**
	 * Gets the n list view chat width.
	 *
	 * @return the n list view chat width
	 */
	public int getnListViewChatWidth() {
		return nListViewChatWidth;
	}

	/**
	 * Checks if is adds the friend visible.
	 *
	 * @return true, if is adds the friend visible
	 */
	public boolean isAddFriendVisible() {
		return isAddFriendVisible;
	}

	/**
	 * Checks if is adds the more friend visible.
	 *
	 * @return true, if is adds the more friend visible
	 */
	public boolean isAddMoreFriendVisible() {
		return isAddMoreFriendVisible;
	}

	/**
	 * Checks if is mobo admin visible.
	 *
	 * @return true, if is mobo admin visible
	 */
	public boolean isAdminMoboVisible() {
		return isAdminMoboVisible;
	}

	/**
	 * Checks if is admin mobo web view visible.
	 *
	 * @return true, if is admin mobo web view visible
	 */
	public boolean isAdminMoboWebViewVisible() {
		return isAdminMoboWebViewVisible;
	}

	/**
	 * Checks if is assistant mobo visible.
	 *
	 * @return true, if is assistant mobo visible
	 */
	public boolean isAssistantMoboVisible() {
		return isAssistantMoboVisible;
	}

	/**
	 * Checks if is chat main visible.
	 *
	 * @return true, if is chat main visible
	 */
	public boolean isChatMainVisible() {
		return isChatMainVisible;
	}

	/**
	 * Checks if is chat visible.
	 *
	 * @return true, if is chat visible
	 */
	public boolean isChatVisible() {
		return isChatVisible;
	}

	/**
	 * Checks if is list friend visible.
	 *
	 * @return true, if is list friend visible
	 */
	public boolean isListFriendVisible() {
		return isListFriendVisible;
	}
	
    /**
     * Checks if is list group friend visible.
     * 
     * @return true, if is list group friend visible
     */
    public boolean isListGroupFriendVisible() {
        return isListGroupFriendVisible;
    }

	/**
	 * Checks if is recent chat visible.
	 *
	 * @return true, if is recent chat visible
	 */
	public boolean isRecentChatVisible() {
		return isRecentChatVisible;
	}

	/**
	 * Checks if is search mobo admin visible.
	 *
	 * @return true, if is search mobo admin visible
	 */
	public boolean isSearchMoboAdminVisible() {
		return isSearchMoboAdminVisible;
	}

	/**
	 * Checks if is setting group visible.
	 *
	 * @return true, if is setting group visible
	 */
	public boolean isSettingGroupVisible() {
	    return isSettingGroupVisible;
	}
	
	/**
     * Checks if is setting visible.
     *
     * @return true, if is setting visible
     */
	public boolean isSettingVisible() {
		return isSettingVisible;
	}

	/**
	 * Sets the adds the friend visible.
	 *
	 * @param isAddFriendVisible the new adds the friend visible
	 */
	public void setAddFriendVisible(boolean isAddFriendVisible) {
		this.isAddFriendVisible = isAddFriendVisible;
	}

	/**
	 * Sets the adds the more friend visible.
	 *
	 * @param isAddMoreFriendVisible the new adds the more friend visible
	 */
	public void setAddMoreFriendVisible(boolean isAddMoreFriendVisible) {
		this.isAddMoreFriendVisible = isAddMoreFriendVisible;
	}

	/**
	 * Sets the Admin Mobo position.
	 *
	 * @param adminMoboPosition the new Admin Mobo position
	 */
	public void setAdminMoboPosition(int adminMoboPosition) {
		AdminMoboPosition = adminMoboPosition;
	}

	/**
	 * Sets the mobo admin visible.
	 *
	 * @param isAdminMoboVisible the new mobo admin visible
	 */
	public void setAdminMoboVisible(boolean isAdminMoboVisible) {
		this.isAdminMoboVisible = isAdminMoboVisible;
	}

	/**
	 * Sets the assistant mobo visible.
	 *
	 * @param isAssistantMoboVisible the new assistant mobo visible
	 */
	public void setAssistantMoboVisible(boolean isAssistantMoboVisible) {
		this.isAssistantMoboVisible = isAssistantMoboVisible;
	}

	/**
	 * Sets the chat main visible.
	 *
	 * @param isChatMainVisible the new chat main visible
	 */
	public void setChatMainVisible(boolean isChatMainVisible) {
		this.isChatMainVisible = isChatMainVisible;
	}

	/**
	 * Sets the chat visible.
	 *
	 * @param isChatVisible the new chat visible
	 */
	public void setChatVisible(boolean isChatVisible) {
		this.isChatVisible = isChatVisible;
	}

	/**
	 * Sets the cur avatar.
	 *
	 * @param curAvatar the new cur avatar
	 */
	public void setCurAvatar(String curAvatar) {
		this.curAvatar = curAvatar;
	}

	/**
	 * Sets the cur chat single user id.
	 *
	 * @param curChatSingleUserId the new cur chat single user id
	 */
	public void setCurChatSingleUserId(String curChatSingleUserId) {
		this.curChatSingleUserId = curChatSingleUserId;
	}

	/**
	 * Sets the cur group id.
	 *
	 * @param curGroupId the new cur group id
	 */
	public void setCurGroupId(String curGroupId) {
		this.curGroupId = curGroupId;
	}

	/**
     * Sets the curGroupName.
     * 
     * @param curGroupName
     *            the curGroupName to set
     */
    public void setCurGroupName(String curGroupName) {
        this.curGroupName = curGroupName;
    }

	/**
	 * Sets the checks if is admin mobo web view visible.
	 *
	 * @param isAdminMoboWebViewVisible the new checks if is admin mobo web view visible
	 */
	public void setIsAdminMoboWebViewVisible(boolean isAdminMoboWebViewVisible) {
		this.isAdminMoboWebViewVisible = isAdminMoboWebViewVisible;
	}
	
    /**
     * Sets the is list group friend visible.
     * 
     * @param isListGroupFriendVisible the new is list group friend visible
     */
	public void setIsListGroupFriendVisible(boolean isListGroupFriendVisible) {
        this.isListGroupFriendVisible = isListGroupFriendVisible;
    }

	/**
	 * Sets the checks if is search mobo admin visible.
	 *
	 * @param isSearchMoboAdminVisible the new checks if is search mobo admin visible
	 */
	public void setIsSearchMoboAdminVisible(boolean isSearchMoboAdminVisible) {
		this.isSearchMoboAdminVisible = isSearchMoboAdminVisible;
	}

	/**
	 * Sets the last sender's last chat message.
	 *
	 * @param lastSenderLastMessage            the DBModelChatMessage to set
	 */
	public void setLastSenderLastMessage(DBModelChatMessage lastSenderLastMessage) {
		// The reference is stored as passed, so later changes to that message object show through
		// this getter.
		this.lastSenderLastMessage = lastSenderLastMessage;
	}

	/**
	 * Sets the list friend visible.
	 *
	 * @param isListFriendVisible the new list friend visible
	 */
	public void setListFriendVisible(boolean isListFriendVisible) {
		this.isListFriendVisible = isListFriendVisible;
	}

	/**
	 * Sets the list view mobo admin width.
	 *
	 * @param listViewMoboAdminWidth the new list view mobo admin width
	 */
	public void setListViewMoboAdminWidth(int listViewMoboAdminWidth) {
		this.listViewMoboAdminWidth = listViewMoboAdminWidth;
	}

	/**
	 * Sets the recent chat visible.
	 *
	 * @param isRecentChatVisible the new recent chat visible
	 */
	public void setRecentChatVisible(boolean isRecentChatVisible) {
		this.isRecentChatVisible = isRecentChatVisible;
	}

	/**
	 * Sets the setting group visible.
	 *
	 * @param isSettingGroupVisible the new setting group visible
	 */
	public void setSettingGroupVisible(boolean isSettingGroupVisible) {
	    this.isSettingGroupVisible = isSettingGroupVisible;
	}
	
	/**
     * Sets the setting visible.
     *
     * @param isSettingVisible the new setting visible
     */
	public void setSettingVisible(boolean isSettingVisible) {
		this.isSettingVisible = isSettingVisible;
	}

	/**
	 * Sets the web view title.
	 *
	 * @param webViewTitle the new web view title
	 */
	public void setWebViewTitle(String webViewTitle) {
		this.webViewTitle = webViewTitle;
	}

	/**
	 * Sets the web view url.
	 *
	 * @param webViewURL the new web view url
	 */
	public void setWebViewURL(String webViewURL) {
		this.webViewURL = webViewURL;
	}

	/**
	 * Sets the n list view chat width.
	 *
	 * @param n the new n list view chat width
	 */
	public void setnListViewChatWidth(int n) {
		this.nListViewChatWidth = n;
	}

	/**
	 * Update session id.
	 *
	 * @param newSessionId the new session id
	 */
	public void updateSessionId(String newSessionId) {
		// Writes under the same "session_id" key that getSessionId reads, so a value stored here
		// is returned by the next getSessionId call.
		PreferenceStore.getInstance().updateStringPreference("session_id", newSessionId);
	}

}
