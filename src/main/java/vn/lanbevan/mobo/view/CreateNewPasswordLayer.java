/*
 * Runs the forgot-password step in which the user enters a 4-character PIN and a new password.
 * bindViews fills the header from the user's Mobo ID and phone in ModelMoboUserInfo and looks up
 * the views, and initAction then attaches the click handlers, so it must run second. onClick
 * toggles a help tooltip, validates and submits through MoboAPI.forgotPassword (event tag 116),
 * resends the code through sendForgetCode (event tag 108), or goes back to InputPhoneLayer.
 * handleMessage reacts to those tags. For 116 with code "500130" it stores the new password and
 * any returned ID, name and token, syncs them, and shows a dialog tagged 1, whose onDialogResult
 * constructs a WelcomeView.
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
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.model.ModelForgetPass;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * This class represent Forget Password view.
 */
public class CreateNewPasswordLayer extends BaseLayer implements MessageDialog.ButtonListener {

	private EditText newPasswordField, pinField;
	private Button nextButton;
	private ImageView helpButton;
	private RelativeLayout tooltipLayout;

	/**
	 * Static, so the tooltip flag is shared across instances; each help tap applies the state
	 * opposite to the flag and then flips it.
	 */
	private static boolean tooltipShown = false;
	private boolean isMultiClick = false;

