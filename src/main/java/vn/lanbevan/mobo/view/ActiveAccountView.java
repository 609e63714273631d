/*
 * Drives the account activation screen: it fills the headers with the stored user id and phone
 * number and, when a flash JSON string is stored, shows a cross-sell dialog while still being
 * built. The next button checks the two input fields and calls MoboAPI.activateAccount, and the
 * resend text calls sendActiveVerifyCode. Each API success callback parses the JSON into a Message
 * and hands it to the current layer's handleMessage as tag 118 or 107. For this layer,
 * handleMessage picks a dialog from the result code and stamps it with a tag. onDialogResult then
 * reads that tag to decide what the dialog's buttons do.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.DialogData;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Manage layer use for active account
 * 
 */
public class ActiveAccountView extends BaseLayer implements View.OnClickListener, MessageDialog.ButtonListener {
	/**
	 * Used as the log tag for the error entries written by the two API failure callbacks.
	 */
	private final String TAG = "LayerActiveAccount";

	// View
	private EditText phoneEdit;
	/**
	 * Its text is sent as the second argument of activateAccount, and empty text stops the next
	 * button before any request is made.
	 */
	private EditText pinEdit;
	private TextView headerText;
	private ImageView closeButton;
	private Button nextButton;
	private ImageView clearButton;
	/**
	 * Toggled between GONE and VISIBLE by clearButton; any other visibility counts as shown and is
	 * switched to GONE.
	 */
	private RelativeLayout questionLayout;
	private TextView changePhoneText;
	private TextView resendText;

	/**
	 * Holds the latest SdkUtils.isRapidClick result, and clicks it flags are dropped.
	 */
	private boolean isMultiClick = false;

