/*
 * Builds the SDK's phone-number login screen and runs its three ways in: quick registration by
 * phone number, guest registration, and Facebook login. The constructor inflates the layout,
 * registers this layer as the click listener, sets up the language and country-code selectors, and
 * requests saved accounts through getListPhone. Each network callback parses the server JSON into
 * a Message and passes it, tagged 111, 100 or 120, to whatever layer DialogManager shows at that
 * moment. That layer's handleMessage then either fills the shared ModelMoboUserInfo singleton and
 * moves on to WelcomeView or SessionLayer, or shows a MessageDialog. The static saved* fields
 * carry account data from a tag-120 reply to onDialogResult, which uses it once the user accepts
 * the two-button dialog.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.facebook.FacebookHelper;
import vn.lanbevan.mobo.model.ChannelInfo;
import vn.lanbevan.mobo.model.LevelManager;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.model.ModelAccountTrial;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.RegisterResponse;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.showlogwindown.LogWindowManager;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.LanguageUtil;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.chatmenu.DeviceInfoDialog;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The layer is its own MessageDialog.ButtonListener, so every dialog it creates reports back to
 * onDialogResult. It is also passed to setOnClickListener for its buttons, so those clicks arrive
 * in onClick, which first calls BaseLayer's handler.
 */
public class InputPhoneLayer extends BaseLayer implements MessageDialog.ButtonListener {

    private LinearLayout      facebookLayout;
    private EditText          phoneEdit;
    private Button            nextButton;
    private ImageView         clearImage;
    private RelativeLayout    clearLayout;
    private ListView          phoneListView;
    /**
     * Starts empty and is replaced only by a successful tag-111 reply. The clear/arrow control
     * opens the saved-account list only when this holds at least one entry.
     */
    private List<ModelAccountTrial> accountList = new ArrayList<>();
    /**
     * Static, and reassigned by every constructor call, so it always holds the context of the most
     * recently built layer. AccountListAdapter is built with it.
     */
    private static Context    mContext;
    /**
     * Incremented before every edit and reset to 0 only by the delayed re-bold runnable. A re-bold
     * is scheduled only while the value is exactly 1, so a burst of typing schedules just one.
     */
    private int               textChangeCount   = 0;
    /**
     * Decides what the clear/arrow control does: when true it empties the field, when false it
     * toggles the saved-account list.
     */
    private boolean           hasInputText      = false;
    private LinearLayout      loginNowLayout;
    private LinearLayout      phoneListLayout;
    private boolean           isMultiClick      = false;
    private RelativeLayout    countryLayout;
    private ListView          countryListView;
    private ImageView         countryAvatar;
    private ImageView         arrowImage;
    private RelativeLayout    languageLayout;
    private RelativeLayout   countryCodeLayout;
    /**
     * Holds the dial prefix in the wrapped "(+code)" form once the constructor finishes. onClick
     * passes it to MoboAPI.setPrefix before a quick registration.
     */
    private String            countryCode;
    private String            countryImageUrl;
    private RelativeLayout    languageTextLayout;
    private TextView          countryNameText;
    private LanguageAdapter   countryAdapter;
    private ViewFeedImage     countryFlagImage;
    private TextView          countryCodeText;
    /**
     * These three are static, so they outlive this instance and are shared by every
     * InputPhoneLayer. A tag-120 "500024" reply overwrites each one only when that reply carries a
     * non-empty value; otherwise the older value stays.
     */
    private static String savedUserId;
    private static String savedFullName;
    private static String savedPhone;

