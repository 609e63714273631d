/*
 * Collects a phone number for a mobile SDK login, asks the server whether it is known, and routes
 * the user by the reply. The constructor builds the layout, fills the country flag and dialing
 * prefix, then wires listeners. The next button sends the check and forwards the parsed reply to
 * the current layer's handleMessage as tag 122. That method either opens confirmation dialogs,
 * whose choices return through onDialogResult keyed by each dialog's tag, or requests an
 * activation code. Accepted choices update the shared ModelMoboUserInfo singleton, persist it with
 * syncDB and switch layers through DialogManager.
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
 * Receives dialog button callbacks as the ButtonListener passed to every MessageDialog it opens,
 * and click callbacks routed through BaseLayer.
 */
public class LoginView extends BaseLayer implements MessageDialog.ButtonListener {
    public static String EMPTY_STRING = "";
    private final String TAG = "LayerActivePhone";
    private EditText phoneInput;
    private ImageView clearButton;
    private Button nextButton;
    private ImageView closeButton;
    private TextView headerText;
    private boolean isMultiClick = false;
    private ViewFeedImage countryAvatar;
    private TextView countryCodeText;
    private RelativeLayout countryLayout;

    private String avatarUrl;
    private String countryCode;
    /**
     * Counts beforeTextChanged calls on the phone field since the last delayed bold pass; the bold
     * watcher schedules only while it is 1, and the scheduled task resets it to 0.
     */
    private int textChangeCount = 0;