	public CreateNewPasswordLayer(Context context) {
		super(context);
		parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_create_new_pass, null);
		addView(parentView);
		// Order matters: initAction uses the fields that bindViews assigns.
		bindViews();
		initAction();
	}

	private void initAction() {
		showKeyBoard(1, pinField);
		showKeyBoard(1, newPasswordField);
		nextButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
	}

	private void bindViews() {
		pinField = (EditText) findViewById(R.id.well_come_ed_phone0);
		helpButton = (ImageView) findViewById(R.id.well_come_bt_clear);
		nextButton = (Button) findViewById(R.id.well_come_bt_next);
		newPasswordField = (EditText) findViewById(R.id.well_come_ed_phone);
		tooltipLayout = (RelativeLayout) findViewById(R.id.create_pass_layout_text_tootip);

		// Header text is formatted with the user's Mobo ID and phone number
		String msg = String.format(getResources().getString(R.string.LayerCreateNewPassword_title_mobo), ModelMoboUserInfo.getInstance().getUserId(), ModelMoboUserInfo.getInstance().getUserPhoneNo());
		TextView msgView = (TextView) parentView.findViewById(R.id.well_come_text_header2);
		msgView.setText(msg);
		// Only the ID and phone substrings are made bold, not the whole header.
		bold(msgView, ModelMoboUserInfo.getInstance().getUserId(), ModelMoboUserInfo.getInstance().getUserPhoneNo());
		TextView resendView = (TextView) findViewById(R.id.well_come_forget);
		resendView.setText(getResources().getString(R.string.LayerCreateNewPassword_resend_pin));
		// The resend and back texts are matched by view id in onClick, unlike the help and next
		// buttons, which are matched by reference.
		resendView.setOnClickListener(this);
		TextView headerBack = (TextView) findViewById(R.id.well_come_back);
		headerBack.setOnClickListener(this);
		SdkUtils.applyFontToTree(parentView);
	}

	@Override
	public void onDialogResult(MessageDialog dialog, int requestCode, int result) {
		// Only tag 1, the successful reset dialog, leads on; tags 0, 2 and -1 just close.
		switch (dialog.tag) {
		case 1:
			new WelcomeView(getContext());
			break;

		default:
			break;
		}
	}

	@Override
	public void handleMessage(MessageEvent message) {
		super.handleMessage(message);
		String dialogTitle;
		String dialogButton;
		// Starts empty, so the 108 dialog shows empty text when DialogData carries no message.
		String dialogText = "";
		switch (message.getTag()) {
		case 108:
			// A 108 reply with any other code shows nothing.
			if ("500032".equals(message.getMessage().getCode())) {
				DialogData dialogData = message.getMessage().getDataObject(DialogData.class);
				if (dialogData.getMessage() != null && !"".equals(dialogData.getMessage())) {
					dialogText = dialogData.getMessage();
				}
				dialogTitle = getResources().getString(R.string.error_dialog_manual_active_title);
				dialogButton = getResources().getString(R.string.LayerCreateNewPassword_dialog_wrong_pin_button);
				// These are static fields on MessageDialog, set before the dialog is built.
				MessageDialog.content = dialogData.getContent();
				MessageDialog.phone = dialogData.getPhone();
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
				dialog.tag = 2;
				dialog.show();
			}
			break;

		case 116:

			if ("500130".equals(message.getMessage().getCode())) {
				// The password is read from the field when the reply arrives, not when the request
				// was sent.
				ModelMoboUserInfo.getInstance().setUserPassword(newPasswordField.getText().toString());
				ModelForgetPass modelForgetPass = message.getMessage().getDataObject(ModelForgetPass.class);

				if (modelForgetPass != null) {
					// Each returned value overwrites the stored one only when non-null and
					// non-empty; for example, an empty fullname keeps the previous name.
					if (modelForgetPass.getMoboId() != null && !"".equals(modelForgetPass.getMoboId())) {
						ModelMoboUserInfo.getInstance().setUserId(modelForgetPass.getMoboId());
					}
					if (modelForgetPass.getFullname() != null && !"".equals(modelForgetPass.getFullname())) {
						ModelMoboUserInfo.getInstance().setUserFullName(modelForgetPass.getFullname());
					}

					if (modelForgetPass.getAccessToken() != null && !"".equals(modelForgetPass.getAccessToken())) {
						ModelMoboUserInfo.getInstance().setUserAccessToken(modelForgetPass.getAccessToken());
					}
					// syncDB runs only when the reply carries a ModelForgetPass object.
					ModelMoboUserInfo.getInstance().syncDB();
				}

				dialogTitle = getResources().getString(R.string.error_dialog_title);
				dialogButton = getResources().getString(R.string.error_dialog_button_ok);
				dialogText = message.getMessage().getMessage();
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
				dialog.tag = 1;
				dialog.show();

			} else {
				// Any other code shows the server text with tag -1, so the user stays on this
				// layer.
				dialogTitle = getResources().getString(R.string.error_dialog_title);
				dialogButton = getResources().getString(R.string.error_dialog_button);
				dialogText = message.getMessage().getMessage();
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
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
		isMultiClick = SdkUtils.isRapidClick();
		if (!isMultiClick) {
			if (v == helpButton) {
				if (!tooltipShown) {
					helpButton.setImageResource(R.drawable.sdk_mobo_ico_tooltips_questionactive);
					tooltipLayout.setVisibility(View.VISIBLE);
				} else {
					helpButton.setImageResource(R.drawable.sdk_mobo_ico_tooltips_questionnormal);
					tooltipLayout.setVisibility(View.GONE);
				}
				// The flag is flipped after the views are updated, so it records the state that is
				// now shown.
				tooltipShown = !tooltipShown;
			} else {
				if (v == nextButton) {
					// The length must be exactly 4; "123" and "12345" both fail. The characters
					// themselves are not checked here.
					if (pinField.getText().length() != 4) {
						String dialogTitle = getResources().getString(R.string.error_dialog_title);
						String dialogButton = getResources().getString(R.string.error_dialog_button_ok);
						String dialogText = getResources().getString(R.string.LayerCreateNewPassword_dialog_wrong_pin);
						MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
						dialog.tag = 0;
						// The validation dialogs appear only while DialogManager's current layer
						// is shown.
						if (DialogManager.getInstance().getCurrentLayer().isShown()) {
							dialog.show();
						}
					} else {
						if (!SdkUtils.isValidPassword(newPasswordField.getText().toString())) {
							String dialogTitle = getResources().getString(R.string.error_dialog_title);
							String dialogButton = getResources().getString(R.string.error_dialog_button_ok);
							String dialogText = getResources().getString(R.string.error_pass);
							MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
							dialog.tag = 0;
							if (DialogManager.getInstance().getCurrentLayer().isShown()) {
								dialog.show();
							}
						} else {
							String userPhoneNumber = ModelMoboUserInfo.getInstance().getUserPhoneNo();
							// The phone comes from ModelMoboUserInfo, not from any field on this
							// layer.
							MoboAPI.getInstance().forgotPassword(pinField.getText().toString(), newPasswordField.getText().toString(), userPhoneNumber, new ResultListener<String>() {

								@Override
								public void onFail(String e) {
									// A failed request is only logged; the user sees no dialog.
									MoboLogger.getInstance().error("LayerCreateNewPassword", "forgotPassword " + "onFail: " + e);
								}

								@Override
								public void onSuccess(String result) {
									Message msg = Message.fromJson(result, Message.class);
									MessageEvent messageEvent = new MessageEvent(116, msg);
									// The reply goes to the current layer, so it is handled here
									// only if this layer is still current.
									DialogManager.getInstance().getCurrentLayer().handleMessage(messageEvent);
								}
							});
						}
					}
				} else {
					if (v.getId() == R.id.well_come_back) {
						// Go to view Input PhoneNumber
						DialogManager.getInstance().showLayer(new InputPhoneLayer(getContext(), "", ""));
					} else {
						if (v.getId() == R.id.well_come_forget) {
							String userPhoneNumber = ModelMoboUserInfo.getInstance().getUserPhoneNo();
							// Resending uses the stored phone number, and its reply is dispatched
							// as tag 108 to the current layer's handleMessage.
							MoboAPI.getInstance().sendForgetCode(userPhoneNumber, new ResultListener<String>() {

								@Override
								public void onFail(String e) {
									MoboLogger.getInstance().error("LayerCreateNewPassword", "Send code forget error: " + e);
								}

								@Override
								public void onSuccess(String result) {
									Message msg = Message.GSON.fromJson(result, Message.class);
									MessageEvent messageEvent = new MessageEvent(108, msg);
									DialogManager.getInstance().getCurrentLayer().handleMessage(messageEvent);
								}
							});
						}
					}

				}

			}
		}
	}
}
