/*
 * A password screen for a user whose phone number is already saved: it greets the stored user,
 * takes the typed text from phoneEditText and, on the next button, sends one of three login
 * requests chosen by flags in the ModelMoboUserInfo singleton. Each request's success callback
 * wraps the JSON reply in a MessageEvent (tag 104, 113 or 112) and hands it to whichever layer
 * DialogManager reports as current, so handleMessage here only sees the reply if this layer is
 * still current. On a success code handleMessage copies the reply into the singleton, calls syncDB
 * and creates a WelcomeView. Otherwise it shows an error dialog. A successful 104 starts a second
 * Facebook authorize request whose reply comes back as tag 102.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.model.ModelAuthorize;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Registers itself as the click listener for its four controls and as the button listener of the
 * error dialogs it creates.
 */
public class SessionLayer extends BaseLayer implements View.OnClickListener, MessageDialog.ButtonListener {

    private TextView       headerText;
    private EditText       phoneEditText;
    private TextView       nextButton;
    private TextView       backButton;
    private TextView       forgetButton;
    private ImageView      clearButton;
    /**
     * Holds the latest rapid-click check result; it is read only inside onClick.
     */
    private boolean        isMultiClick = false;
	
	public SessionLayer(Context context) {
		super(context);
		// parentView, declared by BaseLayer, must be set before findViews, because the header is
		// looked up through it and the font is applied to its whole tree.
		parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_wellcome, null);
        addView(parentView);
        findViews();
        initAction();
	}
	
	private void initAction() {
		// Runs once at construction, so the keyboard is requested for the edit field as soon as
		// the layer is built.
		showKeyBoard(1, phoneEditText);
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		forgetButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		
		phoneEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable e) {
				// Only an exactly empty text hides the clear icon; a single space shows it, and a
				// null Editable also shows it.
				if (e != null && "".equals(e.toString())) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void findViews() {
		phoneEditText = (EditText)findViewById(R.id.well_come_ed_phone);
		clearButton = (ImageView) findViewById(R.id.well_come_bt_clear);
		// The Button cast fits the TextView field because Button extends TextView.
		nextButton = (Button) findViewById(R.id.well_come_bt_next);
        backButton = (TextView) findViewById(R.id.well_come_back);
        forgetButton = (TextView) findViewById(R.id.well_come_forget);
        headerText = (TextView) parentView.findViewById(R.id.well_come_text_header);
        // The saved greeting name fills the format argument of the greeting string, and the same
        // name is passed to bold for that header.
        String uName = ModelMoboUserInfo.getInstance().getSayHelloUser();
        headerText.setText(String.format(getResources().getString(R.string.LayerLogin_greeting), uName));
        bold(headerText, uName);
        SdkUtils.applyFontToTree(parentView);
	}

    @Override
    public void onDialogResult(MessageDialog dialog, int button, int requestActionCode) {
    }

	@Override
	public void handleMessage(MessageEvent event) {
		// The base class sees every event first; the switch then reacts only to tags 102, 104, 112
		// and 113.
		super.handleMessage(event);
		switch (event.getTag()) {
			// Facebook login result
			case 102:
				if ("500013".equals(event.getMessage().getCode())) {
					ModelAuthorizeFacebook model = event.getMessage().getDataObject(ModelAuthorizeFacebook.class);
					ModelMoboUserInfo.getInstance().setUserAccessToken(model.getAccessToken());
			        ModelMoboUserInfo.getInstance().setUserFullName(model.getFullname());
			        ModelMoboUserInfo.getInstance().setUserPhoneNo(model.getPhone());
			        ModelMoboUserInfo.getInstance().setUserId(model.getMoboId());
			        ModelMoboUserInfo.getInstance().setUserActive(model.isActive());
			        ModelMoboUserInfo.getInstance().setUserFbLogin(true);
			        ModelMoboUserInfo.getInstance().syncDB();
			        String name = model.getFullname();
			        if (name == null || "".equals(name)) {
			        	name = model.getMoboId();
			        }
			        // The new WelcomeView is not stored; creating it is the whole step.
			        new WelcomeView(getContext());
				} else {
					String title = getResources().getString(R.string.error_dialog_title);
					String buttonName = getResources().getString(R.string.error_dialog_button);
					// This failure path uses DialogManager's OK dialog with the server message
					// instead of a MessageDialog.
					DialogManager.getInstance().showOKDialog(event.getMessage().getMessage(), title, buttonName);
				}
				break;
			// Facebook account mapping result
			case 104:
				// After a successful mapping the stored Facebook token is sent to
				// authorizeFacebook; its reply re-enters as tag 102, and a failure there is only
				// logged.
				if ("500120".equals(event.getMessage().getCode())) {
					MoboSDK.getInstance().sendDimensionGA();
					MoboAPI.getInstance().authorizeFacebook(ModelMoboUserInfo.getInstance().getUserFbAccessToken(),
							new ResultListener<String>() {
								@Override
								public void onSuccess(String result) {
									DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(102, Message.GSON.fromJson(result, Message.class)));
								}
								
								@Override
								public void onFail(String e) {
									MoboLogger.getInstance().error("LayerLogin", "Authorize Facebook error: " + e);
								}
							});
				} else {
					String title = getResources().getString(R.string.error_dialog_title);
					String buttonName = getResources().getString(R.string.error_dialog_button);
					MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, event.getMessage().getMessage(), buttonName, SessionLayer.this);
					// The tag is set before show, so the dialog carries -1 from the moment it
					// appears.
					dialog.tag = -1;
					dialog.show();
				}
				break;
			// Authorize result
			case 112:
				if ("500010".equals(event.getMessage().getCode())) {
					// The typed text is saved as the user password only after the success code is
					// confirmed.
					ModelMoboUserInfo.getInstance().setUserPassword(phoneEditText.getText().toString());
			        ModelAuthorize model = event.getMessage().getDataObject(ModelAuthorize.class);
			        
			        // Each field is replaced only when the reply holds a non-empty value, so a
			        // reply with an empty full name keeps the name already stored.
			        if (model.getAccessToken() != null && !"".equals(model.getAccessToken())) {
			        	ModelMoboUserInfo.getInstance().setUserAccessToken(model.getAccessToken());
			        }
			        
			        if (model.getFullName() != null && !"".equals(model.getFullName())) {
			        	ModelMoboUserInfo.getInstance().setUserFullName(model.getFullName());
			        }
			        
			        if (model.getMoboId() != null && !"".equals(model.getMoboId())) {
			        	ModelMoboUserInfo.getInstance().setUserId(model.getMoboId());
			        }
			        
			        // The user is marked active on every successful reply, whatever the reply
			        // contains.
			        ModelMoboUserInfo.getInstance().setUserActive(true);
			        ModelMoboUserInfo.getInstance().syncDB();
			        new WelcomeView(getContext());
				} else {
					String title = getResources().getString(R.string.error_dialog_title);
					String buttonName = getResources().getString(R.string.error_dialog_button);
					MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, event.getMessage().getMessage(), buttonName, SessionLayer.this);
					dialog.tag = -1;
					dialog.show();
				}
				break;
			// Service map authorize result
			case 113:
				if ("500010".equals(event.getMessage().getCode())) {
					// Clearing the map flag first means the next press of next for this user skips
					// the service-map branch and uses plain authorize.
					ModelMoboUserInfo.getInstance().setMap(false);
					ModelMoboUserInfo.getInstance().setUserPassword(phoneEditText.getText().toString());
			        ModelAuthorize model = event.getMessage().getDataObject(ModelAuthorize.class);
			        
			        if (model.getAccessToken() != null && !"".equals(model.getAccessToken())) {
			        	ModelMoboUserInfo.getInstance().setUserAccessToken(model.getAccessToken());
			        }
			        
			        if (model.getFullName() != null && !"".equals(model.getFullName())) {
			        	ModelMoboUserInfo.getInstance().setUserFullName(model.getFullName());
			        }
			        
			        if (model.getMoboId() != null && !"".equals(model.getMoboId())) {
			        	ModelMoboUserInfo.getInstance().setUserId(model.getMoboId());
			        }
			        
			        ModelMoboUserInfo.getInstance().setUserActive(true);
			        ModelMoboUserInfo.getInstance().syncDB();
			        new WelcomeView(getContext());
				} else {
					String title = getResources().getString(R.string.error_dialog_title);
					String buttonName = getResources().getString(R.string.error_dialog_button);
					MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, event.getMessage().getMessage(), buttonName, SessionLayer.this);
					dialog.tag = -1;
					dialog.show();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		// super.onClick has already run, so base click handling happens even when a rapid click is
		// dropped here.
		isMultiClick = SdkUtils.isRapidClick();
		if (isMultiClick) {
			return;
		}
		
		if (view == backButton) {
			// Going back opens InputPhoneLayer with two empty strings.
			DialogManager.getInstance().showLayer(new InputPhoneLayer(getContext(), "", ""));
		} else if (view == clearButton) {
			// Setting empty text fires the watcher, which hides the clear icon.
			phoneEditText.setText("");
		} else if (view == forgetButton) {
			String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
			// The code goes to the stored phone number, not to the typed text; only success moves
			// on to CreateNewPasswordLayer, and a failure does nothing.
			MoboAPI.getInstance().sendForgetCode(phone, new ResultListener<String>() {
				@Override
				public void onSuccess(String result) {
			    	DialogManager.getInstance().showLayer(new CreateNewPasswordLayer(getContext()));
				}
				
				@Override
				public void onFail(String e) {}
			});
		} else if (view == nextButton) {
			String title = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_title);
			String buttonName = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_button);
			// Only an exactly empty field is rejected here; whitespace is sent as typed.
			if ("".equals(phoneEditText.getText().toString())) {
				String message = MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerLogin_password);
				DialogManager.getInstance().showOKDialog(message, title, buttonName);
			} else if (ModelMoboUserInfo.getInstance().isUserFbLogin()) {
				// Sends stored phone, typed text and stored Facebook token; the reply returns as
				// tag 104.
				MoboAPI.getInstance().mapFacebookAccount(ModelMoboUserInfo.getInstance().getUserPhoneNo(), phoneEditText.getText().toString(), ModelMoboUserInfo.getInstance().getUserFbAccessToken(), 
				new ResultListener<String>() {
            		@Override
            		public void onSuccess(String result) {
            			DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(104, Message.GSON.fromJson(result, Message.class)));
            		}
            		
            		@Override
            		public void onFail(String e) {
            			MoboLogger.getInstance().error("LayerLogin", "Mapp account Facebook error: " + e);
            		}
            	});
			} else if (ModelMoboUserInfo.getInstance().isMap()) {
				// Sends stored phone, typed text and the current access token; the reply returns
				// as tag 113.
				MoboAPI.getInstance().authorizeServiceMap(ModelMoboUserInfo.getInstance().getUserPhoneNo(), 
						phoneEditText.getText().toString(), ModelMoboUserInfo.getInstance().getUserAccessToken(), 
						new ResultListener<String>() {
							@Override
							public void onSuccess(String result) {
								DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(113, Message.GSON.fromJson(result, Message.class)));
							}
							
							@Override
							public void onFail(String e) {
								MoboLogger.getInstance().error("LayerLogin", "Authorize error: " + e);
							}
				});
			} else {
				String phone = ModelMoboUserInfo.getInstance().getUserPhoneNo();
				// Plain login with the stored phone and the typed text; the reply returns as tag
				// 112, and failures are only logged.
				MoboAPI.getInstance().authorize(phone, phoneEditText.getText().toString(), new ResultListener<String>() {
					@Override
					public void onSuccess(String result) {
						DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(112, Message.GSON.fromJson(result, Message.class)));
					}
					
					@Override
					public void onFail(String e) {
						MoboLogger.getInstance().error("LayerLogin", "Authorize error: " + e);
					}
				});
			}
		}
	}

}