	/**
	 * Constructor class with one parameter
	 * 
	 * @param context
	 */
	public ActiveAccountView(Context context) {
		super(context);
		parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_active_account, null);
		addView(parentView);
		// The layout must be inflated and added first, because findViewById searches this layer's
		// children. initAction must run last because it uses the fields that initViews assigns.
		initViews();
		initAction();

	}

	/**
	 * Initial action for widgets
	 */
	private void initAction() {

		showKeyBoard(1, pinEdit);
		showKeyBoard(1, phoneEdit);

		// All five widgets share this one listener; onClick tells them apart by reference or by
		// view id.
		nextButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		changePhoneText.setOnClickListener(this);
		resendText.setOnClickListener(this);
	}

	/**
	 * This method is setup to process all widget
	 */
	private void initViews() {
		phoneEdit = (EditText) findViewById(R.id.well_come_ed_phone);
		clearButton = (ImageView) findViewById(R.id.well_come_bt_clear);
		nextButton = (Button) findViewById(R.id.well_come_bt_next);
		closeButton = (ImageView) findViewById(R.id.header_close_imageview);
		headerText = (TextView) findViewById(R.id.well_come_text_header);
		String headerString = getResources().getString(R.string.LayerActiveAccount_next);
		headerText.setText(headerString);
		bold(headerText, headerString);
		pinEdit = (EditText) findViewById(R.id.well_come_ed_phone0);
		questionLayout = (RelativeLayout) findViewById(R.id.active_accout_question_text);
		changePhoneText = (TextView) findViewById(R.id.well_come_back);
		String changeString = getResources().getString(R.string.LayerActiveAccount_change_phone);
		changePhoneText.setText(changeString);
		resendText = (TextView) findViewById(R.id.well_come_forget);
		String resentString = getResources().getString(R.string.LayerActiveAccount_dialog_resend_pin_title);
		resendText.setText(resentString);

		// my profile
		String massage1 = String.format(getResources().getString(R.string.LayerActiveAccount_title_mobo),
				ModelMoboUserInfo.getInstance().getUserId(), ModelMoboUserInfo.getInstance().getUserPhoneNo());
		// The format string receives the user id and then the phone number, in that order, and the
		// same two values are passed again to bold for this text view.
		TextView massageText = (TextView) parentView.findViewById(R.id.well_come_text_header2);
		massageText.setText(massage1);
		bold(massageText, ModelMoboUserInfo.getInstance().getUserId(), ModelMoboUserInfo.getInstance().getUserPhoneNo());
		
		// flash : cross sell
		String flash = ModelMoboUserInfo.getInstance().getFlash();
		// The flash value is used only when it is non-null and non-empty. It is parsed as Message
		// JSON and its data object is read as DialogData, and a null or empty message there
		// becomes an empty dialog body.
		if (flash != null && !"".equals(flash)) {
			Message mesFlash = Message.GSON.fromJson(flash, Message.class);
			DialogData crossSell = mesFlash.getDataObject(DialogData.class);
			String flashMes = "";
			if (crossSell.getMessage() != null && !"".equals(crossSell.getMessage())) {
				flashMes = crossSell.getMessage();
			}
			String crossTitle = getResources().getString(R.string.error_dialog_manual_active_title);
			String crossButton = getResources().getString(R.string.error_dialog_manual_active_button);
			// content and phone are static fields on MessageDialog, so they are set before the
			// dialog is built and stay shared by later dialogs until they are overwritten.
			MessageDialog.content = crossSell.getContent();
			MessageDialog.phone =  crossSell.getPhone();
			MessageDialog dialog = new MessageDialog(
					MoboSDK.getInstance().getActivity(),
					crossTitle,
					flashMes,
					crossButton, this);
			// onDialogResult has no branch for tag 2, so pressing this dialog's button triggers
			// nothing in this layer.
			dialog.tag = 2;
			dialog.show();
		}
		// Runs after every text above has been set, so the whole inflated tree, including those
		// texts, gets the font.
		SdkUtils.applyFontToTree(parentView);
	}

	@Override
	public void onDialogResult(MessageDialog dialog, int tag, int which) {
		// The branch uses the dialog's own tag field rather than the tag parameter. Tag 0 is the
		// activation-success dialog and tag 1 is the resend-PIN dialog; tags 2 and -1 do nothing
		// here.
		if (dialog.tag == 0) {
			// For the success dialog, button 0 constructs a WelcomeView. Any other button opens
			// LevelUpgradeView with 2 only when isMeButton is true, and does nothing otherwise.
			if (which == 0) {
				new WelcomeView(getContext());
			} else {
				if (ModelNotificationSettings.getInstance().isMeButton()) {
					DialogManager.getInstance().showLayer(new LevelUpgradeView(getContext(), 2));
				}
			}
		} else if (dialog.tag == 1) {
			if (which == 0) {
				dialog.dismiss();
			} else {
				sendActiveVerifyCode();
			}
		}
	}

	@Override
	public void handleMessage(MessageEvent msg) {
		// The base handling runs first, before this layer handles tags 107 and 118.
		super.handleMessage(msg);
		switch (msg.getTag()) {
		// Tag 107 carries the reply to sendActiveVerifyCode. Code 500030 opens a two-button resend
		// prompt that shows the stored phone number, 500032 opens a one-button dialog built from
		// the reply's DialogData, and any other code shows the server's message as an error.
		case 107:
			String code = msg.getMessage().getCode();
			if ("500030".equals(code)) {
				String resend_title = getResources().getString(R.string.LayerActiveAccount_dialog_resend_pin_title);
				String left_button = getResources().getString(R.string.LayerActiveAccount_dialog_resend_pin_left_button);
				String right_button = getResources().getString(R.string.LayerActiveAccount_dialog_resend_pin_right_button);
				String resend_content = String.format(
						getResources().getString(R.string.LayerActiveAccount_dialog_resend_pin_content),
						ModelMoboUserInfo.getInstance().getUserPhoneNo());

				MessageDialog dialog = new MessageDialog(
						MoboSDK.getInstance().getActivity(),
						resend_title,
						resend_content,
						left_button,
						right_button, this);
				// Tag 1 sends the buttons to onDialogResult: button 0 only dismisses the dialog,
				// and the other button requests a new code, which comes back here as tag 107.
				dialog.tag = 1;
				dialog.show();
			} else if ("500032".equals(code)) {
				DialogData crossSell = msg.getMessage().getDataObject(DialogData.class);
				String crossMsg = "";
				if (crossSell.getMessage() != null && !"".equals(crossSell.getMessage())) {
					crossMsg = crossSell.getMessage();
				}
				String crossTitle = getResources().getString(R.string.LayerActiveAccount_dialog_self_active_title);
				String crossButton = getResources().getString(R.string.LayerActiveAccount_dialog_self_active_button);
				MessageDialog.content = crossSell.getContent();
				MessageDialog.phone =  crossSell.getPhone();
				MessageDialog dialog = new MessageDialog(
						MoboSDK.getInstance().getActivity(),
						crossTitle,
						crossMsg,
						crossButton, this);
				dialog.tag = 2;
				dialog.show();
			} else {
				String errorTitle = getResources().getString(R.string.error_dialog_title);
				String button = getResources().getString(R.string.error_dialog_button);
				MessageDialog dialog = new MessageDialog(
						MoboSDK.getInstance().getActivity(),
						errorTitle,
						msg.getMessage().getMessage(),
						button, this);
				dialog.tag = -1;
				dialog.show();
			}
			break;
		// Tag 118 carries the reply to activateAccount. Only code 500070 counts as success: the
		// user is marked active and a tag 0 dialog is shown. Every other code shows the server
		// message with tag -1.
		case 118:
			String code_login = msg.getMessage().getCode();
			if ("500070".equals(code_login)) {
				ModelMoboUserInfo.getInstance().setUserActive(true);
				// The Smartfox connection starts only when both isMeButton and isAlwaysEnabled are
				// true. It is posted to the activity's UI thread, while this handler may have been
				// called from an API callback.
				if (ModelNotificationSettings.getInstance().isMeButton() && ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
					MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SmartfoxService.connectSmartfox();
						}
					});
				}
				String successTitle = getResources().getString(R.string.LayerActiveAccount_dialog_active_success_title);
				String left_button = getResources().getString(R.string.LayerActiveAccount_dialog_active_success_left_button);
				String right_button = getResources().getString(R.string.LayerActiveAccount_dialog_active_success_right_button);
				String success_content = String.format(
						getResources().getString(R.string.LayerActiveAccount_dialog_active_success_content),
						ModelMoboUserInfo.getInstance().getUserId());

				MessageDialog dialog = new MessageDialog(
						MoboSDK.getInstance().getActivity(),
						successTitle,
						success_content,
						left_button,
						right_button, this);
				// contentText can be null, so the user id in the success text is bolded only when
				// it exists.
				if (dialog.contentText != null) {
					bold(dialog.contentText, ModelMoboUserInfo.getInstance().getUserId());
				}
				dialog.tag = 0;
				dialog.show();
			} else {
				String errorTitle = getResources().getString(R.string.error_dialog_title);
				String button = getResources().getString(R.string.error_dialog_button);
				MessageDialog dialog = new MessageDialog(
						MoboSDK.getInstance().getActivity(),
						errorTitle,
						msg.getMessage().getMessage(),
						button, this);
				dialog.tag = -1;
				dialog.show();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The result is stored on every click. When a rapid click is detected, the whole click is
		// ignored, although super.onClick has already run.
		isMultiClick = SdkUtils.isRapidClick();
		if (!isMultiClick) {
			if (v == clearButton) {
				if (questionLayout.getVisibility() == View.GONE) {
					questionLayout.setVisibility(View.VISIBLE);
				} else {
					questionLayout.setVisibility(View.GONE);
				}
			} else if (v == nextButton) {
				
				String errorTitle = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_title);
				String button = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_button);

				// The PIN check comes first, so an empty PIN shows the PIN-empty dialog even when
				// phoneEdit would also fail. activateAccount is called only when the PIN is
				// non-empty and phoneEdit's text passes SdkUtils.isValidPassword.
				if ("".equals(pinEdit.getText().toString())) {
					String mgs = MoboSDK.getInstance().getActivity().getResources()
							.getString(R.string.LayerActiveAccount_dialog_pin_empty);
					DialogManager.getInstance().showOKDialog(mgs, errorTitle, button);
				} else {
					if (!SdkUtils.isValidPassword(phoneEdit.getText().toString())) {
						String mgs = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_pass);
						DialogManager.getInstance().showOKDialog(mgs, errorTitle, button);
					} else {
						activeAccount();
					}
				}
			} else if (v.getId() == R.id.well_come_back) {
				// Changing the phone clears the Facebook-login flag before showing a LoginView
				// built with two empty strings.
				ModelMoboUserInfo.getInstance().setUserFbLogin(false);
				DialogManager.getInstance().showLayer(new LoginView(getContext(),
						"",
						""));

			} else if (v.getId() == R.id.well_come_forget) {
				sendActiveVerifyCode();
			} else if (v.getId() == R.id.header_close_imageview) {
				closeButtonPressed();
			}
		}
	}

	/**
	 * Call API activate account
	 */
	private void activeAccount() {
		// Sends the stored user id, the text of pinEdit and phoneEdit, and the stored access
		// token. A failure is only logged and shows no dialog to the user.
		MoboAPI.getInstance().activateAccount(
				ModelMoboUserInfo.getInstance().getUserId(),
				pinEdit.getText().toString(),
				phoneEdit.getText().toString(),
				ModelMoboUserInfo.getInstance().getUserAccessToken(),

				new ResultListener<String>() {

					@Override
					public void onFail(String str) {
						MoboLogger.getInstance().error(TAG, "Active account error: " + str);
					}

					@Override
					public void onSuccess(String jsonString) {
						// The reply goes to whichever layer is current when the callback fires,
						// which is this one only if it is still on top.
						DialogManager.getInstance().getCurrentLayer()
								.handleMessage(new MessageEvent(118, Message.GSON.fromJson(jsonString, Message.class)));
					}

				});
	}

	/**
	 * Send active verify code to server
	 */
	private void sendActiveVerifyCode() {
		// Uses the stored phone number, not the text typed into phoneEdit, and passes a successful
		// reply on as tag 107.
		MoboAPI.getInstance().sendActiveCode(ModelMoboUserInfo.getInstance().getUserPhoneNo(),
				ModelMoboUserInfo.getInstance().getUserAccessToken(), new ResultListener<String>() {
					@Override
					public void onFail(String str) {
						MoboLogger.getInstance().error(TAG, "Send code active error: " + str);
					}

					@Override
					public void onSuccess(String str) {
						DialogManager.getInstance().getCurrentLayer()
								.handleMessage(new MessageEvent(107, Message.GSON.fromJson(str, Message.class)));
					}
				});
	}

}
