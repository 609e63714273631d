/*
 * Builds the account settings screen: a notification toggle, a collapsible language list and a
 * header with back and close. The constructor binds the views, preselects the current language,
 * wires the handlers, sizes the layer and fills in the notification label. The notification state
 * lives in Preference as the text of a boolean, and is flipped through showNotifyDialog and
 * notifyListener. A language tap shows a fresh instance, and the static languageChanged flag lets
 * that instance's back button push the language to the chat server and reload system
 * conversations.
 */
package vn.lanbevan.mobo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.model.ModelSystemConversation;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.PreferenceStore;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * View kích vào cài đặt thông tin tài khoản
 * 
 */
public class AccountSettingLayer extends BaseLayer implements View.OnClickListener {
	private static boolean languageChanged = false;
	
	/**
	 * Thay đổi trạng thái thông báo
	 */
	private ResultListener<Boolean> notifyListener = new ResultListener<Boolean>() {

		// Saves the new state as "true" or "false" under the shared notify key and then redraws
		// the label, so the label always matches what was just stored.
		@Override
		public void onSuccess(Boolean arg0) {
			Preference.getInstance().save(MeButtonPopup.NOTIFY_MESSAGE_KEY, String.valueOf(arg0));
			refreshNotifyStatus();
		}

		@Override
		public void onFail(String error) {
		}
	};

	/**
	 * trạng thái thông báo
	 */
	private RelativeLayout notifyLayout;
	private RelativeLayout languageLayout;
	private RelativeLayout countryLayout;
	private ListView countryList;
	private ImageView arrowImage;
	private ImageView countryAvatar;
	private TextView countryName;

	private TextView notifyStatusText;
	private LinearLayout backButton;
	private LinearLayout closeButton;
	private TextView title;
	private LanguageAdapter countryAdapter;

	/**
	 * Khởi tạo
	 * @param context
	 */
	public AccountSettingLayer(Context context) {
		super(context);
		// Khởi tạo view sdk_mobo_setting
		this.parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_setting, null);

		// ánh xa các view trong layout ra view theo kiểu findviewbyid
		this.notifyStatusText = (TextView) this.parentView.findViewById(R.id.tv_tb_tt);
		this.notifyLayout = (RelativeLayout) this.parentView.findViewById(R.id.layout_thongbao);

		this.languageLayout = (RelativeLayout) this.parentView.findViewById(R.id.re_layout_language_parent);
		this.countryLayout = (RelativeLayout) this.parentView.findViewById(R.id.re_country_layout);
		this.countryList = (ListView) this.parentView.findViewById(R.id.list_country);
		this.arrowImage = (ImageView) this.parentView.findViewById(R.id.img_arrow_down);
		this.countryAvatar = (ImageView) this.parentView.findViewById(R.id.img_contry_avatar);
		this.countryName = (TextView) this.parentView.findViewById(R.id.tv_country_name);