    /**
     * An empty or null avatarUrl makes findViews fall back to the flag and code stored in
     * DialogManager.
     */
    public LoginView(Context context,String avatarUrl,String code) {
        super(context);
        // Both fields must be set before findViews runs, because findViews reads them to fill the
        // country selector.
        this.avatarUrl = avatarUrl;
        this.countryCode = code;
        parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_active_phone, null);
        // The inflated tree is attached before findViews, so findViewById on this view can reach
        // its children.
        addView(parentView);
        findViews();
        // Runs after findViews, since it registers listeners on the views that findViews looks up.
        initAction();
    }

    private void initAction() {
        // Opens the soft keyboard on the phone field as soon as the layer is built.
        showKeyBoard(1, phoneInput);

        nextButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(""))
                    clearButton.setVisibility(View.GONE);
                else clearButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks up the views and fills the country selector, headers and user id text; called once
     * from the constructor.
     */
    private void findViews() {
        phoneInput = (EditText) findViewById(R.id.well_come_ed_phone);
        clearButton = (ImageView) findViewById(R.id.well_come_bt_clear);
        nextButton = (Button) findViewById(R.id.well_come_bt_next);
        closeButton = (ImageView) findViewById(R.id.header_close_imageview);
        countryAvatar = (ViewFeedImage)parentView.findViewById(R.id.img_contry_avatar_select_code);
        countryCodeText = (TextView)parentView.findViewById(R.id.tv_select_country_code);
        countryLayout = (RelativeLayout)parentView.findViewById(R.id.layout_select_country_code);
        countryLayout.setOnClickListener(this);
        // The country selector stays clickable, but it is hidden when DialogManager reports the
        // prefix option off.
        if(!DialogManager.getInstance().isPrefixCountryCodeOn()){
            countryLayout.setVisibility(View.GONE);
        }
        headerText = (TextView) findViewById(R.id.well_come_text_header);
        String header = getResources().getString(R.string.LayerActivePhone_header);
        headerText.setText(header);
        bold(headerText, header);

        TextView tv = (TextView) findViewById(R.id.me_button_wellcome_text);
        tv.setOnClickListener(this);
        String title = getResources().getString(R.string.LayerActivePhone_title_mobo);
        // The user id is put into the localized title format, and then only that id is bolded
        // inside the result.
        String moboId = String.format(title,ModelMoboUserInfo.getInstance().getUserId());
        TextView title2 = (TextView) findViewById(R.id.well_come_text_header2);
        title2.setText(moboId);
        bold(title2, ModelMoboUserInfo.getInstance().getUserId());


        // Runs after all texts are set; the phone field's later edits rely on the delayed bold
        // pass below.
        SdkUtils.applyFontToTree(parentView);

        // re-applies bold formatting to the phone number shortly after the first edit
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textChangeCount += 1;
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(final Editable s) {
                // Only the first edit of a burst schedules work: typing three digits quickly
                // raises the counter to 1, 2, 3, but only the edit that saw 1 posts the task. The
                // task runs 700 ms later, bolds the field's current text, resets the counter and
                // moves the cursor back to the end.
                if(textChangeCount == 1) {
                    // The Handler is created in a text callback, which Android delivers on the UI
                    // thread, so the task runs there too.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bold(phoneInput, s.toString());
                            textChangeCount = 0;
                            phoneInput.setSelection(phoneInput.getText().length());
                        }
                    },700);
                }
            }
        });

        int language = DialogManager.getInstance().getLanguage();
        if(avatarUrl !=null && !avatarUrl.isEmpty()){
            countryAvatar.setImageUrl(avatarUrl);
            // Wraps a bare code so the label is uniform: "84" becomes "(+84)", and an already
            // wrapped "(+84)" is kept.
            if(!countryCode.contains("(")){
                countryCode = "(+" + countryCode +")";
            }
            countryCodeText.setText(countryCode);
        }else {
            avatarUrl = DialogManager.getInstance().getCountryFlag();
            countryCode = DialogManager.getInstance().getCountryCode();
            if(!countryCode.contains("(")){
                countryCode = "(+" + countryCode +")";
            }
            // Falls back to a built-in flag picked by DialogManager's language value: language 0
            // shows the first flag and "(+84)", and any other value shows the second flag and
            // "(+44)".
            if("0".equals(countryCode) || "0".equals(avatarUrl)){
                if(language == 0){
                    countryAvatar.setImageResource(R.drawable.sdk_mobo_ico_account_lang_1_vi);
                    countryCode = "(+84)";
                    countryCodeText.setText(countryCode);
                }else {
                    countryAvatar.setImageResource(R.drawable.sdk_mobo_ico_account_lang_2_en);
                    countryCode = "(+44)";
                    countryCodeText.setText(countryCode);
                }

            }else {
                countryAvatar.setImageUrl(avatarUrl);
                countryCodeText.setText(countryCode);
            }
        }
    }

    @Override
    public void onDialogResult(MessageDialog dialog, int script, int button) {
        if(dialog.tag == 0){
            // Button 1 on the phone-in-use dialog does not finish yet; it opens a second
            // confirmation tagged 2 that names the stored phone number and user id.
            if(button == 1){
                String title = getResources().getString(R.string.LayerActiveAccount_dialog_change_account_title);
                String leftValue = getResources().getString(R.string.LayerActiveAccount_dialog_change_account_left_button);
                String rightValue = getResources().getString(R.string.LayerActiveAccount_dialog_change_account_right_button);
                String content = String.format(getResources().getString(R.string.LayerActivePhone_dialog_phone_used_content_map_account_confirm),ModelMoboUserInfo.getInstance().getUserPhoneNo(),ModelMoboUserInfo.getInstance().getUserId());
                MessageDialog md = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                        content, leftValue, rightValue, this);
                bold(md.contentText,ModelMoboUserInfo.getInstance().getUserPhoneNo());
                md.tag = 2;
                md.show();
            }
        } else if(dialog.tag == 2){
            // Any button except index 0 on the tag 2 dialog accepts the existing account.
            if(button != 0){
                ModelMoboUserInfo.getInstance().setUserActive(true);
                // accountInfo is the ModelCheckPhone stored by handleMessage from the server
                // reply; its id and full name replace the local ones only when non-empty.
                if(ConfirmView.accountInfo != null) {
                    if(ConfirmView.accountInfo.getMoboId() != null && !"".equals(ConfirmView.accountInfo.getMoboId())){
                        ModelMoboUserInfo.getInstance().setUserId(ConfirmView.accountInfo.getMoboId());
                    }

                    if(ConfirmView.accountInfo.getFullname() != null && !"".equals(ConfirmView.accountInfo.getFullname())){
                        ModelMoboUserInfo.getInstance().setUserFullName(ConfirmView.accountInfo.getFullname());
                    }
                }
                // Switching to the phone account also drops the Facebook flag and clears the
                // access token before the state is persisted.
                ModelMoboUserInfo.getInstance().setUserFbLogin(false);
                ModelMoboUserInfo.getInstance().setUserAccessToken("");
                ModelMoboUserInfo.getInstance().syncDB();
                try {
                    DialogManager.getInstance().showLayer(new SessionLayer(getContext()));
                    // The hosting activity must implement OnLoginListener; otherwise the cast
                    // throws and the error is only logged. SessionLayer has already been shown by
                    // then, but the login-form flag is not reset.
                    OnLoginListener _listener = (OnLoginListener) (MoboSDK.getInstance().getActivity());
                    MoboSDK.getInstance().setIsShowLoginForm(false);
                    _listener.onLogoutListener();
                } catch (Exception e) {
                    MoboLogger.getInstance().error(TAG, "Error: " + e.getMessage());
                }
            }
        }else if(dialog.tag == 3){
            if(button == 1){
                // The account is marked as mapped here, and unlike the tag 2 path the access token
                // is kept.
                ModelMoboUserInfo.getInstance().setMap(true);
                ModelMoboUserInfo.getInstance().setUserActive(true);
                if(ConfirmView.accountInfo != null) {
                    if(ConfirmView.accountInfo.getMoboId() != null && !"".equals(ConfirmView.accountInfo.getMoboId())){
                        ModelMoboUserInfo.getInstance().setUserId(ConfirmView.accountInfo.getMoboId());
                    }
                    if(ConfirmView.accountInfo.getFullname() != null && !"".equals(ConfirmView.accountInfo.getFullname())){
                        ModelMoboUserInfo.getInstance().setUserFullName(ConfirmView.accountInfo.getFullname());
                    }
                }
                ModelMoboUserInfo.getInstance().syncDB();
                try {
                    DialogManager.getInstance().showLayer(new SessionLayer(getContext()));
                    OnLoginListener _listener = (OnLoginListener) (MoboSDK.getInstance().getActivity());
                    MoboSDK.getInstance().setIsShowLoginForm(false);
                    _listener.onLogoutListener();
                } catch (Exception e) {
                    MoboLogger.getInstance().error(TAG, "Error: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void handleMessage(MessageEvent msg) {
        super.handleMessage(msg);
        switch (msg.getTag()) {
            case 122:
                String code = msg.getMessage().getCode();

                if ("500060".equals(code)){// phone exists and is already used

                    // Kept in a static field on ConfirmView so that onDialogResult can read the
                    // server's account data after the dialogs close.
                    ConfirmView.accountInfo = msg.getMessage().getDataObject(ModelCheckPhone.class);
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());

                    String title = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_title);
                    String leftValue = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_left_button);
                    String rightValue = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_right_button);
                    String content = String.format(getResources().getString(R.string.LayerActivePhone_dialog_phone_used_content_map_account), ModelMoboUserInfo.getInstance().getUserPhoneNo(), ModelMoboUserInfo.getInstance().getUserPhoneNo());
                    final MessageDialog md = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                            content, rightValue, leftValue, this);

                    String[] boldTexts = new String[4];
                    boldTexts[0] = ModelMoboUserInfo.getInstance().getUserPhoneNo();
                    boldTexts[1] = ModelMoboUserInfo.getInstance().getUserId();
                    boldTexts[2] = "Nhập SĐT Khác";
                    boldTexts[3] = "MoboID";
                    // Bolding runs only when the dialog exposes a content text view; the dialog is
                    // shown either way.
                    if(md.contentText != null){
                        bold(md.contentText, boldTexts);
                    }

                    md.tag = 0;
                    md.show();

                    return;
                }

                //phone no is not exist
                if ("500061".equals(code)) {
                    // The full name is cleared and the phone number is saved before the code
                    // request, so the request reads the phone and token back from the synced
                    // model.
                    ModelMoboUserInfo.getInstance().setUserFullName("");
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());
                    ModelMoboUserInfo.getInstance().syncDB();
                    String phoneNo = ModelMoboUserInfo.getInstance().getUserPhoneNo();
                    String token = ModelMoboUserInfo.getInstance().getUserAccessToken();

                    MoboAPI.getInstance().sendActiveCode(phoneNo, token, new ResultListener<String>() {
                        @Override
                        public void onSuccess(String object) {
                            //update flash code
                            Message msg = Message.GSON.fromJson(object, Message.class);
                            // A reply with code 500032 is kept whole as the raw JSON flash value.
                            // ActiveAccountView opens after any successful reply, and a failed
                            // request is dropped without feedback.
                            if (msg != null && msg.getCode().equals("500032")) {
                                ModelMoboUserInfo.getInstance().setFlash(object);
                            }
                            DialogManager.getInstance().showLayer(new ActiveAccountView(getContext()));
                        }

                        @Override
                        public void onFail(String desc) {
                        }
                    });
                    return;
                }

                if("500062".equals(code)){
                    ConfirmView.accountInfo = msg.getMessage().getDataObject(ModelCheckPhone.class);
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());
                    String title = getResources().getString(R.string.error_dialog_title);
                    String leftValue = getResources().getString(R.string.LayerActivePhone_dialog_phone_used_left_button);
                    String rightValue = getResources().getString(R.string.LayerActivePhoneInvalid_dialog_change_account_button_left);
                    String content = String.format(getResources().getString(R.string.error_dialog_map_account), ModelMoboUserInfo.getInstance().getUserPhoneNo());
                    MessageDialog md = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                            content, rightValue, leftValue, this);
                    md.tag = 3;
                    md.show();
                    return;
                }

                // Any other reply code shows a one-button error with the server's own message; its
                // tag -2 matches no branch in onDialogResult.
                String title = getResources().getString(R.string.error_dialog_title);
                String btn = getResources().getString(R.string.error_dialog_button);
                MessageDialog md = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                        msg.getMessage().getMessage(), btn, this);
                md.tag = -2;
                md.show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        isMultiClick = SdkUtils.isRapidClick();
        if (!isMultiClick) {
            ModelMoboUserInfo.getInstance().setMap(false);
            if(v.getId() == R.id.layout_select_country_code){
                // Opens the country picker with mode 3, and the picker's choice is expected to
                // come back through a new layer's constructor arguments.
                DialogManager.getInstance().showLayer(new CountryCodeLayer(MoboSDK.getInstance().getActivity(),3));
            }
            else if (v == clearButton) {
                phoneInput.setText("");
            } else if (v == nextButton) {
                // The prefix is set on MoboAPI as static state before the request, and the phone
                // text is sent exactly as typed.
                MoboAPI.setPrefix(countryCode);
                String phone = phoneInput.getText().toString();
                //check phone exist
                MoboAPI.getInstance().checkPhoneService(phone, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        Message msg = Message.GSON.fromJson(object, Message.class);
                        // The reply goes to whichever layer is current when it arrives, so it
                        // reaches this view only if the user is still on it.
                        DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(122, msg));
                    }

                    @Override
                    public void onFail(String desc) {
                        MoboLogger.getInstance().error(TAG, "Check phone error: " + desc);
                    }
                });
            } else if (v == closeButton) {
                closeButtonPressed();
            } else if(v.getId() == R.id.me_button_wellcome_text){
                // Clears the stored Facebook info, token, avatar, device token and password, and
                // marks the user inactive. It then persists the cleared state and returns to phone
                // input with no preset flag or code, then notifies the activity of the logout.
                ModelMoboUserInfo.getInstance().clearUserFbInfo();
                ModelMoboUserInfo.getInstance().setUserAccessToken("");
                ModelMoboUserInfo.getInstance().setUserAvatar("");
                ModelMoboUserInfo.getInstance().setUserDeviceToken("");
                ModelMoboUserInfo.getInstance().setUserPassword("");
                ModelMoboUserInfo.getInstance().setUserActive(false);
                ModelMoboUserInfo.getInstance().syncDB();
                DialogManager.getInstance().showLayer(new InputPhoneLayer(getContext(), "", ""));
                try {
                    OnLoginListener _listener = (OnLoginListener) (MoboSDK.getInstance().getActivity());
                    _listener.onLogoutListener();
                } catch (Exception e) {
                    MoboLogger.getInstance().error(TAG, "Error: " + e.getMessage());
                }
            }
        }
    }
}
