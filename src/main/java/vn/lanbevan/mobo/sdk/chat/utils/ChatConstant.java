/*
 * Holds the chat module's shared constants, and nothing else: key strings, command names matched
 * as text, numeric status, mode and type codes, and error codes kept as strings. The class holds
 * no state and runs no logic, so callers only read these fields. Each field is a static final
 * primitive or String literal, so Java copies its value into every class that uses it, and
 * changing a value means rebuilding those classes too.
 */
package vn.lanbevan.mobo.sdk.chat.utils;

public class ChatConstant {

	public static final String SESSION_ID = "session_id";
	public static final int FRIEND_LIST_LIMIT = 10;
	public static final String RECENT_GROUP_SINGLE = "Single";
	public static final String RECENT_GROUP_GROUP = "Group";
	public static final String RECENT_GROUP_GM = "Support";
	/**
	 * Negative values here stay apart from STATUS_SENDING, but STATUS_USER_BLOCK,
	 * STATUS_NOT_RECEIVE and STATUS_RECEIVED further down reuse 0, 1 and 2.
	 */
	public static final int STATUS_DATA_ERROR = -1;
	public static final int STATUS_SYSTEM_ERROR = -2;
	public static final int STATUS_SENDING = 3;

	public static final String NOTIFICATION_CHAT = "CHAT";
	public static final String NUMBER_OF_CHAT = "number_of_chat";
	public static final String NUMBER_OF_GM_CHAT = "number_of_gm_chat";
	public static final String UPLOAD_CONTACT = "upload_contact";

	public static final String DATA_MOBO_KEY = "data";

	/**
	 * CALL_MOBO_TYPE_CHAT has the same text as CMD_CHAT, so a plain string comparison cannot tell
	 * them apart.
	 */
	public static final String CALL_MOBO_TYPE_CHAT = "chat";
	public static final String CALL_MOBO_TYPE_GM = "gm";
	public static final String CALL_MOBO_TYPE_ADMIN = "admin";

	/**
	 * Err code
	 */
	public static final String CANT_DECRYPT_DATA = "-9";
	/**
	 * Error codes are strings, not ints, so they must be compared as text with equals: "-7"
	 * matches, but a numeric -7 or a padded "-07" does not.
	 */
	public static final String NOT_LOGGED_IN = "-7";
	public static final String SERVER_MAINTAIN = "-1000";
	public static final String NOT_FOUND_API = "-12";
	public static final String NO_MOBO_SERVICE_ID = "-10";

	/**
	 * Connection status
	 */
	public static final int CONNECTION_LOST = 0;
	/**
	 * Connection states run from 0 to 3, and they share those values with the message types and
	 * the flag pairs below, so compare them only against other connection states.
	 */
	public static final int CONNECTION_DONE = 1;
	public static final int CONNECTION_DOING = 2;
	public static final int CONNECTION_CLOSE = 3;

	public static final String NOTIFICATION_LOGIN = "LOGIN";
	public static final String NOTIFICATION_LOGOUT = "LOGOUT";
	public static final String NOTIFICATION_NON_UNREAD = "NON_UNREAD";

	/**
	 * Extra key
	 */

	public static final String CURRENT_CHAT_USER_ID = "current_chat_user_id";

	/**
	 * Avatar resource mode
	 */
	public static final int AVATAR_GROUP = 100;
	/**
	 * Avatar modes run from 100 to 105, which keeps them clear of the small codes elsewhere in
	 * this class.
	 */
	public static final int AVATAR_UNFRIEND = 101;
	public static final int AVATAR_ONLINE = 102;
	public static final int AVATAR_OFFLINE = 103;
	public static final int AVATAR_ADMIN = 104;
	public static final int AVATAR_GROUP_PAGE = 105;

	/**
	 * Status receive bubble chat message
	 */
	public static final int STATUS_NOT_RECEIVE = 1;
	public static final int STATUS_RECEIVED = 2;
	public static final int STATUS_USER_BLOCK = 0;

	/**
	 * Action type
	 */

	public static final String ACT_TYPE_HTML = "1";
	/**
	 * Action types are digit strings, and "1" to "4" are compared as text.
	 */
	public static final String ACT_TYPE_GAME = "2";
	public static final String ACT_TYPE_GROUP = "3";
	public static final String ACT_TYPE_EVENT = "4";

