/*
 * Shows an account-activation screen where the user enters a code and a phone number, then sends
 * activation or resend-pin requests through MoboAPI and reacts to the server replies. The
 * constructor inflates the layout, initViews binds the widgets and may open a dialog from stored
 * flash data, and initAction wires the click listeners. Network callbacks do not act directly:
 * they wrap the JSON reply in a MessageEvent tagged 107 (resend pin) or 118 (activation) and hand
 * it to whatever layer DialogManager reports as current, so handleMessage here sees it only while
 * this layer is current. Dialog button presses come back through onDialogResult, which branches on
 * the tag each dialog was given when it was created.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.DialogData;
import vn.lanbevan.mobo.model.LevelManager;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class ErrorLayer extends BaseLayer implements View.OnClickListener, MessageDialog.ButtonListener {

    /**
     * Log tag passed to MoboLogger by the failure callbacks of the send-code and activate
     * requests.
     */
    private final String TAG = "LayerActiveAccountGuest";

    private ImageView headerCloseImage;
    private TextView headerText;
    private EditText codeEdit;
    private EditText phoneEdit;
    private Button nextButton;
    private ImageView clearButton;
    private TextView changePhoneText;
    private TextView resendPinText;
    private RelativeLayout questionLayout;
    /**
     * Overwritten on every click with SdkUtils.isRapidClick(); while true, the click is ignored.
     */
    private boolean isMultiClick = false;

    public ErrorLayer(Context context) {
        super(context);

        // The layout must be inflated and added before initViews, because findViewById searches
        // this layer's child tree; initAction then relies on the fields initViews assigns.
        parentView = LayoutInflater.from(context).inflate(
                R.layout.sdk_mobo_active_account, null);
        addView(parentView);

        initViews();

        initAction();
    }

    private void initAction() {
        showKeyBoard(1, codeEdit);
        showKeyBoard(1, phoneEdit);
        nextButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        changePhoneText.setOnClickListener(this);
        resendPinText.setOnClickListener(this);
    }

    private void initViews() {
        phoneEdit = (EditText) findViewById(R.id.well_come_ed_phone);
        clearButton = (ImageView) findViewById(R.id.well_come_bt_clear);
        nextButton = (Button) findViewById(R.id.well_come_bt_next);

        headerCloseImage = (ImageView) findViewById(R.id.header_close_imageview);
        headerCloseImage.setVisibility(View.GONE);

        headerText = (TextView) findViewById(R.id.well_come_text_header);
        String headerTitle = getResources().getString(R.string.LayerGuestInputPhone_active_account);
        headerText.setText(headerTitle);
        bold(headerText, headerTitle);

        codeEdit = (EditText) findViewById(R.id.well_come_ed_phone0);

        questionLayout = (RelativeLayout) findViewById(R.id.active_accout_question_text);

        changePhoneText = (TextView) findViewById(R.id.well_come_back);
        String changePhoneText2 = getResources().getString(R.string.LayerGuestInputPhone_change_phone);
        changePhoneText.setText(changePhoneText2);

        resendPinText = (TextView) findViewById(R.id.well_come_forget);
        String resendPinString = getResources().getString(R.string.LayerGuestInputPhone_dialog_resend_pin_title);
        resendPinText.setText(resendPinString);

        // The format string takes the user id first and the phone number second, and the bold call
        // below highlights those same two values in the formatted text.
        String title = String.format(
                getResources().getString(R.string.LayerActiveAccount_title_mobo),
                ModelMoboUserInfo.getInstance().getUserId(),
                ModelMoboUserInfo.getInstance().getUserPhoneNo());
        TextView wellComeHeader2 = (TextView) parentView.findViewById(R.id.well_come_text_header2);
        wellComeHeader2.setText(title);
        bold(wellComeHeader2, ModelMoboUserInfo.getInstance().getUserId(), ModelMoboUserInfo.getInstance().getUserPhoneNo());

        // Flash holds a serialized Message JSON string; when it is non-null and non-empty, its
        // DialogData is shown as a dialog as soon as the layer is built, otherwise no dialog
        // opens.
        String flash = ModelMoboUserInfo.getInstance().getFlash();

        if (flash != null && !"".equals(flash)) {
            DialogData data = Message.GSON.fromJson(flash, Message.class).getDataObject(DialogData.class);

            // Defaults to the empty string so the dialog gets "" rather than null when the server
            // data carries no message.
            String message = "";

            if (data.getMessage() != null && !"".equals(data.getMessage())) {
                message = data.getMessage();
            }

            String title2 = getResources().getString(R.string.error_dialog_manual_active_title);
            String okString = getResources().getString(R.string.error_dialog_manual_active_button);

            // content and phone are static fields on MessageDialog, shared by every instance, so
            // they are set just before this dialog is built and will be replaced by the next code
            // that sets them.
            MessageDialog.content = data.getContent();
            MessageDialog.phone = data.getPhone();

            MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title2, message,
                    okString, this);
            // Tag 2 matches neither branch of onDialogResult, so pressing this dialog's button
            // triggers no action in this layer.
            dialog.tag = 2;
            dialog.show();
        }

        // Runs after every text has been set, so the font change covers the whole inflated tree.
        SdkUtils.applyFontToTree(parentView);
    }

    @Override
    public void onDialogResult(MessageDialog messageDialog, int tag, int button) {
        // Branches on the dialog's own tag field rather than the tag parameter; button 0 is the
        // first (left) button, and any other value counts as the second.
        if (messageDialog.tag == 0) {
            if (button == 0) {
                new WelcomeView(getContext());
            } else {
                // The upgrade layer opens only when the notification settings enable the me
                // button; otherwise the second button does nothing.
                if (ModelNotificationSettings.getInstance().isMeButton()) {
                    DialogManager.getInstance().showLayer(
                            new LevelUpgradeView(getContext(), 1));
                }
            }
        } else if (messageDialog.tag == 1) {
            // Tag 1 is the resend-pin confirmation opened for code 500030: the left button just
            // closes it, and the right one repeats the resend request.
            if (button == 0) {
                messageDialog.dismiss();
            } else {
                String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
                String accesstoken = ModelMoboUserInfo.getInstance().getUserAccessToken();
                // The reply goes back through the current layer as event 107, so a further 500030
                // reply reopens this same confirmation dialog.
                MoboAPI.getInstance().sendActiveCode(phone, accesstoken, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(107, Message.GSON.fromJson(object, Message.class)));
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        MoboLogger.getInstance().error(TAG, "Send code active error: " + errorMessage);
                    }
                });
            }
        }
    }

    @Override
    public void handleMessage(MessageEvent messageEvent) {
        // The base class sees every event first; only tags 107 and 118 get extra handling here,
        // and any other tag is handled by the base class alone.
        super.handleMessage(messageEvent);

        switch (messageEvent.getTag()) {
            // response to a resend-pin request
            case 107:
                String reponseCode = messageEvent.getMessage().getCode();

                // Code 500030 opens a two-button dialog tagged 1. Its right button resends the pin
                // through onDialogResult.
                if ("500030".equals(reponseCode)) {
                    String title = getResources().getString(R.string.LayerActiveAccount_dialog_resend_pin_title);
                    String leftButton = getResources().getString(R.string.LayerActiveAccount_dialog_resend_pin_left_button);
                    String rightButton = getResources().getString(R.string.LayerActiveAccount_dialog_resend_pin_right_button);

                    String content = String
                            .format(getResources()
                                            .getString(
                                                    R.string.LayerActiveAccount_dialog_resend_pin_content),
                                    ModelMoboUserInfo.getInstance().getUserPhoneNo());

                    MessageDialog dialog = new MessageDialog(MoboSDK
                            .getInstance().getActivity(), title, content,
                            leftButton, rightButton, this);
                    dialog.tag = 1;
                    dialog.show();
                } else if ("500032".equals(reponseCode)) {

                    // Code 500032 shows the server-supplied DialogData in the same way as the
                    // flash dialog in initViews, but with the self-activation title and button
                    // strings.
                    DialogData data = messageEvent.getMessage().getDataObject(DialogData.class);

                    String message = "";

                    if (data.getMessage() != null && !"".equals(data.getMessage())) {
                        message = data.getMessage();
                    }

                    String title2 = getResources().getString(R.string.LayerActiveAccount_dialog_self_active_title);
                    String okString = getResources().getString(R.string.LayerActiveAccount_dialog_self_active_button);

                    MessageDialog.content = data.getContent();
                    MessageDialog.phone = data.getPhone();

                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title2, message,
                            okString, this);
                    dialog.tag = 2;
                    dialog.show();
                } else {
                    String title = getResources().getString(R.string.error_dialog_title);
                    String okString = getResources().getString(R.string.error_dialog_button);
                    MessageDialog dialog = new MessageDialog(
                            MoboSDK.getInstance().getActivity(),
                            title,
                            messageEvent.getMessage().getMessage(), okString,
                            ErrorLayer.this);
                    // Tag -1 matches no branch of onDialogResult, so this dialog only shows the
                    // server's message.
                    dialog.tag = -1;
                    dialog.show();
                }
                break;
            // response to an account activation request
            case 118:
                String reponseCode2 = messageEvent.getMessage().getCode();

                // Only 500070 counts as a successful activation: the user is marked active, then
                // the account level is fetched; any other code shows the server message in an
                // error dialog.
                if ("500070".equals(reponseCode2)) {
                    ModelMoboUserInfo.getInstance().setUserActive(true);
                    MoboAPI.getInstance().checkLevel(ModelMoboUserInfo.getInstance().getUserAccessToken(),
                            new ResultListener<String>() {
                                @Override
                                public void onSuccess(String json) {
                                    Message data = Message.fromJson(json, Message.class);
                                    ModelAuthorizeFacebook resultLogin =
                                            data.getDataObject(ModelAuthorizeFacebook.class);
                                    // The level is stored both on the user info and in
                                    // LevelManager, and the check below reads it back from
                                    // LevelManager.
                                    ModelMoboUserInfo.getInstance().setAccountLevel(resultLogin.getLevel());

                                    LevelManager.getInstance().setLevel(resultLogin.getLevel());

                                    // For example, level 1 with the me button enabled opens
                                    // LevelUpgradeView with 2; level 2 or higher, or the setting
                                    // disabled, goes to WelcomeView.
                                    if (LevelManager.getInstance().getLevel() < 2 && ModelNotificationSettings.getInstance().isMeButton()){
                                        DialogManager.getInstance().showLayer(new LevelUpgradeView(MoboSDK.getInstance().getActivity(), 2));
                                    }else{
                                        new WelcomeView(MoboSDK.getInstance().getActivity());
                                    }
                                }

                                @Override
                                public void onFail(String errorMessage) {
                                    // If the level check fails, the waiting dialog is hidden and
                                    // the flow still continues to WelcomeView, because the account
                                    // was already marked active.
                                    SdkUtils.hideWatingDialog();
                                    new WelcomeView(MoboSDK.getInstance().getActivity());
                                }
                            });
                } else {
                    String title = getResources().getString(R.string.error_dialog_title);
                    String okString = getResources().getString(R.string.error_dialog_button);
                    MessageDialog dialog = new MessageDialog(
                            MoboSDK.getInstance().getActivity(),
                            title,
                            messageEvent.getMessage().getMessage(), okString,
                            ErrorLayer.this);
                    dialog.tag = -1;
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        isMultiClick = SdkUtils.isRapidClick();

        // The rapid-click guard covers all four clickable views, so a fast second tap on any of
        // them is dropped.
        if (!isMultiClick) {

            // The clear button toggles the question panel between GONE and VISIBLE rather than
            // clearing any input.
            if (v == clearButton) {
                if (questionLayout.getVisibility() == View.GONE) {
                    questionLayout.setVisibility(View.VISIBLE);
                } else {
                    questionLayout.setVisibility(View.GONE);
                }

            } else if (v == nextButton) {
                // Sends the user id, the typed code and the typed phone as raw strings with no
                // local checks, so empty fields are sent as they are; the reply comes back as
                // event 118.
                MoboAPI.getInstance().activateAccount(ModelMoboUserInfo
                                .getInstance().getUserId(),
                        codeEdit.getText().toString(), phoneEdit.getText().toString(),
                        ModelMoboUserInfo.getInstance().getUserAccessToken(),
                        new ResultListener<String>() {
                            @Override
                            public void onSuccess(String object) {
                                DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(118, Message.GSON.fromJson(object, Message.class)));
                            }

                            @Override
                            public void onFail(String errorMessage) {
                                MoboLogger.getInstance().error(TAG, "Active account error: " + errorMessage);
                            }
                        });
            } else if (v.getId() == R.id.well_come_back) {
                // The Facebook-login flag is cleared before returning to LoginView, which is
                // opened with two empty strings.
                ModelMoboUserInfo.getInstance().setUserFbLogin(false);
                DialogManager
                        .getInstance()
                        .showLayer(
                                new LoginView(getContext(),
                                        "", ""));
            } else if (v.getId() == R.id.well_come_forget) {
                // Makes the same request as the right button of the tag-1 dialog, and its reply is
                // likewise handled as event 107.
                String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
                String accesstoken = ModelMoboUserInfo.getInstance().getUserAccessToken();
                MoboAPI.getInstance().sendActiveCode(phone, accesstoken, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(107, Message.GSON.fromJson(object, Message.class)));
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        MoboLogger.getInstance().error(TAG, "Send code active error: " + errorMessage);
                    }
                });
            }
        }

    }

}
