/*
 * Builds a non-cancellable message box and hands each button tap to one listener, together with
 * the caller's tag. When the static SMS pair was set beforehand, it also shows a tappable line.
 * That line opens the messaging app with the body filled in.
 */
package vn.lanbevan.mobo.view.uis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.R;

/**
 * Dialog with a title, a message and one or two buttons. A tap dismisses it and then reports the
 * button index (0 = first) to the listener.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {

	/**
	 * Static, set by callers just before construction: an SMS body and the number to text it to
	 * (self activation). The dialog built next takes them and clears them.
	 */
	public static String content, phone;

	/**
	 * Set by the caller after construction and passed back unchanged, so callers can tell dialogs
	 * apart.
	 */
	public int tag;
	/**
	 * Public so callers can change the message after construction.
	 */
	public TextView contentText;
	private Button leftButton, rightButton;
	private ButtonListener listener;
	private String smsContent, smsPhone;

	public interface ButtonListener {
		void onDialogResult(MessageDialog dialog, int tag, int button);
	}

	public MessageDialog(Activity activity, String title, String message, String button, ButtonListener listener) {
		this(activity, title, message, button, null, listener);
	}

	public MessageDialog(Activity activity, String title, String message, String left, String right,
			ButtonListener listener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.listener = listener;
		setContentView(R.layout.sdk_mobo_message_dialog);
		setCancelable(false);
		((TextView) findViewById(R.id.message_dialog_title)).setText(title);
		contentText = (TextView) findViewById(R.id.message_dialog_content);
		contentText.setText(message);
		leftButton = (Button) findViewById(R.id.message_dialog_button_left);
		rightButton = (Button) findViewById(R.id.message_dialog_button_right);
		leftButton.setText(left);
		leftButton.setOnClickListener(this);
		// With no right label the dialog has one button, and the listener only ever sees 0.
		if (right == null) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setText(right);
			rightButton.setOnClickListener(this);
		}
		// Taken and cleared at once, so the next dialog shows no SMS line unless the statics are
		// set again.
		smsContent = content;
		smsPhone = phone;
		content = phone = null;
		TextView smsText = (TextView) findViewById(R.id.message_dialog_sms);
		if (smsContent != null && !smsContent.isEmpty() && smsPhone != null && !smsPhone.isEmpty()) {
			smsText.setText(String.format(activity.getString(R.string.MessageDialog_sms), smsContent, smsPhone));
			smsText.setVisibility(View.VISIBLE);
			smsText.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The SMS line leaves the dialog open and does not reach the listener. On a device with
		// nothing to handle smsto, startActivity throws, and the exception is caught.
		if (v.getId() == R.id.message_dialog_sms) {
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsPhone));
			sms.putExtra("sms_body", smsContent);
			try {
				getContext().startActivity(sms);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// Dismissed before the listener runs, so the listener may open another dialog.
		dismiss();
		if (listener != null) {
			listener.onDialogResult(this, tag, v == leftButton ? 0 : 1);
		}
	}
}