	/**
	 * Send message command
	 */

	public static final String CMD_CHAT = "chat";
	/**
	 * Command names mix lower case ("synchat") and camel case ("OnlFriend"), and String.equals is
	 * case-sensitive, so the exact spelling matters.
	 */
	public static final String CMD_SYNC_CHAT = "synchat";
	public static final String CMD_DELETE_MESSAGE = "deletemessage";

	/**
	 * Friend and system command
	 */

	public static final String CMD_ONLINE_FRIEND = "OnlFriend";
	public static final String CMD_OFFLINE_FRIEND = "OffFriend";
	public static final String CMD_REMOVE_FRIEND = "RemoveFriend";
	public static final String CMD_ACCEPT_FRIEND = "AcceptFriend";
	public static final String CMD_INVITE_FRIEND = "InviteFriend";
	public static final String CMD_PING_OK = "pingOK";
	public static final String CMD_SYSTEM_MESSAGE = "SystemMessage";
	/**
	 * Group
	 */

	public static final String CMD_USER_JOIN_GROUP = "userJoinGroup";
	public static final String CMD_USER_LEAVE_GROUP = "userLeaveGroup";
	public static final String CMD_ADD_USER_TO_GROUP = "addUserToGroup";
	public static final String CMD_CREATE_GROUP = "createGroup";
	public static final String CMD_LEAVE_GROUP = "leaveGroup";
	public static final String CMD_GROUP_INFO_CHANGED = "groupInfoChanged";
	public static final String CMD_CHANGE_GROUP_INFO = "changeGroupInfo";
	public static final String CMD_GROUP_ADDED = "groupAdded";

	public static final String CMD_DELIVER = "deliver";
	/**
	 * Message type
	 */

	public static final int TYPE_RECEIVER = 1;
	/**
	 * Message types form an unbroken run from 0 to 7, with TYPE_SENDER first at 0.
	 */
	public static final int TYPE_SENDER = 0;
	public static final int TYPE_MESSAGE_NAME = 2;
	public static final int TYPE_LEAVE = 3;
	public static final int TYPE_ADD = 4;
	public static final int TYPE_CHANGE_GROUP_INFO = 5;
	public static final int TYPE_OTHER = 6;
	public static final int TYPE_GM_DONE = 7;

	/**
	 * Group mode
	 */

	public static final int GROUP_GENERAL = 0;
	public static final int GROUP_PAGE = 1;

	/**
	 * list group
	 */

	public static final String LIST_GROUP_ID = "1";
	/**
	 * "1" here is the same text as MOBO_ASSISTANT and ACT_TYPE_HTML, so which constant applies
	 * depends on the field being checked.
	 */
	public static final String LIST_GM_ID = "2";

	/**
	 * Support
	 */

	public static final String MOBO_ASSISTANT = "1";
	public static final String MOBO_ADMIN = "2";

	// flags
	public static final int IS_NOT_ADMIN = 0;
	/**
	 * Each flag pair uses 0 for false and 1 for true.
	 */
	public static final int IS_ADMIN = 1;

	public static final int IS_NOT_SUPPORT = 0;
	public static final int IS_SUPPORT = 1;

	public static final int IS_NOT_GROUP = 0;
	public static final int IS_GROUP = 1;

	public static final String CMD_APPLY_USER_JOIN_GROUP_PAGE = "applyUserJoinGroupPage";

	public static final String CMD_USER_REMOVE_FROM_GROUP_PAGE = "userBeenRemoveFromGroupPage";

	public static final String CMD_REMOVE_USER_FROM_GROUP_PAGE = "removeUserFromGroupPage";

	public static final String CMD_CREATE_GROUP_PAGE = "createGroupPage";

	public static final String CMD_JOIN_GROUP_PAGE = "joinGroupPage";

	/**
	 * The marker prefix and the trailing words together form one string, so a match must include
	 * both exactly.
	 */
	public static final String GM_SUPPORT_DONE = "<server_notify>issue done";

	public static final String MOBO_PACKAGE_NAME = "vn.me.mobo";
	/**
	 * RECENT TIME
	 */
	public static final int RECENT_TIMER = 3000;
}
