/*
 * Builds the chat settings panel for the current chat session: a header, the other member's avatar
 * with a friend or online status badge, a connection banner, and rows to add a member or delete
 * the conversation's messages. The constructor inflates and sizes the layer and shows a waiting
 * dialog, then an AsyncTask binds the views on the UI thread and, in onPostExecute, adds the
 * member entry and hides the dialog. The group id, avatar and name come from SessionManagement,
 * and the member id is derived by splitting the group id on underscores. Connection views are
 * static so that the static updateConnectionStatus can refresh the banner without holding an
 * instance. initData refreshes an existing panel when it is shown again.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

public class LayerMenuChatSetting extends BaseLayer implements View.OnClickListener {

	private static String TAG = "LayerMenuChatSetting";

	private LinearLayout llHeaderClose;
	private LinearLayout llHeaderBack;
	private TextView tvHeaderTitle;
	private TextView tvMember;
	private LinearLayout llAddPerson;
	private RelativeLayout rlDeleteMessage;
	private int orientation;

	/**
	 * Static so the static updateConnectionStatus and later calls can reach them; each new panel's
	 * initSettingView overwrites them with its own views.
	 */
	private static LinearLayout llAddPersonContent;
	private static ImageView ivAdd;
	private static RelativeLayout rlConnectionStatus;
	private static TextView tvConnectionStatus;
	private RelativeLayout reDashLine;
	private ImageView imgLogo;

	/**
	 * Suffix for the member label; the count shown is fixed at one.
	 */
	private static String MEMBER_SINGLE_CHAT = " (1)";

	public LayerMenuChatSetting(Context context) {
		super(context);
		Log.d("NEW", "LayerMenuChatSetting");
		// Marks the settings screen as visible in the session; the back and add-member paths in
		// onClick clear this flag again.
		SessionManagement.getInstance().setSettingVisible(true);
		parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_menu_chat_setting, null);
		addView(parentView);
		initParentView(parentView);
		initVariables();

		// The waiting dialog opened here is closed in the task's onPostExecute.
		SdkUtils.showWaitingDialog();
		asyncInitSettingView();

	}

	/**
	 * Id of the other party in the current group, set by getMemberID; addPerson uses it to look up
	 * the friend record for the status badge.
	 */
	public String strMemberID = "";

	/**
	 * This method is to add a member view to current chat group
	 * 
	 * @param avatarUrl
	 * @param strName
	 */
	private void addPerson(String avatarUrl, String strName) {

		Log.d(TAG, "Member: " + strName);
		ModelFriend friend = new ModelFriend();

		try {
			// Replaces the placeholder created above; the lookup may return null, in which case
			// the default online badge set below stays.
			friend = ChatUtils.getFriendFromId(strMemberID);
			LinearLayout llFriend = new LinearLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(10, 0, 0, 0);
			llFriend.setLayoutParams(layoutParams);
			llFriend.setOrientation(LinearLayout.VERTICAL);
			llFriend.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout rlAvatar = new RelativeLayout(getContext());
			// The avatar frame copies the add-person icon's size so the member entry lines up with
			// it; this depends on ivAdd already being bound by initSettingView.
			rlAvatar.setLayoutParams(new LinearLayout.LayoutParams(
					ivAdd.getWidth(), ivAdd.getHeight()));

			ViewCircleImageView imgAvatar = new ViewCircleImageView(
					getContext());
			imgAvatar.setLayoutParams(new RelativeLayout.LayoutParams(
					ivAdd.getMeasuredWidth(), ivAdd.getMeasuredHeight()));
			if (avatarUrl != null && !avatarUrl.isEmpty()) {
				imgAvatar.setImageUrl(ModelMoboChat.getInstance()
						.getMediaURL() + avatarUrl);
			} else {
				imgAvatar.setImageUrl("");
			}
			imgAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// friend online status
			ImageView imgOnlineStatus = new ImageView(getContext());
			RelativeLayout.LayoutParams layoutParamsOnStatus = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsOnStatus.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamsOnStatus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParamsOnStatus.setMargins(0, 0, 2, 0);
			imgOnlineStatus.setLayoutParams(layoutParamsOnStatus);
			imgOnlineStatus
					.setImageResource(R.drawable.sdk_mobo_ico_chat_online);

			ImageView imgOfflineStatus = new ImageView(getContext());
			RelativeLayout.LayoutParams layoutParamsOfStatus = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsOfStatus.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamsOfStatus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParamsOfStatus.setMargins(0, 0, 2, 0);
			imgOfflineStatus.setLayoutParams(layoutParamsOfStatus);
			imgOfflineStatus
					.setImageResource(R.drawable.sdk_mobo_ico_chat_offline);

			ImageView imgUnfriendStatus = new ImageView(getContext());
			RelativeLayout.LayoutParams layoutParamsUnfStatus = new RelativeLayout.LayoutParams(
					ChatUtils.dp2px(12), ChatUtils.dp2px(12));
			layoutParamsUnfStatus.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamsUnfStatus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParamsUnfStatus.setMargins(0, 0, 2, 0);
			imgUnfriendStatus.setLayoutParams(layoutParamsUnfStatus);
			imgUnfriendStatus
					.setImageResource(R.drawable.sdk_main_3_chat_ico_unfriend);
			
			// Default state: online badge shown, the other two hidden.
			imgOnlineStatus.setVisibility(View.VISIBLE);
			imgOfflineStatus.setVisibility(View.GONE);
			imgUnfriendStatus.setVisibility(View.GONE);
			// maybe this is null
			if (friend != null) {
				// Badge choice, traced: isFriend "1" and online 1 gives the online badge; isFriend
				// "1" and online 0 gives the offline badge; isFriend "1" with a null online value
				// logs an error and shows offline; any other isFriend value shows the unfriend
				// badge.
				if ("1".equals(friend.getIsFriend())) {
					if (friend.getOnline() != null) {
						if (friend.getOnline() == 1) {
							imgOnlineStatus.setVisibility(View.VISIBLE);
							imgOfflineStatus.setVisibility(View.GONE);
							imgUnfriendStatus.setVisibility(View.GONE);
						} else {
							imgOnlineStatus.setVisibility(View.GONE);
							imgOfflineStatus.setVisibility(View.VISIBLE);
							imgUnfriendStatus.setVisibility(View.GONE);
						}
					} else {
						MoboLogger.getInstance()
								.error(TAG,
										"addPerson error null online status");
						imgOnlineStatus.setVisibility(View.GONE);
						imgOfflineStatus.setVisibility(View.VISIBLE);
						imgUnfriendStatus.setVisibility(View.GONE);
					}

				} else {
					imgOnlineStatus.setVisibility(View.GONE);
					imgOfflineStatus.setVisibility(View.GONE);
					imgUnfriendStatus.setVisibility(View.VISIBLE);
				}

			}

			// All three badges are stacked in the same bottom-right corner; only the visibility
			// set above decides which one is seen.
			rlAvatar.addView(imgAvatar);
			rlAvatar.addView(imgOnlineStatus);
			rlAvatar.addView(imgOfflineStatus);
			rlAvatar.addView(imgUnfriendStatus);

			TextView tvName = new TextView(getContext());
			LinearLayout.LayoutParams tvNameLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvNameLayoutParams.setMargins(0, 8, 0, 0);
			tvName.setLayoutParams(tvNameLayoutParams);
			tvName.setSingleLine(true);
			tvName.setTextColor(MoboSDK.getInstance().getActivity()
					.getResources().getColor(R.color.c_black_1));
			tvName.setText(strName);
			llFriend.addView(rlAvatar);
			llFriend.addView(tvName);

			// Appended to the member strip; initData clears the strip first so the entry is not
			// added twice.
			llAddPersonContent.addView(llFriend);
		} catch (Exception e) {
			// Any failure while building the entry is logged and the entry is simply left out.
			Log.e(TAG, "Add member error: " + e.getMessage());
		}

	}

	private void asyncInitSettingView() {

		AsyncTask<Void, Void, Void> asyncInitSettingView = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				// The background thread does no work itself; it only posts initSettingView to the
				// UI thread, because views must be touched there. The post is made before
				// doInBackground returns, so the view binding is queued ahead of onPostExecute,
				// and addPerson then finds ivAdd and llAddPersonContent set.
				MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initSettingView();
					}
				});
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				SdkUtils.hideWatingDialog();

				// Runs on the UI thread once the views are bound, adding the single member entry
				// from the session's current avatar and group name.
				addPerson(SessionManagement.getInstance().getCurAvatar(),
						SessionManagement.getInstance().getCurGroupName());

				String strMember = MoboSDK.getInstance().getActivity()
						.getResources()
						.getString(R.string.menu_chat_setting_members);
				// Produces the members label followed by " (1)".
				tvMember.setText(strMember + MEMBER_SINGLE_CHAT);

				super.onPostExecute(result);
			}
		};

		asyncInitSettingView.execute();

	}

	/** CHECK CONNECTION */
	private void checkConnectionStatus() {
		try {
			// Status codes as used by updateConnectionStatus: 0 lost, 1 connected, 2 connecting, 3
			// hide the banner. Any other value leaves the banner unchanged, and exceptions are
			// ignored.
			switch (ModelMoboChat.getInstance().getConnectionStatus()) {
			case 0:
				updateConnectionStatus(0);
				break;
			case 1:
				updateConnectionStatus(1);
				// The "connected" notice is shown briefly: after 2000 ms the banner is hidden with
				// code 3.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						updateConnectionStatus(3);
					}
				}, 2000);
				break;
			case 2:
				updateConnectionStatus(2);
				break;
			case 3:
				updateConnectionStatus(3);
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the last id in the underscore-separated group id that differs from the current
	 * user's id. Example: group "12_34" with user "34" gives "12"; "12_34_56" with user "34" gives
	 * "56". A null or empty group id gives an empty string.
	 */
	private String getMemberGroupIdExceptOwner(String strGroupId) {
		String strMember = "";
		String[] arrUserId;

		String strCurrentUserId = ModelMoboUserInfo.getInstance().getUserId();

		if (strGroupId == null || strGroupId.isEmpty()) {
			return "";
		} else {
			// If every part equals the current user id, the loop below never assigns and the
			// result stays empty.
			arrUserId = strGroupId.split("_");
		}

		for (int i = 0; i < arrUserId.length; i++) {
			if (!strCurrentUserId.equals(arrUserId[i])) {
				strMember = arrUserId[i];
			}
		}
		return strMember;
	}

	/**
	 * Same result as getMemberGroupIdExceptOwner: the last group id part that is not the current
	 * user, or an empty string for a null or empty group id.
	 */
	private String getMemberID(String strGroupId) {
		String strMember = "";

		String strUserID = ModelMoboUserInfo.getInstance().getUserId();
		String arrUserId[] = null;

		if (strGroupId == null || strGroupId.isEmpty()) {
			return "";
		} else {
			arrUserId = strGroupId.split("_");
		}

		for (String memberId : arrUserId) {
			if (strUserID.equals(memberId)) {
				continue;
			} else {
				strMember = memberId;
			}
		}

		return strMember;
	}

	/**
	 * Sizes the layer to 90% of the screen, centered.
	 * 
	 * @param view
	 */
	private void initParentView(View view) {
		SdkUtils.applyFontToTree(view);

		DisplayMetrics metrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);

		// Example on a 1080x1920 screen: width 972 and height 1728, so left is 540 - 486 = 54 and
		// top is 960 - 864 = 96.
		int ltvLayoutWidth = (int) (metrics.widthPixels * 0.9);
		int ltvLayoutHeight = (int) (metrics.heightPixels * 0.9);
		int LLeft = metrics.widthPixels / 2 - ltvLayoutWidth / 2;
		int LTop = metrics.heightPixels / 2 - ltvLayoutHeight / 2;
		DialogManager.getInstance().resizeLayer(LLeft, LTop, ltvLayoutWidth,
				ltvLayoutHeight);

	}

	/**
	 * Must run on the UI thread; the asynchronous task in asyncInitSettingView runs it there
	 * before addPerson is called.
	 */
	private void initSettingView() {
		llHeaderClose = (LinearLayout) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
		llHeaderBack = (LinearLayout) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
		tvHeaderTitle = (TextView) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);

		tvMember = (TextView) parentView
				.findViewById(R.id.sdk_mobo_menu_chat_setting_tv_member);
		llAddPerson = (LinearLayout) parentView
				.findViewById(R.id.sdk_mobo_menu_chat_setting_ll_add_member);
		llAddPersonContent = (LinearLayout) parentView
				.findViewById(R.id.sdk_mobo_menu_chat_setting_ll_add_member_content);
		rlDeleteMessage = (RelativeLayout) parentView
				.findViewById(R.id.sdk_mobo_menu_chat_setting_rl_delete);

		ivAdd = (ImageView) parentView
				.findViewById(R.id.sdk_mobo_menu_chat_setting_iv_add_person);

		// The connection views are looked up on the layer itself rather than parentView; since
		// parentView is a child of this layer, both searches reach the same inflated views.
		rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
		tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);

		imgLogo = (ImageView) this.findViewById(R.id.img_logo);
		reDashLine = (RelativeLayout) this.findViewById(R.id.re_dash_line);

		llHeaderClose.setOnClickListener(this);
		llHeaderBack.setOnClickListener(this);
		llAddPerson.setOnClickListener(this);
		rlDeleteMessage.setOnClickListener(this);

		tvHeaderTitle.setText(MoboSDK.getInstance().getActivity()
				.getResources().getString(R.string.menu_chat_setting));

		/** CHECK CONNECTION */
		checkConnectionStatus();

		// Computed after the views are bound so addPerson can use it in onPostExecute.
		strMemberID = getMemberID(SessionManagement.getInstance()
				.getCurGroupId());
	}

	private void initVariables() {
		// The orientation is recorded when the panel is created.
		orientation = ChatUtils.getOrientation();
		// Any open emoticon picker is hidden when the settings panel opens.
		if (ChatUtils.isEmoticonDisplayed) {
			DialogManager.getInstance().hideEmoticons();
		}
	}

	private void processDeleteMessage() {
		// Shows a confirmation dialog; the first listener is for the cancel button and the second
		// for the OK button.
		DialogManager
				.getInstance()
				.ShowActionDiaLog(
						MoboSDK.getInstance().getActivity().getResources()
								.getString(R.string.menu_chat_setting_delete_messsage_title),
						MoboSDK.getInstance().getActivity().getResources()
								.getString(R.string.menu_chat_setting_delete_messsage_content),
						MoboSDK.getInstance().getActivity().getResources()
								.getString(R.string.menu_chat_setting_delete_messsage_cancel),
						MoboSDK.getInstance().getActivity().getResources()
								.getString(R.string.menu_chat_setting_delete_messsage_ok), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Cancel only closes the dialog and keeps the messages.
								DialogManager.dialog.dismiss();
							}

						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									// Deletes the group's messages from the database first, then
									// from the in-memory model, so both stores agree.
									DatabaseService
											.deleteChatMessageByGroupId(SessionManagement
													.getInstance()
													.getCurGroupId());

									ModelManagement
											.getInstance()
											.removeChatMessageByGroupId(
													SessionManagement
															.getInstance()
															.getCurGroupId());

									// The recent-chat entry is kept but its preview is replaced
									// with the "no message" text and it is marked as not read.
									DBModelChatRecent chatRecent = ModelManagement
											.getInstance().getChatRecent(
													SessionManagement
															.getInstance()
															.getCurGroupId());
									chatRecent
											.setLastMessage(MoboSDK
													.getInstance()
													.getActivity()
													.getString(
															R.string.menu_chat_no_message_title));
									chatRecent.setIsRead(0);
									ModelManagement.getInstance()
											.addOrUpdateChatRecent(chatRecent);

								} catch (Exception e) {
									Log.e(TAG,
											"DB error: " + e.getMessage());
								}
								// Runs even when the deletion above failed and was only logged, so
								// the dialog always closes and the game list is shown.
								DialogManager.dialog.dismiss();
								
								DialogManager.getInstance().showGameList(1);
							}
						});

	}

	/**
	 * Static so any code can update the banner, for example when the connection state changes. It
	 * does nothing unless the user is active, and it switches to the UI thread before touching the
	 * static views set by initSettingView.
	 */
	public static void updateConnectionStatus(final int status) {
		if (ModelMoboUserInfo.getInstance().isUserActive()) {
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					switch (status) {
					case 0:
						rlConnectionStatus.setVisibility(View.VISIBLE);
						tvConnectionStatus.setText(MoboSDK.getInstance()
								.getActivity().getResources()
								.getString(R.string.menu_chat_notify_lost_connection));
						break;
					case 1:
						rlConnectionStatus.setVisibility(View.VISIBLE);
						tvConnectionStatus.setText(MoboSDK.getInstance()
								.getActivity().getResources()
								.getString(R.string.menu_chat_notify_connected));
						break;
					case 2:
						rlConnectionStatus.setVisibility(View.VISIBLE);
						tvConnectionStatus.setText(MoboSDK.getInstance()
								.getActivity().getResources()
								.getString(R.string.menu_chat_notify_connecting));
						break;
					case 3:
						// Code 3 hides the banner; values outside 0 to 3 change nothing.
						rlConnectionStatus.setVisibility(View.GONE);
						break;
					}
				}
			});

		}
	}

	/**
	 * Refreshes a panel that already exists: the banner, the session flag, the member id and the
	 * member entry.
	 */
	public void initData() {
		updateConnectionStatus(ModelMoboChat.getInstance()
				.getConnectionStatus());
		SessionManagement.getInstance().setSettingVisible(true);
		strMemberID = getMemberID(SessionManagement.getInstance()
				.getCurGroupId());
		// The null check covers calls made before initSettingView has bound the view; clearing
		// first keeps the strip at a single entry.
		if (llAddPersonContent != null) {
			llAddPersonContent.removeAllViews();
		}
		addPerson(SessionManagement.getInstance().getCurAvatar(),
				SessionManagement.getInstance().getCurGroupName());

	}

	@Override
	public void onClick(View v) {

		super.onClick(v);

		if (v == llHeaderClose) {

			// Closing resets the screen visibility flags before the layer is closed.
			ChatUtils.resetAllScreenVisibilityState();

			closeButtonPressed();
		} else if (v == llHeaderBack) {
			// Going back clears the settings-visible flag before the compose chat screen is shown.
			SessionManagement.getInstance().setSettingVisible(false);
			DialogManager.getInstance().showComposeChat();
		} else if (v == llAddPerson) {
			// Adding a member requires both device network access and a live chat server
			// connection; otherwise the click does nothing.
			if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())) {
				if (SmartfoxService.isConnected()) {
					// The current member's id and name are handed to the compose screen through
					// its static fields, and isFromSetting tells it the request came from this
					// panel.
					LayerMenuChatComposeMessage.strExistMemberID = getMemberGroupIdExceptOwner(SessionManagement
							.getInstance().getCurGroupId());
					LayerMenuChatComposeMessage.strExistMemberName = SessionManagement
							.getInstance().getCurGroupName();
					LayerMenuChatComposeMessage.isFromSetting = true;
					SessionManagement.getInstance().setSettingVisible(false);
					DialogManager.getInstance().showComposeMessage();
				}
			}

		} else if (v == rlDeleteMessage) {
			// Deleting uses the same two connection checks before asking for confirmation.
			if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())) {
				if (SmartfoxService.isConnected()) {
					processDeleteMessage();
				}
			}
		}
	}

}
