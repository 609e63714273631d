/*
 * Shows a given text in a dialog with no title and a transparent background, with its close icon
 * hidden. The dialog is cancelable, so the back key dismisses it. Tapping the text copies the same
 * string to the clipboard and shows a short confirmation toast.
 */
package vn.lanbevan.mobo.view.chatmenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;

public class DeviceInfoDialog extends Dialog implements android.view.View.OnClickListener {
	private ImageView closeButton ;
	private TextView welcomeText;
	private TextView contentText;
	private String content;
	public DeviceInfoDialog(Context context, String content) {
		super(context);
		this.content = content;
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.sdk_mobo_show_device_info);
		setCancelable(true);
		closeButton = (ImageView) findViewById(R.id.header_account_close_imageview);
		welcomeText = (TextView) findViewById(R.id.well_come_text_header);
		welcomeText.setText("");
		contentText = (TextView) findViewById(R.id.tv_content);
		closeButton.setVisibility(View.GONE);
		
		contentText.setOnClickListener(this);
		contentText.setText(content);
	}

	@Override
	public void onClick(View v) {
		if (v == contentText) {
			try {
				// Uses the older android.text.ClipboardManager, whose setText takes the string
				// passed to the constructor.
				ClipboardManager clipboard = (ClipboardManager) MoboSDK.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(content);
				Toast.makeText(MoboSDK.getInstance().getActivity(), "đã coppy vào bộ nhớ tạm", 3000).show();
			} catch (Exception e) {
				
			}
			
		}
	}
}
