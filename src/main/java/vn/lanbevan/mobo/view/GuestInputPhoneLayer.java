/*
 * Runs the screen where a guest account enters a phone number, showing the guest id in bold and a
 * country prefix chosen from stored settings or a language-based default. Pressing next sets the
 * prefix and calls the phone check; the reply comes back to the current layer's handleMessage as
 * tag 122, which may trigger the activation-code request, whose reply returns as tag 107. Those
 * handlers open MessageDialogs with a numeric tag, and onDialogResult switches on that tag to
 * update the ModelMoboUserInfo singleton, persist it with syncDB, show SessionLayer and call the
 * activity's logout listener. The check result is shared with the dialog handlers through the
 * static ConfirmView.accountInfo.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.model.ModelCheckPhone;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Acts as its own click listener and as the ButtonListener for every MessageDialog it opens, so
 * all dialog results come back through onDialogResult.
 */
public class GuestInputPhoneLayer extends BaseLayer implements View.OnClickListener, MessageDialog.ButtonListener

{
	private static String userId = "";
	private static String fullName =	"";
	/**
	 * Snapshot of the stored phone number taken in the constructor; several handlers overwrite the
	 * stored number with the typed text, and the close button writes this snapshot back.
	 */
	public static String userPhoneNo =	"";
	/**
	 * Holds the SdkUtils.isRapidClick result for the latest click; while it is true, onClick does
	 * nothing.
	 */
	private boolean isMultiClick = false;
	private static TextView welcomeHeaderText;
	private static TextView changeAccountText;

	private static EditText phoneInput;
	private static Button nextButton;
	/**
	 * Counts beforeTextChanged calls since the last delayed bold; only the edit that moves it to 1
	 * schedules a run, so a burst of keystrokes within 700 ms schedules one run.
	 */
	private int textChangeCount = 0;

	private RelativeLayout countrySelectLayout;
	private ViewFeedImage countryAvatarView;
	private TextView countryCodeText;
	private String avatarUrl;
	/**
	 * Kept in the "(+code)" form shown on screen and passed unchanged to MoboAPI.setPrefix when
	 * next is pressed.
	 */
	private String countryCode;

	/**
	 * A null or empty avatartUrlOnly makes the constructor fall back to the flag and code stored
	 * in DialogManager; otherwise both arguments are shown as given.
	 */
	public GuestInputPhoneLayer(Context context,String avatartUrlOnly,String countryCodeOnly) {
		super(context);
		userPhoneNo = ModelMoboUserInfo.getInstance().getUserPhoneNo();
		this.avatarUrl = avatartUrlOnly;
		this.countryCode = countryCodeOnly;

		// Inflated with no parent and then added to this layer, so parentView is the root of every
		// findViewById below.
		parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_guest_input_phone, null);
		addView(parentView);

		welcomeHeaderText=(TextView) parentView
				.findViewById(R.id.welcome_text_header);
		changeAccountText=(TextView) parentView.findViewById(R.id.change_account);
		phoneInput=(EditText) parentView
				.findViewById(R.id.welcome_input_phone);
		nextButton=(Button) parentView
				.findViewById(R.id.welcome_bt_next);
		countrySelectLayout=(RelativeLayout) parentView.findViewById(R.id.layout_select_country_code);
		countryAvatarView = (ViewFeedImage) parentView.findViewById(R.id.img_contry_avatar_select_code);
		countryCodeText = (TextView) parentView.findViewById(R.id.tv_select_country_code);

		// The title string is formatted with the guest user id, and the following bold call
		// highlights that same id inside it.
		welcomeHeaderText.setText(
                String.format(MoboSDK.getInstance().getActivity().getString(R.string.LayerGuestInputPhone_title_mobo), ModelMoboUserInfo.getInstance().getUserId())
        );

		bold(welcomeHeaderText, ModelMoboUserInfo.getInstance().getUserId());