		this.backButton = (LinearLayout) this.parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
		this.closeButton = (LinearLayout) this.parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
		this.title = (TextView) this.parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);

		// Bound to the SDK activity instead of the constructor context; a row's position in this
		// adapter is also the language id passed to changeLanguage.
		this.countryAdapter = new LanguageAdapter(MoboSDK.getInstance().getActivity());

		this.countryList.setAdapter(this.countryAdapter);
		this.title.setText(MoboSDK.getInstance().getActivity()
				.getString(R.string.layeraccount_account_setting));
		this.title.setTypeface(null, Typeface.NORMAL);
		// Only the row whose index equals languageId is marked, and the header then shows that
		// row's icon and name. If languageId is at or beyond the adapter count, no row is marked
		// and the header keeps its layout defaults.
		int languageId = DialogManager.getInstance().getLanguage();
		if (languageId < countryAdapter.getCount()) {
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				if(i == languageId){
					countryAdapter.setSelected(i, true);
				}else{
					countryAdapter.setSelected(i, false);
				}
			}
			countryAdapter.notifyDataSetChanged();
			// The item is cast to Integer and used as a drawable resource id for the header icon.
			countryAvatar.setImageResource((Integer) countryAdapter.getItem(languageId));
			countryName.setText(countryAdapter.getLanguageName(languageId));
		}
		// phương thức xủ lý khi kích vào thanh thông báo
		this.notifyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.layout_thongbao) {
					showNotifyDialog();
				}
			}
		});
		this.languageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Visible becomes GONE with a down arrow; any other state becomes VISIBLE with an
				// up arrow.
				if(countryLayout.getVisibility() == View.VISIBLE){
					countryLayout.setVisibility(View.GONE);
					arrowImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowdown);
				}else{
					countryLayout.setVisibility(View.VISIBLE);
					arrowImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowup);
				}
			}
		});
		
		this.countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The stored language is read before changeLanguage runs, so the flag is true only
				// when the tapped row differs from the language in use; tapping the current row
				// sets it back to false.
				languageChanged = (PreferenceStore.getInstance().getIntPreferenceOrZero("mobo_language") != position);
				DialogManager.getInstance().changeLanguage(position);
				// Shows a brand new instance rather than updating this one, so every label and the
				// preselected row are built again through getString and getLanguage.
				DialogManager.getInstance().showLayer(new AccountSettingLayer(MoboSDK.getInstance().getActivity()));
			}
		});
		
		// sử lý khi kích vào nút back
		this.backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Navigation happens first; the server update below runs only when a language
				// change is pending, and its results arrive later through callbacks.
				DialogManager.getInstance().showGameList(3);
				if(languageChanged){
					try {
						int languageId = PreferenceStore.getInstance().getIntPreferenceOrZero("mobo_language");
						// Two chained calls: updateUserInfo sends the language id, and the system
						// conversation list is requested only after it succeeds. A failure at
						// either step is only logged.
						ChatAPI.getInstance().updateUserInfo(languageId, new ResultListener<String>() {
							
							@Override
							public void onSuccess(String arg0) {
								try {
									ChatAPI.getInstance().getSystemConversations(new ResultListener<String>() {
										
										@Override
										public void onSuccess(String arg1) {
											try {
												vn.lanbevan.sdk.lib.Message message = vn.lanbevan.sdk.lib.Message.GSON.fromJson(arg1, vn.lanbevan.sdk.lib.Message.class);
												// Only a response whose code equals "1" is handled;
												// its data field is decrypted with the chat private
												// key and parsed with Gson into a list of
												// ModelSystemConversation.
												if ("1".equals(message.getCode())) {
													String data = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), message.getData().toString());
													Type listType = new TypeToken<List<ModelSystemConversation>>() { }.getType();
													List<ModelSystemConversation> list = vn.lanbevan.sdk.lib.Message.GSON.fromJson(data, listType);

													if (list != null) {
														for (ModelSystemConversation model : list) {
															DBModelMoboAdmin moboAdmin = model.getMoboAdmin();
															// Each admin entry is flagged as shown and unread
															// before it is added or updated. An exception in
															// parsing, decrypting or this loop is caught below
															// and logged, and entries already stored stay
															// stored.
															moboAdmin.setIsShown(1);
															moboAdmin.setIsRead(0);
															ModelManagement.getInstance().addOrUpdateMoboAdmin(moboAdmin);
														}
													}
												}
											} catch (Exception e) {
												MoboLogger.getInstance().error("LayerSetting", "getSystemConversations Error: " + e.getMessage());
											}
										}
										
										@Override
										public void onFail(String arg0) {
											MoboLogger.getInstance().error("LayerSetting", "getSystemConversation Error: " + arg0);
										}
									});
								} catch (Exception e1) {
									MoboLogger.getInstance().error("LayerSetting", "getSystemConversation Error: " + e1.getMessage());
								}
							}
							
							@Override
							public void onFail(String arg0) {
								MoboLogger.getInstance().error("LayerSetting", "updateUserInfo onFail: " + arg0);
							}
						});
					} catch (Exception e) {
						MoboLogger.getInstance().error("LayerSetting", "updateUserInfo Error: " + e.getMessage());
					}
				}
			}
		});

		// sử lý khi kích vào nút close ( đóng cửa sổ )
		this.closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeButtonPressed();
			}
		});

		// Centers the layer at 90% of each screen dimension. For a 1080x1920 display: width 972,
		// height 1728, left 540 - 486 = 54, top 960 - 864 = 96.
		DisplayMetrics metrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int width = (int) (metrics.widthPixels * 0.9);
		int height = (int) (metrics.heightPixels * 0.9);
		int left = metrics.widthPixels / 2 - width / 2;
		int top = metrics.heightPixels / 2 - height / 2;
		DialogManager.getInstance().resizeLayer(left, top, width, height);

		// cập nhật trạng thái
		this.refreshNotifyStatus();

		// cài view chính
		this.addView(this.parentView);
	}

	/**
	 * lấy trạng thái on/off quá cấp mob (đã lưu lần trước) tu sharedPreference ve
	 * 
	 * @return
	 */
	private Boolean getOnOffSaveData() {
		// Defaults to false. Boolean.parseBoolean also gives false for null or any text other than
		// "true" ignoring case, and any exception from Preference is swallowed with the same
		// result.
		Boolean isEnabled = false;
		try {
			String enabledString = Preference.getInstance().get(MeButtonPopup.NOTIFY_MESSAGE_KEY);
			isEnabled = Boolean.parseBoolean(enabledString);
		} catch (Exception ex) {

		}
		return isEnabled;
	}

	/**
	 * Cập nhật trạng thái thông báo
	 */
	private void refreshNotifyStatus() {
		if (getOnOffSaveData()) {
			this.notifyStatusText.setText(MoboSDK.getInstance().getActivity()
					.getString(R.string.sdk_mobo_gamelist_account_tb_tt_off));
		} else {
			this.notifyStatusText.setText(MoboSDK.getInstance().getActivity()
					.getString(R.string.sdk_mobo_gamelist_account_tb_tt));
		}
	}

	/**
	 * Hiển thị dialog thông báo
	 * 
	 * @return
	 */
	public Dialog showNotifyDialog() {
		// A full-screen translucent dialog that reuses the chat error menu layout. The retry row
		// becomes the toggle, the delete row becomes cancel, and the third row and its divider are
		// hidden.
		Activity activity = MoboSDK.getInstance().getActivity();
		final Dialog dialog = new Dialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.sdk_mobo_dialog_chat_error_menu);
		dialog.setCancelable(true);
		TextView retry = (TextView) dialog.findViewById(R.id.sdk_mobo_dialog_chat_error_tv_retry);
		TextView delete = (TextView) dialog.findViewById(R.id.sdk_mobo_dialog_chat_error_tv_delete);
		TextView destroy = (TextView) dialog.findViewById(R.id.sdk_mobo_dialog_chat_error_tv_destroy);
		TextView dashlone = (TextView) dialog.findViewById(R.id.dashlone);
		if (getOnOffSaveData()) {
			retry.setText(MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_account_tb_tt_dialog_on));
		} else {

			retry.setText(MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_account_tb_tt_dialog_off));
		}
		delete.setText(MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_account_tb_tt_dialog_cancel));

		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reads the saved state again at click time and passes its negation, so the stored
				// value flips even if it changed while the dialog was open. notifyListener then
				// saves it and refreshes the label.
				notifyListener.onSuccess(!getOnOffSaveData());
				dialog.dismiss();
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		delete.setTextColor(Color.parseColor("#DF013A"));
		destroy.setVisibility(View.GONE);
		dashlone.setVisibility(View.GONE);

		dialog.show();
		return dialog;
	}

}