    /**
     * imageUrlCountry and countryCode come from the caller, for example a country picker. Passing
     * empty strings, as the language handlers do, makes the constructor fall back to the flag and
     * code stored in DialogManager.
     */
    public InputPhoneLayer(Context context, String imageUrlCountry, String countryCode) {
        super(context);
        mContext = context;
        countryImageUrl = imageUrlCountry;
        this.countryCode = countryCode;
        // The saved-account request is asynchronous and starts before the views exist. Its reply
        // is routed through DialogManager's current layer rather than straight to this instance.
        getListPhone();
        parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_login, null);
        this.addView(parentView);
        nextButton = (Button) parentView.findViewById(R.id.well_come_bt_next);
        phoneListView = (ListView) parentView.findViewById(R.id.listView1);
        nextButton.setOnClickListener(this);
        phoneEdit = (EditText) parentView.findViewById(R.id.well_come_ed_phone);
        clearImage = (ImageView) parentView.findViewById(R.id.well_come_bt_clear);
        clearLayout = (RelativeLayout) parentView.findViewById(R.id.well_come_bt_clear_layout);
        facebookLayout = (LinearLayout) parentView.findViewById(R.id.login_facebook_connect);
        loginNowLayout = (LinearLayout) parentView.findViewById(R.id.login_now);
        phoneListLayout = (LinearLayout) parentView.findViewById(R.id.input_phone_list_layout);
        countryLayout = (RelativeLayout) parentView.findViewById(R.id.re_country_layout);
        countryListView = (ListView) parentView.findViewById(R.id.list_country);
        countryAvatar = (ImageView) parentView.findViewById(R.id.img_contry_avatar);
        countryFlagImage = (ViewFeedImage) parentView.findViewById(R.id.img_contry_avatar_select_code);
        countryCodeText = (TextView) parentView.findViewById(R.id.tv_select_country_code);
        arrowImage = (ImageView) parentView.findViewById(R.id.img_arrow_down);
        languageLayout = (RelativeLayout) parentView.findViewById(R.id.re_layout_select_language);
        countryCodeLayout = (RelativeLayout) parentView.findViewById(R.id.layout_select_country_code);
        languageTextLayout = (RelativeLayout) parentView.findViewById(R.id.re_layout_select_language_with_text);
        countryNameText = (TextView) parentView.findViewById(R.id.tv_country_name);
        languageTextLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        clearLayout.setOnClickListener(this);
        loginNowLayout.setOnClickListener(this);
        countryCodeLayout.setOnClickListener(this);
        // The country-code selector stays visible only when DialogManager has the prefix feature
        // switched on.
        if (!DialogManager.getInstance().isPrefixCountryCodeOn()) {
            countryCodeLayout.setVisibility(GONE);
        }
        countryAdapter = new LanguageAdapter(MoboSDK.getInstance().getActivity());
        countryListView.setAdapter(countryAdapter);
        // The language index picks both the EN/VI label and the selected row of the language list.
        int position = DialogManager.getInstance().getLanguage();
        setCountryNameText(position);
        // Runs only for an index inside the adapter. It leaves exactly one row selected, and its
        // item, a drawable resource id, is used as both the language icon and the default flag.
        if (position < countryAdapter.getCount()) {
            for (int i = 0; i < countryAdapter.getCount(); i++) {
                if (i == position) {
                    countryAdapter.setSelected(i, true);
                } else {
                    countryAdapter.setSelected(i, false);
                }
            }
            countryAdapter.notifyDataSetChanged();
            int countryImg = (Integer) countryAdapter.getItem(position);
            countryAvatar.setImageResource(countryImg);
            countryFlagImage.setImageResource(countryImg);
            // A flag URL from the caller takes priority, and its code is wrapped unless it already
            // contains "(": for example "84" becomes "(+84)", while "(+84)" stays as it is.
            if (this.countryImageUrl != null && !this.countryImageUrl.isEmpty()) {
                countryFlagImage.setImageUrl(this.countryImageUrl);
                if (!this.countryCode.contains("(")) {
                    this.countryCode = "(" + "+" + this.countryCode + ")";
                }
                countryCodeText.setText(this.countryCode);
            } else {
                // With no flag from the caller, the flag and code stored in DialogManager are
                // used, and the code is wrapped the same way.
                this.countryImageUrl = DialogManager.getInstance().getCountryFlag();
                this.countryCode = DialogManager.getInstance().getCountryCode();
                if (!this.countryCode.contains("(")) {
                    this.countryCode = "(" + "+" + this.countryCode + ")";
                }
                // When the stored code or flag equals "0", the prefix is picked from the language
                // icon instead: the Vietnamese icon gives (+84) and any other gives (+44). The
                // flag view then keeps the drawable set above rather than loading a URL.
                if ("0".equals(this.countryCode) || "0".equals(this.countryImageUrl)) {
                    if (countryImg == R.drawable.sdk_mobo_ico_account_lang_1_vi) {
                        this.countryCode = "(" + "+84)";
                        countryCodeText.setText("(+84)");
                    } else {
                        this.countryCode = "(" + "+44)";
                        countryCodeText.setText("(+44)");
                    }
                } else {
                    countryFlagImage.setImageUrl(this.countryImageUrl);
                    countryCodeText.setText(this.countryCode);
                }
            }
        }
        // Prefills the field with the phone number already held in the user singleton, formatted
        // by BaseLayer.bold, with the cursor at the end of the text.
        if (ModelMoboUserInfo.getInstance().getUserPhoneNo() != null && !"".equals(ModelMoboUserInfo.getInstance().getUserPhoneNo())) {
            phoneEdit.setText(ModelMoboUserInfo.getInstance().getUserPhoneNo());
            phoneEdit.setSelection(ModelMoboUserInfo.getInstance().getUserPhoneNo().length());
            BaseLayer.bold(phoneEdit, ModelMoboUserInfo.getInstance().getUserPhoneNo());
            phoneEdit.setSelection(ModelMoboUserInfo.getInstance().getUserPhoneNo().length());
        }
        showKeyBoard(1, phoneEdit);
        SdkUtils.applyFontToTree(parentView);
        // Tapping the language area shows or hides the country list, and the arrow icon flips to
        // match.
        languageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countryLayout.getVisibility() == View.VISIBLE) {
                    countryLayout.setVisibility(View.GONE);
                    arrowImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowdown);
                }
                else {
                    countryLayout.setVisibility(View.VISIBLE);
                    arrowImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowup);
                }
            }
        });
        // Picking a language saves it in DialogManager and replaces this screen with a new
        // InputPhoneLayer. The empty flag and code make the new layer rebuild its prefix from
        // stored values.
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DialogManager.getInstance().changeLanguage(position);
                DialogManager.getInstance().showLayer(new InputPhoneLayer(MoboSDK.getInstance().getActivity(), "", ""));
            }
        });
        // Choosing a saved account fills the field with its phone number, or with its temporary
        // value when the phone number is not a valid string. It then closes the list and shows the
        // next button again.
        phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ModelAccountTrial account = (ModelAccountTrial) parent.getItemAtPosition(position);
                String phone = "";
                if (SdkUtils.isValidString(account.getPhone()))
                    phone = account.getPhone();
                else
                    phone = account.getTemporary();
                phoneEdit.setText(phone);
                try {
                    // Exceptions from the formatting are swallowed, so the account still gets
                    // selected and the list still closes.
                    BaseLayer.bold(phoneEdit, phone);
                } catch (Exception e) {
                }
                phoneListLayout.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                clearImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowdown);
            }
        });
        clearImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowdown);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int before, int count) {
                // Counts each edit, including edits made by the delayed re-bold itself.
                textChangeCount++;
                if (text == null || "".equals(text))
                    clearImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowdown);
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                if (editable == null || "".equals(editable))
                    return;
                // An empty field restores the arrow icon and turns the control back into a list
                // toggle.
                if (phoneEdit.getText().toString().length() == 0) {
                    clearImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowdown);
                    hasInputText = false;
                }
                // As soon as there is text, the control becomes a delete button, and the account
                // list is hidden in favour of the next button.
                if (phoneEdit.getText().length() > 0) {
                    clearImage.setImageResource(R.drawable.sdk_mobo_ico_input_delete);
                    phoneListLayout.setVisibility(View.GONE);
                    nextButton.setVisibility(View.VISIBLE);
                    hasInputText = true;
                }
                // Only the first edit of a burst schedules formatting. For example, typing "0"
                // sets the count to 1 and schedules a run; typing "9" within 700 ms makes it 2 and
                // schedules nothing. The runnable reads the live Editable, so it formats "09",
                // then resets the count and moves the cursor to the end.
                if (textChangeCount == 1) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BaseLayer.bold(phoneEdit, editable.toString());
                            textChangeCount = 0;
                            phoneEdit.setSelection(phoneEdit.getText().length());
                        }
                    }, 700);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Posts to the UI thread through runOnUiThread, so network callbacks such as the Facebook
     * authorization reply can call it from any thread. It shows an OK dialog with the localized
     * title and button.
     */
    public static void showErrorDialog(final String errorMessage) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = MoboSDK.getInstance().getActivity().getResources()
                        .getString(R.string.error_dialog_title);
                String buttonText = MoboSDK.getInstance().getActivity().getResources()
                        .getString(R.string.error_dialog_button);
                DialogManager.getInstance().showOKDialog(errorMessage, title, buttonText);
            }
        });
    }

    /**
     * Trades the Facebook token for an SDK account through MoboAPI. Only the reply codes decide
     * what happens next, and a failed request is only logged.
     */
    private void loginWithFacebookToken(String fbToken) {
        MoboLogger.getInstance().debug("LayerInputPhone", "~~> Facebook accesstoken received");
        MoboAPI.getInstance().authorizeFacebookV2(fbToken, new ResultListener<String>() {

            @Override
            public void onFail(String error) {
                MoboLogger.getInstance().error("LayerInputPhone", "Authorize Facebook error: " + error);
            }

            @Override
            public void onSuccess(String result) {
                Message message = Message.fromJson(result, Message.class);
                String code = message.getCode();
                // Code "500013" copies the whole account into the singleton, marks the session as
                // a Facebook login, persists it with syncDB and opens the welcome view.
                if (code.equals("500013")) {
                    ModelAuthorizeFacebook data = message.getDataObject(ModelAuthorizeFacebook.class);
                    ModelMoboUserInfo.getInstance().setUserAccessToken(data.getAccessToken());
                    ModelMoboUserInfo.getInstance().setUserFullName(data.getFullname());
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(data.getPhone());
                    ModelMoboUserInfo.getInstance().setUserId(data.getMoboId());
                    ModelMoboUserInfo.getInstance().setUserActive(data.isActive());
                    ModelMoboUserInfo.getInstance().setAccountLevel(data.getLevel());
                    LevelManager.getInstance().setLevel(data.getLevel());
                    ModelMoboUserInfo.getInstance().setUserFbLogin(true);
                    ModelMoboUserInfo.getInstance().syncDB();
                    String fullname = data.getFullname();
                    if (fullname == null || "".equals(fullname)) {
                        fullname = data.getMoboId();
                    }

                    SdkUtils.facebookLogin = true;
                    new WelcomeView(MoboSDK.getInstance().getActivity());

                } else if (code.equals("500014")) {
                    // Code "500014" goes to LayerFacebookInputPhone. Code "500015" does nothing,
                    // and every other code shows the server's message in an error dialog.
                    DialogManager.getInstance().showLayer(new LayerFacebookInputPhone(MoboSDK.getInstance().getActivity()));
                } else if (!code.equals("500015")) {
                    showErrorDialog(message.getMessage());
                }
            }
        });
    }

    /**
     * Index 0 shows "EN" and any other index shows "VI". The null check keeps the method harmless
     * if it runs before the label view is found.
     */
    private void setCountryNameText(int position) {
        if (countryNameText != null) {
            if (position == 0) {
                countryNameText.setText("EN");
            } else {
                countryNameText.setText("VI");
            }
        }
    }

    /**
     * Reacts only to the dialog tagged 1, which is the two-button dialog from a tag-120 "500024"
     * reply.
     */
    @Override
    public void onDialogResult(MessageDialog dialog, int which, int position) {
        if (dialog.tag == 1) {
            // Button position 0 only dismisses the dialog. Any other position marks the user
            // active and restores the name, id and phone saved from that reply, then opens
            // SessionLayer. No syncDB call is made here.
            if (position == 0) {
                dialog.dismiss();
            } else {
                ModelMoboUserInfo.getInstance().setUserActive(true);
                ModelMoboUserInfo.getInstance().setUserFullName(savedFullName);
                ModelMoboUserInfo.getInstance().setUserId(savedUserId);
                ModelMoboUserInfo.getInstance().setUserPhoneNo(savedPhone);
                DialogManager.getInstance().showLayer(new SessionLayer(MoboSDK.getInstance().getActivity()));
            }

        }
    }

    /**
     * The saved-account reply is tagged 111 and handed to DialogManager's current layer. The list
     * is filled only if that layer is an InputPhoneLayer; a failure is just logged.
     */
    public void getListPhone() {
        MoboAPI.getInstance().getLoginAccount(new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                Message message = Message.fromJson(result, Message.class);
                DialogManager.getInstance().getCurrentLayer()
                        .handleMessage(new MessageEvent(111, message));
            }

            @Override
            public void onFail(String detailedError) {
                MoboLogger.getInstance().error("LayerInputPhone", "getAccountTrial onFail: " + detailedError);
            }
        });
    }

    @Override
    public void handleMessage(MessageEvent event) {
        super.handleMessage(event);
        switch (event.getTag()) {
            case 111:
                // On code "700010", the Gson TypeToken supplies the full generic
                // List<ModelAccountTrial> type so the data can be parsed as a typed list. The
                // adapter is replaced only when the list is non-empty, so an empty reply keeps the
                // earlier rows.
                if ("700010".equals(event.getMessage().getCode())) {
                    java.lang.reflect.Type listType = new TypeToken<List<ModelAccountTrial>>() {
                    }.getType();
                    if (event.getMessage() != null) {
                        accountList = (List<ModelAccountTrial>) event.getMessage().getDataObject(listType);
                        if (accountList != null && accountList.size() > 0) {
                            AccountListAdapter adapter = new AccountListAdapter(mContext, accountList);
                            phoneListView.setAdapter(adapter);
                        }
                    }
                }
                break;
            case 100:
                RegisterResponse data = new RegisterResponse();
                // User info is cleared before any quick-registration code is checked, so even a
                // failed registration leaves the singleton emptied.
                ModelMoboUserInfo.getInstance().clearUserInfo();
                // Code "500020" stores the typed phone in the singleton and in Preference, plus
                // the id and token when they are non-empty. It marks the user inactive, persists,
                // and opens the welcome view.
                if ("500020".equals(event.getMessage().getCode())) {
                    MoboSDK.getInstance().sendDimensionGA();
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneEdit.getText().toString());
                    Preference.getInstance().save("mobo_sdk_phone_number", phoneEdit.getText().toString());
                    data = event.getMessage().getDataObject(RegisterResponse.class);
                    if (data.getMoboId() != null && !"".equals(data.getMoboId())) {
                        ModelMoboUserInfo.getInstance().setUserId(data.getMoboId());
                    }
                    if (data.getAccessToken() != null && !"".equals(data.getAccessToken())) {
                        ModelMoboUserInfo.getInstance().setUserAccessToken(data.getAccessToken());
                    }
                    ModelMoboUserInfo.getInstance().setUserActive(false);
                    ModelMoboUserInfo.getInstance().syncDB();
                    new WelcomeView(getContext());
                } else if ("100".equals(event.getMessage().getCode())) {
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneEdit.getText().toString());
                    Preference.getInstance().save("mobo_sdk_phone_number", phoneEdit.getText().toString());
                    data = event.getMessage().getDataObject(RegisterResponse.class);
                    if (data.getMoboId() != null && !"".equals(data.getMoboId())) {
                        ModelMoboUserInfo.getInstance().setUserId(data.getMoboId());
                    }
                    if (data.getFullname() != null && !"".equals(data.getFullname())) {
                        ModelMoboUserInfo.getInstance().setUserFullName(data.getFullname());
                    }
                    MoboSDK.getInstance().setJsonForPaymentCallback(ModelMoboUserInfo.getInstance().getUserAccessToken(),
                            ModelMoboUserInfo.getInstance().getUserId());
                    ModelMoboUserInfo.getInstance().setUserActive(true);
                    ModelMoboUserInfo.getInstance().syncDB();
                    DialogManager.getInstance().showLayer(new SessionLayer(getContext()));
                } else {
                    // Any other code shows the server's message in a one-button dialog tagged -1,
                    // which onDialogResult ignores.
                    String title = getResources().getString(R.string.error_dialog_title);
                    String buttonDissmis = getResources().getString(R.string.error_dialog_button);
                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, event.getMessage()
                            .getMessage(), buttonDissmis, this);
                    dialog.tag = -1;
                    dialog.show();
                }
                break;
            case 120:
                // Unlike tag 100, nothing is cleared first. Code "500020" stores the typed phone
                // only in Preference and sets blank phone and name in the singleton, so a guest
                // account keeps just its id and token.
                if ("500020".equals(event.getMessage().getCode())) {
                    System.out.println("======================================");
                    MoboSDK.getInstance().sendDimensionGA();
                    Preference.getInstance().save("mobo_sdk_phone_number", phoneEdit.getText().toString());
                    RegisterResponse data2 = event.getMessage().getDataObject(RegisterResponse.class);
                    if (data2.getMoboId() != null && !"".equals(data2.getMoboId())) {
                        ModelMoboUserInfo.getInstance().setUserId(data2.getMoboId());
                    }
                    if (data2.getAccessToken() != null && !"".equals(data2.getAccessToken())) {
                        ModelMoboUserInfo.getInstance().setUserAccessToken(data2.getAccessToken());
                    }
                    ModelMoboUserInfo.getInstance().setUserPhoneNo("");
                    ModelMoboUserInfo.getInstance().setUserFullName("");
                    ModelMoboUserInfo.getInstance().setUserActive(false);
                    ModelMoboUserInfo.getInstance().syncDB();
                    new WelcomeView(getContext());
                } else if ("500024".equals(event.getMessage().getCode())) {
                    // Code "500024" keeps the reply's name, id and phone in the static fields. A
                    // dialog with both a dismiss and an accept button lets onDialogResult apply
                    // them later.
                    RegisterResponse data3 = event.getMessage().getDataObject(RegisterResponse.class);
                    if (data3.getFullname() != null && !data3.getFullname().isEmpty()) {
                        savedFullName = data3.getFullname();
                    }
                    if (data3.getMoboId() != null && !data3.getMoboId().isEmpty()) {
                        savedUserId = data3.getMoboId();
                    }
                    if (data3.getPhone() != null && !data3.getPhone().isEmpty()) {
                        savedPhone = data3.getPhone();
                    }
                    String title = getResources().getString(R.string.error_dialog_title);
                    String buttonDissmis = getResources().getString(R.string.error_dialog_button);
                    String buttonAccept = getResources().getString(R.string.error_dialog_button_ok);
                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, event.getMessage()
                            .getMessage(), buttonDissmis, buttonAccept, this);
                    // Tag 1 marks this dialog so onDialogResult acts on it; every one-button
                    // dialog uses -1 and is ignored there.
                    dialog.tag = 1;
                    dialog.show();
                }

                else {
                    // Any other guest reply code shows the server's message in a one-button dialog
                    // tagged -1.
                    String title = getResources().getString(R.string.error_dialog_title);
                    String buttonDissmis = getResources().getString(R.string.error_dialog_button);
                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, event.getMessage()
                            .getMessage(), buttonDissmis, this);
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
        // The rapid-click check runs before any branch, so a too-quick tap is dropped for every
        // control on this layer.
        isMultiClick = SdkUtils.isRapidClick();
        if (isMultiClick)
            return;
        if (v.getId() == R.id.re_layout_select_language_with_text) {
            // Flips between the two languages: index 0 becomes 1, and any other index becomes 0.
            int position = 0;
            if (DialogManager.getInstance().getLanguage() == 0) {
                position = 1;
            }
            DialogManager.getInstance().changeLanguage(position);
            // The waiting dialog covers the 2-second delay before a fresh layer, built with empty
            // flag and code, replaces this one.
            SdkUtils.showWaitingDialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().showLayer(new InputPhoneLayer(MoboSDK.getInstance().getActivity(), "", ""));
                    SdkUtils.hideWatingDialog();
                }
            }, 2000);
        } else if (v.getId() == R.id.layout_select_country_code) {
            // Opens the country-code picker in place of this layer.
            DialogManager.getInstance().showLayer(new CountryCodeLayer(MoboSDK.getInstance().getActivity(), 0));
        } else if (v.getId() == R.id.well_come_bt_clear_layout) {
            if (hasInputText) {
                phoneEdit.setText("");
                clearImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowdown);
                hasInputText = false;
            } else if (accountList != null && accountList.size() > 0) {
                // Opening the list hides the next button and flips the arrow up; closing it
                // restores both.
                if (phoneListLayout.getVisibility() == View.GONE) {
                    phoneListLayout.setVisibility(View.VISIBLE);
                    clearImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowup);
                    nextButton.setVisibility(View.GONE);
                } else {
                    phoneListLayout.setVisibility(View.GONE);
                    clearImage.setImageResource(R.drawable.sdk_mobo_ico_list_arrowdown);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (v.getId() == R.id.well_come_bt_next) {
            // The Facebook-login flag is cleared on every press of next, whatever the field holds.
            ModelMoboUserInfo.getInstance().setUserFbLogin(false);
            // This exact input calls toggleDebug twice and shows a dialog with the device id,
            // channel, device token, language and SDK version. It also starts the log window
            // service instead of registering.
            if (phoneEdit.getText().toString().equals("123456789101112")) {
                DialogManager.getInstance().toggleDebug();
                DialogManager.getInstance().toggleDebug();
                String versionSDK = MoboSDK.getInstance().
                        getActivity().getResources().getString(R.string.mobosdk_ver);
                String deviceId = "Device id : " + PhoneInformation.getInstance().getDeviceId() + '\n';
                String channeId = "Channel link : " + ChannelInfo.getInstance().getChannel() + '\n';
                String token = "Device token : " + PhoneInformation.getInstance().getDeviceToken() + '\n';
                String language = "Language : " + LanguageUtil.getInstance(getContext()).getLanguage() + '\n';
                String version = "SDKVersion : " + versionSDK;
                String addLog = deviceId + channeId + token + language + version;
                DeviceInfoDialog infoDialog = new DeviceInfoDialog(getContext(), addLog);
                infoDialog.show();
                LogWindowManager.getInstance().startLogService();
            } else if (phoneEdit.getText().toString().length() < 1) {
                String title = getResources().getString(R.string.error_dialog_title);
                String from = getResources().getString(R.string.LayerInputPhone_dialog_input_phone);
                String name = getResources().getString(R.string.error_dialog_button_repeat);
                MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, from, name, this);
                dialog.tag = -1;
                dialog.show();
            } else {
                // setPrefix is called on the class, not on the instance, so it sets the "(+code)"
                // prefix before registerQuickly runs. The reply comes back through handleMessage
                // as tag 100.
                MoboAPI.setPrefix(countryCode);
                MoboAPI.getInstance().registerQuickly(phoneEdit.getText().toString(), new ResultListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Message message = Message.fromJson(result, Message.class);
                        DialogManager.getInstance().getCurrentLayer()
                                .handleMessage(new MessageEvent(100, message));
                    }

                    @Override
                    public void onFail(String detailedError) {
                        MoboLogger.getInstance().error("LayerInputPhone", "Fail: " + detailedError);
                    }
                });
            }
        } else if (v.getId() == R.id.login_facebook_connect) {
            // FacebookHelper signs in first. The profile is fetched only if an active session is
            // open, and with no open session nothing more happens.
            FacebookHelper.login(MoboSDK.getInstance().getActivity(), new FacebookHelper.LoginCallback() {
                @Override
                public void onSuccess(final Object fbToken) {
                    final Session session = Session.getActiveSession();
                    if (session != null && session.isOpened()) {
                        Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {

                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                // A reply is dropped if the active session changed while the
                                // request was running, or if no user came back.
                                if (session == Session.getActiveSession()) {
                                    if (user == null) {
                                    } else {
                                        // The Facebook token, name and id go into the singleton
                                        // before the token from FacebookHelper is exchanged for an
                                        // SDK account.
                                        ModelMoboUserInfo.getInstance().setUserFbAccessToken(session.getAccessToken());
                                        ModelMoboUserInfo.getInstance().setUserFbFullName(user.getName());
                                        ModelMoboUserInfo.getInstance().setUserFbId(user.getId());
                                        loginWithFacebookToken((String) fbToken);
                                    }
                                }
                            }
                        });
                        Request.executeBatchAsync(meRequest);
                    }
                }
            });
        } else if (v.getId() == R.id.login_now) {
            // Guest registration sends no phone number. Its reply comes back through handleMessage
            // as tag 120, and a failure is only logged.
            MoboAPI.getInstance().registerGuest(new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("LayerInputPhone", "Result = " + result);
                    Message message = Message.fromJson(result, Message.class);
                    DialogManager.getInstance().getCurrentLayer()
                            .handleMessage(new MessageEvent(120, message));
                }

                @Override
                public void onFail(String detailedError) {
                    MoboLogger.getInstance().error("LayerInputPhone", "Register guest error: " + detailedError);
                }
            });
        }
    }

}
