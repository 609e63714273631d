/*
 * Shows a change-password form as a dialog layer and sends the change to the server. The
 * constructor inflates a portrait or landscape layout, wires the fields and buttons, and resizes
 * the layer to 90% of the screen. On save, onClick checks the three fields in a fixed order and
 * shows only the first failure in a MessageDialog. If all checks pass it calls
 * MoboAPI.changePassword, and the success callback wraps the parsed reply in a MessageEvent tagged
 * 115. That event goes to DialogManager's current layer; while this layer is current,
 * handleMessage shows the server text, and onDialogResult returns to the game list only for dialog
 * tag 1.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class ChangePasswordLayer extends BaseLayer implements MessageDialog.ButtonListener {
	private EditText oldPasswordField, newPasswordField, confirmPasswordField;
	private CheckBox showPasswordCheckBox;
	private Button saveButton;
	/**
	 * Overwritten on every click from SdkUtils.isRapidClick; a click flagged as rapid is ignored
	 * completely, including back and close.
	 */
	private boolean isMultiClick = false;
	private TextView welcomeNameText, subtitleView, footerView;
	private RelativeLayout headerLayout;
	private final String TAG = "LayerChangePass";
	private RelativeLayout logoLayout;
	/**
	 * Static, so it is shared by all instances and reassigned by each constructor; the layout
	 * choice and the logo visibility below both read it.
	 */
	private static int orientation;
	private ImageView backArrowImage, closeImage;

	public ChangePasswordLayer(Context context) {
		super(context);
		// Orientation is read once here, so the chosen layout and logo visibility follow the
		// orientation at construction time.
		orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_change_password_portrail, null);
		} else {
			parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_change_password, null);
		}
		addView(parentView);
		TextView tvHeader = (TextView) findViewById(R.id.textView1);
		tvHeader.setText(getResources().getString(R.string.LayerChangePassword_header));
		bold(tvHeader, getResources().getString(R.string.LayerChangePassword_header));
		oldPasswordField = (EditText) findViewById(R.id.editText1);
		newPasswordField = (EditText) findViewById(R.id.editText2);
		confirmPasswordField = (EditText) findViewById(R.id.editText3);
		showPasswordCheckBox = (CheckBox) findViewById(R.id.CheckBox1);
		headerLayout = (RelativeLayout) findViewById(R.id.tv_change_pass_header_layout);
		welcomeNameText = (TextView) findViewById(R.id.wellcome_message_name);
		subtitleView = (TextView) findViewById(R.id.textView3);
		footerView = (TextView) findViewById(R.id.textView4);
		logoLayout = (RelativeLayout) findViewById(R.id.layout_mobo_icon);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			logoLayout.setVisibility(View.GONE);
		} else {
			logoLayout.setVisibility(View.VISIBLE);
		}
		// dismissClickListener is a field initializer, which Java runs before this constructor
		// body, so it is already non-null here; tapping these non-input areas only hides the
		// keyboard.
		headerLayout.setOnClickListener(dismissClickListener);
		welcomeNameText.setOnClickListener(dismissClickListener);
		subtitleView.setOnClickListener(dismissClickListener);
		footerView.setOnClickListener(dismissClickListener);
		showPasswordCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows plain text; unchecked restores the same
				// class-plus-password-variation flags the fields start with below.
				if (isChecked) {
					oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
					newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					oldPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
			}
		});
		backArrowImage = (ImageView) findViewById(R.id.header_back_arrow_close_imageview);
		// Back arrow, close image and save button all route to this layer's onClick, which tells
		// them apart by view id.
		backArrowImage.setOnClickListener(this);
		closeImage = (ImageView) findViewById(R.id.imageView1);
		closeImage.setOnClickListener(this);
		showKeyBoardWithOutType(1, oldPasswordField, 120);
		showKeyBoardWithOutType(1, newPasswordField, 120);
		showKeyBoardWithOutType(1, confirmPasswordField, 120);
		// Masking is set explicitly because the checkbox listener only runs when the checked state
		// changes, so the fields would otherwise not start masked.
		oldPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		saveButton = (Button) findViewById(R.id.mobo_update_save);
		saveButton.setOnClickListener(this);
		SdkUtils.applyFontToTree(parentView);
		DisplayMetrics dm = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Center the layer at 90% of the screen size
		int width = (int) (dm.widthPixels * 0.9);
		int height = (int) (dm.heightPixels * 0.9);
		// Example: a 1080x1920 display gives width 972 and height 1728, so x = 540 - 486 = 54 and
		// y = 960 - 864 = 96.
		int x = dm.widthPixels / 2 - width / 2;
		int y = dm.heightPixels / 2 - height / 2;
		DialogManager.getInstance().resizeLayer(x, y, width, height);
	}

	View.OnClickListener dismissClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogManager.getInstance().hideKeyboard();
		}
	};

	@Override
	public void onDialogResult(MessageDialog dialog, int requestCode, int resultCode) {
		// Only the dialog tagged 1 navigates; tag -1 dialogs and the untagged validation dialogs
		// from onClick just close.
		if (dialog.tag == 1) {
			DialogManager.getInstance().showGameList(3);
		}

	}

	@Override
	public void handleMessage(MessageEvent message) {
		super.handleMessage(message);
		String dialogTitle = getResources().getString(R.string.error_dialog_title);
		String dialogButton = getResources().getString(R.string.error_dialog_button_ok);
		// Tag 115 is produced only by the changePassword success callback in onClick; other tags
		// fall through with no action here.
		switch (message.getTag()) {
		case 115:
			// The literal is on the left, so a null code compares false and takes the tag -1
			// branch.
			if ("500130".equals(message.getMessage().getCode())) {
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, message.getMessage().getMessage(), dialogButton, this);
				dialog.tag = 1;
				dialog.show();
			} else {
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, message.getMessage().getMessage(), dialogButton, this);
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
			if (v.getId() == R.id.mobo_update_save) {
				String oldPassString = oldPasswordField.getText().toString();
				String newPassString = newPasswordField.getText().toString();
				String confirmNewPassString = confirmPasswordField.getText().toString();
				// Checks run in order: empty old password, new password validity, confirm
				// validity, then equality. Example: old "abc", new "pass1234", confirm "pass1235"
				// passes the first three and shows the mismatch dialog.
				if ("".equals(oldPassString)) {
					String dialogTitle = getResources().getString(R.string.error_dialog_title);
					String dialogButton = getResources().getString(R.string.error_dialog_button);
					String dialogText = getResources().getString(R.string.LayerChangePassword_dialog_error_old_password);
					MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
					dialog.show();
				} else {
					if (!SdkUtils.isValidPassword(newPassString)) {
						String dialogTitle = getResources().getString(R.string.error_dialog_title);
						String dialogButton = getResources().getString(R.string.error_dialog_button);
						String dialogText = getResources().getString(R.string.LayerChangePassword_dialog_error_new_password);
						MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
						dialog.show();
					} else {
						if (!SdkUtils.isValidPassword(confirmNewPassString)) {
							String dialogTitle = getResources().getString(R.string.error_dialog_title);
							String dialogButton = getResources().getString(R.string.error_dialog_button);
							String dialogText = getResources().getString(R.string.LayerChangePassword_dialog_error_confirm_new_password);
							MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
							dialog.show();
						} else {
							if (!newPassString.equals(confirmNewPassString)) {
								String dialogTitle = getResources().getString(R.string.error_dialog_title);
								String dialogButton = getResources().getString(R.string.error_dialog_button);
								String dialogText = getResources().getString(R.string.LayerChangePassword_dialog_error_password_not_match);
								MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogText, dialogButton, this);
								dialog.show();
							} else {
								// The confirm value is sent as the new password; it equals
								// newPassString here because of the check just above.
								MoboAPI.getInstance().changePassword(ModelMoboUserInfo.getInstance().getUserId(), oldPassString, confirmNewPassString, ModelMoboUserInfo.getInstance().getUserAccessToken(), new ResultListener<String>() {

									@Override
									public void onFail(String e) {
										// A failed request is only logged; the user sees no
										// dialog.
										MoboLogger.getInstance().error(TAG, "changePassword " + "onFail: " + e);
									}

									@Override
									public void onSuccess(String result) {
										Message msg = Message.fromJson(result, Message.class);
										MessageEvent messageEvent = new MessageEvent(115, msg);
										// The result goes to whichever layer is current when the
										// reply arrives, not necessarily this one.
										DialogManager.getInstance().getCurrentLayer().handleMessage(messageEvent);
									}
								});
							}
						}
					}
				}
			} else {
				if (v.getId() == R.id.header_back_arrow_close_imageview) {
					closeButtonPressed();
				} else {
					if (v.getId() == R.id.imageView1) {
						// The close image goes straight to the game list, while the back arrow
						// uses BaseLayer's closeButtonPressed.
						DialogManager.getInstance().showGameList(3);
					}

				}

			}

		}

	}

}