		nextButton.setOnClickListener(this);
		changeAccountText.setOnClickListener(this);
		((ImageView) parentView.findViewById(R.id.header_close_imageview)).setOnClickListener(this);
		countrySelectLayout.setOnClickListener(this);
		showKeyBoard(1, phoneInput);

		// Only the selector is hidden; countryCode is still filled in below and still sent as the
		// prefix.
		if(!DialogManager.getInstance().isPrefixCountryCodeOn()){
			countrySelectLayout.setVisibility(View.GONE);
		}

		int languageIndex = DialogManager.getInstance().getLanguage();

		if(this.avatarUrl == null || this.avatarUrl.isEmpty()){
            this.avatarUrl = DialogManager.getInstance().getCountryFlag();
            this.countryCode = DialogManager.getInstance().getCountryCode();

			// Wraps a bare code, e.g. "84" becomes "(+84)"; a value already holding "(" is left as
			// is.
			if (! this.countryCode.contains("(")){
				this.countryCode = "(" + "+" + this.countryCode + ")";
			}

            if("0".equals(this.countryCode) || "0".equals(this.avatarUrl)){

				// The built-in default depends on the language index: 0 gives the Vietnamese flag
				// and (+84), any other index gives the English flag and (+44).
				if(languageIndex == 0){
					countryAvatarView.setImageResource(R.drawable.sdk_mobo_ico_account_lang_1_vi);
					this.countryCode = "(" + "+" + "84" + ")";
					countryCodeText.setText(this.countryCode);
				}else{
					countryAvatarView.setImageResource(R.drawable.sdk_mobo_ico_account_lang_2_en);
					this.countryCode = "(" + "+" + "44" + ")";
					countryCodeText.setText(this.countryCode);
				}
            }else{
                countryAvatarView.setImageUrl(this.avatarUrl);
                countryCodeText.setText(this.countryCode);
            }

		}else{
			countryAvatarView.setImageUrl(this.avatarUrl);
			// Caller-supplied codes get the same wrapping, so both branches leave countryCode in
			// the "(+code)" form.
			if (! this.countryCode.contains("(")){
				this.countryCode = "(" + "+" + this.countryCode + ")";
			}
			countryCodeText.setText(this.countryCode);
		}

		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				textChangeCount++;
			}

			@Override
			public void afterTextChanged(final Editable s) {
				if (textChangeCount == 1){
					// The Handler is bound to the looper of the thread running the constructor,
					// and the runnable runs 700 ms after the first edit of a burst.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// s is the live Editable, so toString here reads the text as it is
							// when the runnable runs, including edits made during the delay.
							bold(phoneInput, s.toString());
							// Resetting the count lets the next edit schedule a fresh run.
							textChangeCount = 0;
							//WARNING: Call the setSelection method after bold to ensure cursor move to the last
							phoneInput.setSelection(phoneInput.getText().length());
						}
					}, 700);

				}
			}
		});
	}

	/**
	 * Dispatches on the dialog tag: 0 is the phone-in-use dialog, 2 the change-account
	 * confirmation, 3 the map-account dialog, and -1 and -2 the error dialogs.
	 */
	@Override
	public void onDialogResult(MessageDialog mdialog, int index, int result) {
		if(mdialog.tag == 0){
			// Result 1 chains to a confirmation dialog tagged 2, whose answer comes back into this
			// same method.
			if(result == 1){
				//Change account in active dialog

				String title = getResources().getString(R.string.LayerActiveAccount_dialog_change_account_title);
				String left_button = getResources().getString(R.string.LayerActiveAccount_dialog_change_account_left_button);
				String right_button = getResources().getString(R.string.LayerActiveAccount_dialog_change_account_right_button);

				String content = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_content_map_account_confirm);
                // Fills the confirmation text with the stored phone number and user id; the phone
                // number is then bolded.
                content = String.format(content, ModelMoboUserInfo.getInstance().getUserPhoneNo(), ModelMoboUserInfo.getInstance().getUserId());

                MessageDialog confirmDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),title, content, left_button, right_button, GuestInputPhoneLayer.this);

                BaseLayer.bold(confirmDialog.contentText,ModelMoboUserInfo.getInstance().getUserPhoneNo());

                confirmDialog.tag = 2;
                confirmDialog.show();
			}
		}else if(mdialog.tag == 2){
			// Result 0 only sets the cancel flag; any other result adopts the checked account.
			if(result == 0){
				//Change account confirm dialog cancel
				SdkUtils.changeAccountCancelled = true;
			}else{
				//Change account confirm dialog confirm change account action
				ModelMoboUserInfo.getInstance().setUserActive(true);
				// moboId and fullname from the check result replace the stored values only when
				// non-empty, so a blank field keeps the current value.
				if (ConfirmView.accountInfo != null) {
					if(ConfirmView.accountInfo.getMoboId() != null && !"".equals(ConfirmView.accountInfo.getMoboId())) {
						ModelMoboUserInfo.getInstance().setUserId(ConfirmView.accountInfo.getMoboId());
					}
					if(ConfirmView.accountInfo.getFullname() != null && !"".equals(ConfirmView.accountInfo.getFullname())) {
						ModelMoboUserInfo.getInstance().setUserFullName(ConfirmView.accountInfo.getFullname());
					}


				}
				// Facebook login and the access token are cleared before syncDB, so the persisted
				// state holds no token for the adopted account.
				ModelMoboUserInfo.getInstance().setUserFbLogin(false);
				ModelMoboUserInfo.getInstance().setUserAccessToken("");
				ModelMoboUserInfo.getInstance().syncDB();

				// SessionLayer is shown before the activity is cast; if the cast or the listener
				// throws, the layer stays shown and the exception is only printed, skipping
				// setIsShowLoginForm and onLogoutListener.
				try {
					DialogManager.getInstance().showLayer(new SessionLayer(getContext()));
					final OnLoginListener listener = (OnLoginListener) MoboSDK
							.getInstance().getActivity();
					MoboSDK.getInstance().setIsShowLoginForm(false);
					listener.onLogoutListener();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}else if(mdialog.tag == 3){
			// Marks the account as mapped, then adopts moboId and fullname the same way as tag 2,
			// but leaves the access token and Facebook flag untouched.
			if(result == 1){
				//Map account
				ModelMoboUserInfo.getInstance().setMap(true);

				ModelMoboUserInfo.getInstance().setUserActive(true);
				if (ConfirmView.accountInfo != null) {
					if(ConfirmView.accountInfo.getMoboId() != null && !"".equals(ConfirmView.accountInfo.getMoboId())) {
						ModelMoboUserInfo.getInstance().setUserId(ConfirmView.accountInfo.getMoboId());
					}
					if(ConfirmView.accountInfo.getFullname() != null && !"".equals(ConfirmView.accountInfo.getFullname())) {
						ModelMoboUserInfo.getInstance().setUserFullName(ConfirmView.accountInfo.getFullname());
					}

				}
				ModelMoboUserInfo.getInstance().syncDB();
				try {
					DialogManager.getInstance().showLayer(new SessionLayer(getContext()));
					final OnLoginListener listener = (OnLoginListener) MoboSDK
							.getInstance().getActivity();
					MoboSDK.getInstance().setIsShowLoginForm(false);
					listener.onLogoutListener();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if(mdialog.tag != -1 && mdialog.tag != -2){
			// Any other tag lands here; the error dialogs tagged -1 and -2 only close. Result 0
			// stores the static userId and fullName, which only ever hold "" in this class, and
			// clears the access token.
			if(result == 0){
				// Stores the typed phone together with the class's userId and fullName and an
				// empty token, marks the user active and persists.
				ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());
				ModelMoboUserInfo.getInstance().setUserId(userId);
				ModelMoboUserInfo.getInstance().setUserAccessToken("");
				ModelMoboUserInfo.getInstance().setUserFullName(fullName);
				ModelMoboUserInfo.getInstance().setUserActive(true);
				ModelMoboUserInfo.getInstance().syncDB();

				try {
					// Unlike tags 2 and 3, this path does not call setIsShowLoginForm(false).
					DialogManager.getInstance().showLayer(new SessionLayer(getContext()));
					final OnLoginListener listener = (OnLoginListener) MoboSDK
							.getInstance().getActivity();
					listener.onLogoutListener();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}else{
				// Any result other than 0 just dismisses the dialog.
				mdialog.dismiss();
			}
		}
	}

    /**
     * Receives tag 122 replies to the phone check and tag 107 replies to the activation-code
     * request; the base handling runs first.
     */
    @Override
    public void handleMessage(MessageEvent messageEvent) {
        super.handleMessage(messageEvent);
        switch (messageEvent.getTag()) {
            case 107: {
                // The typed phone is stored before branching, so every 107 outcome sees it.
                ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());
                // Codes 500030, 500031 and 500032 all open ErrorLayer; any other code shows the
                // server message in a dialog tagged -1, which onDialogResult ignores.
                if("500030".equals(messageEvent.getMessage().getCode())){
					DialogManager.getInstance().showLayer(new ErrorLayer(getContext()));
                }else if("500031".equals(messageEvent.getMessage().getCode())){
                    DialogManager.getInstance().showLayer(new ErrorLayer(getContext()));
                }else if("500032".equals(messageEvent.getMessage().getCode())){
                    DialogManager.getInstance().showLayer(new ErrorLayer(getContext()));
                }else{
					String title = getResources().getString(R.string.error_dialog_title);
					String button = getResources().getString(R.string.error_dialog_button);

					MessageDialog mdialog2 = new MessageDialog(
							MoboSDK.getInstance().getActivity(),
							title,
							messageEvent.getMessage().getMessage(),
							button,

							this);
					mdialog2.tag = -1;
					mdialog2.show();
				}
                break;
            }
            case 122: {
                // Code 500060 means the phone belongs to another account; the user is asked
                // whether to switch through a dialog tagged 0.
                if("500060".equals(messageEvent.getMessage().getCode())){
                    // The check result is kept in ConfirmView.accountInfo, a shared static, so the
                    // later dialog results for tags 2 and 3 can read the account's moboId and
                    // fullname.
                    ConfirmView.accountInfo = messageEvent.getMessage().getDataObject(ModelCheckPhone.class);
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());




                    String phone = phoneInput.getText().toString();

                    String title = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_title);
                    String left_button = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_left_button);
                    String right_button = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_right_button);

					String highlightMoboId = getResources().getString(R.string.LayerGuestInputPhone_MoboId);
					String content = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_content_map_account);
					// Both format arguments are the stored phone number, which was just set to the
					// typed text.
					content = String.format(content,
							ModelMoboUserInfo.getInstance().getUserPhoneNo(),
							ModelMoboUserInfo.getInstance().getUserPhoneNo());

					// These strings are bolded in the dialog body; the null check skips bolding
					// when the dialog has no content view.
					String[] highlightText = new String[]{phone, ModelMoboUserInfo.getInstance().getUserId(), right_button, highlightMoboId};

					MessageDialog mdialog = new MessageDialog(
							MoboSDK.getInstance().getActivity(),
							title,
							content,
							right_button,
                            left_button,

							this);
					if(mdialog.contentText != null) {
                        BaseLayer.bold(mdialog.contentText, highlightText);
                    }
					mdialog.tag=0;
					mdialog.show();

                }else if("500061".equals(messageEvent.getMessage().getCode())){
                    // Code 500061 requests an activation code with the current access token; the
                    // reply goes, as tag 107, to whichever layer is current when it arrives, and a
                    // failure is only logged.
                    MoboAPI.getInstance().sendActiveCode(phoneInput.getText().toString(), ModelMoboUserInfo.getInstance().getUserAccessToken(), new ResultListener<String>() {

                        @Override
                        public void onSuccess(String result) {
                            DialogManager.getInstance().getCurrentLayer()
                                    .handleMessage(new MessageEvent(107, Message.GSON.fromJson(result, Message.class)));
                        }

                        @Override
                        public void onFail(String message) {
                            MoboLogger.getInstance().error("LayerGuestInputPhone", "Send code active error: "+message);
                        }
                    });
                }else if("500062".equals(messageEvent.getMessage().getCode())){
                    // Code 500062 keeps the check result for the tag 3 handler and asks whether to
                    // map the account.
                    ConfirmView.accountInfo = messageEvent.getMessage().getDataObject(ModelCheckPhone.class);
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());

                    String title = getResources().getString(R.string.error_dialog_title);

                    String left_button = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_left_button);
                    String right_button = getResources().getString(R.string.LayerActivePhoneInvalid_dialog_change_account_button_left);
                    String content = getResources().getString(R.string.error_dialog_map_account);
					content = String.format(content,  ModelMoboUserInfo.getInstance().getUserPhoneNo());

                    MessageDialog mdialog = new MessageDialog(
                            MoboSDK.getInstance().getActivity(),
                            title,
                            content,
                            right_button,
                            left_button,
                            this);
                    mdialog.tag = 3;

                    mdialog.show();


                }
                else{
                    // Any other check result shows the server message in a dialog tagged -2, which
                    // onDialogResult only closes.
                    String title = getResources().getString(R.string.error_dialog_title);
                    String button = getResources().getString(R.string.error_dialog_button);

                    MessageDialog mdialog2 = new MessageDialog(
							MoboSDK.getInstance().getActivity(),
                            title,
                            messageEvent.getMessage().getMessage(),
                            button,

                            this);
                    mdialog2.tag = -2;
                    mdialog2.show();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Rapid repeat clicks are dropped before any action, including the map reset below.
        isMultiClick = SdkUtils.isRapidClick();
        if(!isMultiClick) {
            // Every accepted click clears the map flag before dispatching on the view id.
            ModelMoboUserInfo.getInstance().setMap(false);
            if (v.getId() == R.id.layout_select_country_code) {
				DialogManager.getInstance().showLayer(new CountryCodeLayer(MoboSDK.getInstance().getActivity(), 1));
            } else if (v.getId() == R.id.welcome_bt_next) {
                // The static prefix is set before the request so the check uses the prefix
                // selected now; the reply reaches the current layer as tag 122, and a failure is
                // only logged with no message to the user.
                MoboAPI.setPrefix(countryCode);
                MoboAPI.getInstance().checkPhoneService(phoneInput.getText().toString(), new ResultListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        DialogManager.getInstance().getCurrentLayer()
                                .handleMessage(new MessageEvent(122, Message.GSON.fromJson(result, Message.class)));
                    }

                    @Override
                    public void onFail(String message) {
                        MoboLogger.getInstance().error("LayerGuestInputPhone", "Check phone error: "+message);
                    }
                });

            } else if (v.getId() == R.id.change_account) {
                // Clears the token and user id and persists them before opening an empty
                // phone-input layer and notifying logout.
                ModelMoboUserInfo.getInstance().setUserAccessToken("");
                ModelMoboUserInfo.getInstance().setUserId("");
            	ModelMoboUserInfo.getInstance().syncDB();

				try {
					DialogManager.getInstance().showLayer(new InputPhoneLayer(getContext(),"",""));
					final OnLoginListener listener = (OnLoginListener) MoboSDK
							.getInstance().getActivity();
					listener.onLogoutListener();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else if (v.getId() == R.id.header_close_imageview) {
                // Restores the phone number captured in the constructor, undoing any typed number
                // stored by the handlers above, before the layer closes.
                ModelMoboUserInfo.getInstance().setUserPhoneNo(userPhoneNo);
                closeButtonPressed();
            }
        }
    }
}
