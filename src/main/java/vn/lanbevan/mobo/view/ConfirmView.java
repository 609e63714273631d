/*
 * Reuses LoginView's whole phone flow and changes only its header text and the screen the country
 * picker returns to.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import vn.lanbevan.mobo.model.ModelCheckPhone;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;

/**
 * Shown when the user's phone is already used by another account: the phone entry of LoginView,
 * with its check and dialogs, under a header that names the used phone.
 */
public class ConfirmView extends LoginView {

	/**
	 * The account found by the last phone check; the dialogs of LoginView and GuestInputPhoneLayer
	 * switch or map to it.
	 */
	public static ModelCheckPhone accountInfo;

	public ConfirmView(Context context, String avatarUrl, String code) {
		super(context, avatarUrl, code);
		// The header exists because the LoginView constructor has already built the layout; the
		// user's phone fills the string's format slot.
		TextView header = (TextView) findViewById(R.id.well_come_text_header);
		String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
		header.setText(String.format(getResources().getString(R.string.ConfirmView_header), phone));
		// Only the first place the phone number appears is bolded, and bold skips a null phone.
		bold(header, phone);
	}

	@Override
	public void onClick(View v) {
		// The country picker returns here (type 2) instead of to LoginView.
		if (v.getId() == R.id.layout_select_country_code) {
			DialogManager.getInstance().showLayer(new CountryCodeLayer(MoboSDK.getInstance().getActivity(), 2));
		} else {
			super.onClick(v);
		}
	}
}
