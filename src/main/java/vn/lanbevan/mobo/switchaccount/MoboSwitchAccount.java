/*
 * Singleton entry point that opens the account-switch layer. manageAccount stores the activity,
 * then requests the account list from MoboAPI with the user's access token. On code "500200" the
 * response data is read as a list of SwitchAccountItem and shown in a SwitchAccountView through
 * DialogManager. Any other code shows the server message in an OK dialog, and a failed request is
 * only logged.
 */
package vn.lanbevan.mobo.switchaccount;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class MoboSwitchAccount {
	/**
	 * Static so the response callback can build its views and strings on the activity given to
	 * manageAccount.
	 */
	private static Activity mActivity;
	private static MoboSwitchAccount instance = null;
	private Boolean autoSelect;

	private MoboSwitchAccount() {
	}

	public static MoboSwitchAccount getInstance() {
		if (instance == null) {
			instance = new MoboSwitchAccount();
		}
		return instance;
	}

	private void loadAccountList() {
		String accessToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
		// Without a token no request is made and no UI appears.
		if (accessToken != null && !"".equals(accessToken)) {
			MoboAPI.getInstance().listService(accessToken, new ResultListener<String>() {
				@Override
				public void onFail(String result) {
					MoboLogger.getInstance().error("MoboSwitchAccount", "listService onFail: " + result);
				}

				@Override
				public void onSuccess(String result) {
					Message msg = Message.fromJson(result, Message.class);
					if (msg != null && "500200".equals(msg.getCode())) {
						List<SwitchAccountItem> listAccount = (List<SwitchAccountItem>) msg.getDataObject(new TypeToken<List<SwitchAccountItem>>() {
						}.getType());
						DialogManager.getInstance().showLayer(new SwitchAccountView(mActivity, listAccount, autoSelect));
					} else if (msg != null) {
						final String title = mActivity.getResources().getString(R.string.common_title_report);
						final String buttonText = mActivity.getString(R.string.common_title_ok);
						DialogManager.getInstance().showOKDialog(msg.getMessage(), title, buttonText);
					}
				}
			});
		}
	}
	
	public void manageAccount(Activity activity, Boolean autoSelect) {
		mActivity = activity;
		loadAccountList();
		// Set after the request starts, so the response handler reads whatever value the field
		// holds when it runs.
		this.autoSelect = autoSelect;
	}

}
