/*
 * A dialog with no title, a transparent background and no cancel gesture, which asks for a phone
 * number for a new account. The close icon dismisses it. The next button passes the entered text
 * to the callback, or, when the field is empty, shows a MessageDialog on the SDK activity with
 * this dialog as its button listener.
 */
package vn.lanbevan.mobo.switchaccount;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.ResultListener;

public class CreateAccountDialog extends Dialog implements View.OnClickListener, MessageDialog.ButtonListener {

	private ResultListener<String> callback;
	private TextView phoneInput;

	public CreateAccountDialog(Context context, ResultListener<String> callback) {
		super(context);
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.sdk_mobo_switch_account_create_new);
		// Back presses and outside taps do not close it, so the close icon is the only way out
		// from inside.
		this.setCancelable(false);
		this.callback = callback;
		ImageView close = (ImageView) findViewById(R.id.header_account_close_imageview);
		close.setOnClickListener(this);

		Button next = (Button) findViewById(R.id.well_come_bt_next);
		next.setOnClickListener(this);
		phoneInput = (TextView) findViewById(R.id.well_come_ed_phone);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_account_close_imageview) {
			dismiss();
		} else if (v.getId() == R.id.well_come_bt_next) {
			String phone = phoneInput.getText().toString();
			// Only an exactly empty field is blocked; input made only of spaces is passed on.
			if("".equals(phone)){
				String title = MoboSDK.getInstance().getActivity().getString(R.string.common_title_report);
				String buttonText = MoboSDK.getInstance().getActivity().getString(R.string.common_title_ok);
				String content = MoboSDK.getInstance().getActivity().getString(R.string.LayerSwitchAccount_dialog_content);
				MessageDialog friendlyDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
						title, content, buttonText, CreateAccountDialog.this);
				friendlyDialog.show();
			}else{
				// The dialog stays open here; closing it is left to whoever handles the callback.
				callback.onSuccess(phone);	
			}
			
		}
	}

	/**
	 * The message dialog's result is ignored, and the phone dialog stays open for another try.
	 */
	@Override
	public void onDialogResult(MessageDialog dialog, int type, int where) {
		
	}
}
