/*
 * Builds the account panel of the chat menu and sends each tap on it to a dialog layer shown
 * through DialogManager. The constructor inflates the layout and shows or hides rows using two
 * flags read from ModelMoboUserInfo: whether the user is active, and whether the user has multiple
 * accounts. onClick first drops taps that SdkUtils.isRapidClick flags, then matches the view by id
 * or by reference. The two create-chat buttons check the stored phone number and pick the next
 * screen from it. An empty number opens a phone-input layer. Otherwise MoboAPI.checkPhone runs,
 * and its response decides between a confirm view and an activation view.
 */
package vn.lanbevan.mobo.view.chatmenu;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.switchaccount.MoboSwitchAccount;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.AccountSettingLayer;
import vn.lanbevan.mobo.view.ActiveAccountView;
import vn.lanbevan.mobo.view.ChangePasswordLayer;
import vn.lanbevan.mobo.view.ConfirmView;
import vn.lanbevan.mobo.view.GuestInputPhoneLayer;
import vn.lanbevan.mobo.view.LevelUpgradeView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class AccountView extends RelativeLayout implements OnClickListener {
	private Typeface typeface;
	private RelativeLayout sessionLayout;
	private RelativeLayout chatLayout;
	private RelativeLayout recentChatLayout;
	private RelativeLayout switchAccountLayout;
	private LinearLayout noMessageLayout;

	private RelativeLayout notificationLayout;
	public AccountView(Context context) {
		super(context);
		// the created typeface is not kept, so the field stays null
		Typeface.createFromAsset(MoboSDK.getInstance()
				.getActivity().getAssets(), SdkUtils.fontPath);
		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);

		inflater.inflate(R.layout.sdk_mobo_gamelist_account, this);
		notificationLayout = (RelativeLayout) findViewById(R.id.layout_thongbao);
		sessionLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		chatLayout = (RelativeLayout) findViewById(R.id.RelativeLayout2);
		recentChatLayout = (RelativeLayout) findViewById(R.id.RelativeLayout3);
		noMessageLayout = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_ll_no_message);
		
		welcomeText = (TextView) findViewById(R.id.well_come_text_header);
		userIdText = (TextView) findViewById(R.id.mobo_update_user_mobo_id);
		userIdText2 = (TextView) findViewById(R.id.mobo_update_user_mobo_id1);
		logoutText = (TextView) findViewById(R.id.tv_mobo_logout);
		createChatButton = (Button) findViewById(R.id.sdk_mobo_menu_chat_btn_create_chat);
		createChatButton2 = (Button) findViewById(R.id.sdk_mobo_menu_chat_btn_create_chat1);
		contentScroll = (ScrollView) findViewById(R.id.scroll_content);
		noMessageText = (TextView) findViewById(R.id.tv_nomessage);
		noMessageText2 = (TextView) findViewById(R.id.tv_nomessage1);
		changePassLayout = (RelativeLayout) findViewById(R.id.layout_dash_line_change_pass);
		activeAccountLayout = (RelativeLayout) findViewById(R.id.layout_active_account);
		welcomeText.setTypeface(typeface);
		userIdText.setTypeface(typeface);
		userIdText2.setTypeface(typeface);
		logoutText.setTypeface(typeface);
		noMessageText.setTypeface(typeface);
		// An inactive user sees the session row and the activate-account row, but not the chat or
		// change-password rows.
		if (!ModelMoboUserInfo.getInstance().isUserActive()) {
			sessionLayout.setVisibility(View.VISIBLE);
			chatLayout.setVisibility(View.GONE);
			changePassLayout.setVisibility(View.GONE);
			activeAccountLayout.setVisibility(View.VISIBLE);
			
		} else {
			sessionLayout.setVisibility(View.VISIBLE);
			chatLayout.setVisibility(View.VISIBLE);
			changePassLayout.setVisibility(View.VISIBLE);
			activeAccountLayout.setVisibility(View.GONE);
		}
		
		sessionLayout.setOnClickListener(this);
		chatLayout.setOnClickListener(this);
		recentChatLayout.setOnClickListener(this);
		notificationLayout.setOnClickListener(this);
		switchAccountLayout = (RelativeLayout) findViewById(R.id.RelativeLayout4);
		dashLine = (RelativeLayout) findViewById(R.id.dash_line);
		// The switch-account row and its separator are hidden together unless the user has
		// multiple accounts. A view with GONE visibility receives no taps, so the listener
		// attached below is harmless in that case.
		if (!ModelMoboUserInfo.getInstance().isMulti()) {
			switchAccountLayout.setVisibility(View.GONE);
			dashLine.setVisibility(View.GONE);
		}
		switchAccountLayout.setOnClickListener(this);
		createChatButton2.setOnClickListener(this);
		createChatButton.setOnClickListener(this);
		createChatButton2.setOnClickListener(this);
		
		// The second message view is always filled with the not-active text, formatted with the
		// user id. The id is then bolded inside it.
		noMessageText2.setText(String.format(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_account_not_active), ModelMoboUserInfo.getInstance().getUserId()));
		bold(noMessageText2, ModelMoboUserInfo.getInstance().getUserId());
		// For an inactive user the first message view also gets this text. The empty-message
		// layout is hidden so that the scroll content carrying the text shows instead.
		if (!ModelMoboUserInfo.getInstance().isUserActive()) {
			noMessageText.setText(String.format(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_account_not_active), ModelMoboUserInfo.getInstance().getUserId()));
			bold(noMessageText, ModelMoboUserInfo.getInstance().getUserId());
			noMessageLayout.setVisibility(View.GONE);
			contentScroll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the text with a SpannableString in which the first and last occurrence of each
	 * given string is bold. If the string appears once, both spans cover the same range. With
	 * three occurrences, the middle one stays plain.
	 */
	private void bold(TextView tv4, String... stringBold) {
		final SpannableString ss = new SpannableString(tv4.getText().toString());
		for (String string2 : stringBold) {
			// For example, with text "id 42 or 42" and "42", indexOf gives 3, so characters 3 to 5
			// are bolded. lastIndexOf below gives 9, so characters 9 to 11 are bolded.
			int start2 = tv4.getText().toString().indexOf(string2);
			int last2 = string2.length();
			if (start2 != -1)
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start2, start2 + last2,
				              0);
			int start = tv4.getText().toString().lastIndexOf(string2);
			if (start != -1)
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + last2,
				              0);
		}
		// The text is set even when no string was found, so the view always ends up holding a
		// SpannableString copy.
		tv4.setText(ss);
	}
	private RelativeLayout changePassLayout;
	private RelativeLayout activeAccountLayout;
	private RelativeLayout dashLine;
	private TextView welcomeText;
	private TextView userIdText;
	private TextView userIdText2;
	private TextView logoutText;
	private Button createChatButton;
	private Button createChatButton2;
	private ScrollView contentScroll;
	private TextView noMessageText;
	private TextView noMessageText2;
	/**
	 * Stores the result of the most recent rapid-click check. It is overwritten on every tap and
	 * read only inside onClick.
	 */
	private boolean isMultiClick = false;

	@Override
	public void onClick(View v) {
		// Taps that arrive too quickly after a previous one are ignored entirely, so a double tap
		// opens no layer twice.
		isMultiClick = SdkUtils.isRapidClick();
		if (!isMultiClick) {
			// This check stands apart from the else-if chain below. The ids differ, so at most one
			// branch still runs per tap.
			if (v.getId() == R.id.layout_thongbao) {
				AccountSettingLayer accountSettingLayer = new AccountSettingLayer(
						getContext());
				DialogManager.getInstance().showLayer(accountSettingLayer);
			}
			if (v.getId() == R.id.RelativeLayout1) {
				// The main chat view is marked not visible before the upgrade layer is pushed over
				// it.
				SessionManagement.getInstance().setChatMainVisible(false);
				LevelUpgradeView levelUpgradeView = new LevelUpgradeView(
						getContext(), 2);
				DialogManager.getInstance().showLayer(levelUpgradeView);
			} else if (v.getId() == R.id.RelativeLayout2) {
				SessionManagement.getInstance().setChatMainVisible(false);
				ChangePasswordLayer changePasswordLayer = new ChangePasswordLayer(
						getContext());
				DialogManager.getInstance().showLayer(changePasswordLayer);
			} else if (v.getId() == R.id.RelativeLayout3) {
				// Recent chats load only with a live connection. Without one, the HTTP-failure
				// dialog is shown and the visibility flag stays unchanged.
				if (SdkUtils.checkConn(MoboSDK.getInstance()
						.getActivity())) {
					SessionManagement.getInstance()
							.setRecentChatVisible(false);
					DialogManager.getInstance().loadWithRetry(true);
				} else {
					DialogManager.getInstance().showGetHttpFail();
				}
			}
      else if (v.getId() == R.id.RelativeLayout4) {
				
				MoboSwitchAccount.getInstance().manageAccount(
						MoboSDK.getInstance().getActivity(), true);
			}
			else if (v == createChatButton) {
				// A missing or empty phone number opens the phone-input layer with empty
				// arguments, and no network call is made.
				if (ModelMoboUserInfo.getInstance().getUserPhoneNo() == null
						|| "".equals(ModelMoboUserInfo.getInstance()
								.getUserPhoneNo())) {
					GuestInputPhoneLayer input = new GuestInputPhoneLayer(
							MoboSDK.getInstance().getActivity(), "", "");
					DialogManager.getInstance().showLayer(input);

				} else {

					// checkPhone is asynchronous, so the next layer is chosen inside the callback
					// rather than here.
					MoboAPI.getInstance().checkPhone(
							ModelMoboUserInfo.getInstance().getUserPhoneNo(),
							new ResultListener<String>() {

								@Override
								public void onSuccess(String response) {
									Message msg = Message.fromJson(response,
											Message.class);
									// A response that cannot be parsed into a Message shows the
									// HTTP-failure dialog.
									if (msg == null) {
										DialogManager.getInstance()
												.showGetHttpFail();
										return;
									} else {
										// A null code or the code "500060" leads to ConfirmView.
										// Any other code leads to ActiveAccountView.
										if (msg.getCode() == null
												|| "500060".equals(msg.getCode())) {
											DialogManager
													.getInstance()
													.showLayer(
															new ConfirmView(
																	MoboSDK.getInstance()
																			.getActivity(),
																	"", ""));
										} else {
											DialogManager
													.getInstance()
													.showLayer(
															new ActiveAccountView(
																	MoboSDK.getInstance()
																			.getActivity()));
										}
									}
								}

								// A failed request shows nothing to the user, and the tap simply
								// has no visible effect.
								@Override
								public void onFail(String error) {

								}
							});
				}

			} else if (v == createChatButton2) {
				if (ModelMoboUserInfo.getInstance().getUserPhoneNo() == null
						|| "".equals(ModelMoboUserInfo.getInstance()
						.getUserPhoneNo())) {
					GuestInputPhoneLayer input = new GuestInputPhoneLayer(
							MoboSDK.getInstance().getActivity(), "", "");
					DialogManager.getInstance().showLayer(input);

				} else {

					MoboAPI.getInstance().checkPhone(
							ModelMoboUserInfo.getInstance().getUserPhoneNo(),
							new ResultListener<String>() {

								@Override
								public void onSuccess(String response) {
									Message msg = Message.fromJson(response,
											Message.class);
									if (msg == null) {
										DialogManager.getInstance()
												.showGetHttpFail();
										return;
									} else {
										if (msg.getCode() == null
												|| "500060".equals(msg.getCode())) {
											DialogManager
													.getInstance()
													.showLayer(
															new ConfirmView(
																	MoboSDK.getInstance()
																			.getActivity(),
																	"", ""));
										} else {
											DialogManager
													.getInstance()
													.showLayer(
															new ActiveAccountView(
																	MoboSDK.getInstance()
																			.getActivity()));
										}
									}
								}

								@Override
								public void onFail(String error) {

								}
							});
				}

			}
		}
	}
}
