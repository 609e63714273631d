/*
 * Shows a screen where a user signed in through Facebook enters a phone number, then acts on the
 * server's reply to registering that pairing. On construction it fills the header with the
 * Facebook name, requests the avatar URL and passes it through a static handler that loads it into
 * the image view. The next button sends the Facebook token and phone number to registerFacebook,
 * and the reply comes back as a tag-103 MessageEvent to the current layer's handleMessage. That
 * method either stores the account or opens a two-button dialog. onDialogResult reads the dialog's
 * tag to decide between dismissing it and moving on to a SessionLayer, using the fullName saved
 * earlier.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import vn.lanbevan.mobo.model.AccountData;
import vn.lanbevan.mobo.model.ModelFacebookAvatar;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;

public class LayerFacebookInputPhone extends BaseLayer implements MessageDialog.ButtonListener{
	
	private Button nextButton;
	private EditText phoneInput;
	/**
	 * This field is static, so all instances share one reference, and the handler loads into the
	 * view assigned by the most recently constructed layer.
	 */
	private static ViewCircleImageView avatarView;
	private TextView headerText;
	private static MessageDialog dialog;
	private RelativeLayout messageLayout;
	private ImageView helpIcon;
	/**
	 * This flag is static, so the help icon state carries over into later instances of this layer.
	 */
	private static boolean helpVisible=false;
	private static String fullName="";
	private boolean isMultiClick = false;
	
	// Shows the Facebook avatar once its URL has been fetched
	private static Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String data="";
				try {
					// If the cast fails, the value falls back to an empty string, which the check
					// below then skips.
					data=(String) msg.obj;
				} catch (Exception e) {
					data="";
				}
				// A missing or empty URL leaves the view with whatever image it already has.
				if(data!=null && !data.isEmpty()){
					avatarView.setImageUrl(data);
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Counts beforeTextChanged calls since the last delayed bold, so that only one bold is
	 * scheduled per burst of edits.
	 */
	private int textChangeCount=0;
	
	public LayerFacebookInputPhone(Context context) {
		super(context);
		
		parentView=LayoutInflater.from(context).inflate(R.layout.sdk_mobo_facebook_input_phone, null);
		addView(parentView);
		
		nextButton=(Button) parentView.findViewById(R.id.well_come_bt_next);
		phoneInput=(EditText) parentView.findViewById(R.id.well_come_ed_phone);
		headerText=(TextView) parentView.findViewById(R.id.well_come_text_header);
		avatarView=(ViewCircleImageView) parentView.findViewById(R.id.iv_avartar_info);
		messageLayout=(RelativeLayout) parentView.findViewById(R.id.mobo_facebook_input_phone_message);
		helpIcon=(ImageView) parentView.findViewById(R.id.my_image_custome);
		
		nextButton.setOnClickListener(this);
		helpIcon.setOnClickListener(this);
		
		// The header resource text is used as a format string, and the Facebook full name fills
		// its placeholder.
		headerText.setText(String.format(headerText.getText().toString(), ModelMoboUserInfo.getInstance().getUserFbFullName()));
		// With redirect=false, Graph returns a JSON body holding the picture URL instead of the
		// image itself, and onSuccess parses that body.
		HTTPUtils.sendHttpRequest(getResources().getString(R.string.url_graph_facebook)+ModelMoboUserInfo.getInstance().getUserFbId()+"/picture?type=large&redirect=false", "GET", new ResultListener<String>() {
			@Override
			public void onFail(String error) {
				MoboLogger.getInstance().error("LayerFacebookInputPhone", "Facebook http fail: "+error);
			}
			
			@Override
			public void onSuccess(String message) {
				vn.lanbevan.sdk.lib.Message m=vn.lanbevan.sdk.lib.Message.GSON.fromJson(message, vn.lanbevan.sdk.lib.Message.class);
				ModelFacebookAvatar avatarObj=m.getDataObject(ModelFacebookAvatar.class);
				// The URL is kept on the shared user model as well as being shown.
				ModelMoboUserInfo.getInstance().setUserFbAvatar(avatarObj.getUrl());
				Message msg=new Message();
				// The value 1 matches the only case the static handler acts on.
				msg.what=1;
				msg.obj=avatarObj.getUrl();
				mHandler.sendMessage(msg);
			}
		});
		SdkUtils.applyFontToTree(parentView);
		showKeyBoard(1,phoneInput,160);
		
		phoneInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				textChangeCount++;
			}
			
			@Override
			public void afterTextChanged(final Editable s) {
				// Only the first edit of a burst schedules work, so typing three digits within 700
				// ms raises the count to 1, 2 and 3 but posts just one runnable.
				if(textChangeCount == 1 ) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// s is the field's Editable, so the text read here is the text as it
							// stands after the delay, not at scheduling time.
							bold(phoneInput, s.toString());
							// Resetting the count here lets the next edit start a new burst and
							// schedule again.
							textChangeCount = 0;
							// Moves the cursor back to the end of the text after bold has run.
							phoneInput.setSelection(phoneInput.getText().length());
						}
					},700);
					
				}
			}
		});
	}

	@Override
	public void handleMessage(MessageEvent messageEvent) {
		super.handleMessage(messageEvent);
		
		switch (messageEvent.getTag()) {
		case 103:
			vn.lanbevan.sdk.lib.Message phDonoe = messageEvent.getMessage();
			
			String userAvatar=phDonoe.getCode();
			// For "500019" the returned account is stored with active set to false and Facebook
			// login set to true, persisted with syncDB, and then WelcomeView opens.
			if(userAvatar.equals("500019")){
				AccountData account=phDonoe.getDataObject(AccountData.class);
				ModelMoboUserInfo.getInstance().setUserAccessToken(account.getAccessToken());
				ModelMoboUserInfo.getInstance().setUserId(account.getMoboId());
				ModelMoboUserInfo.getInstance().setUserFullName(account.getFullname());
				ModelMoboUserInfo.getInstance().setUserActive(false);
				ModelMoboUserInfo.getInstance().setUserFbLogin(true);
				ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());
				ModelMoboUserInfo.getInstance().syncDB();
				new WelcomeView(getContext());
			}else if(userAvatar.equals("500016")){
				
				AccountData account=phDonoe.getDataObject(AccountData.class);
				// fullName is kept in a field because onDialogResult applies it only after the
				// user answers the dialog.
				fullName=account.getFullname();
				// The typed phone number is saved now, before the user answers the dialog.
				ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());
				String title=MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerFacebookInputPhone_dialog_connect_require_title);
				String msg=String.format(MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerFacebookInputPhone_dialog_connect_require_content), ModelMoboUserInfo.getInstance().getUserFbFullName(),ModelMoboUserInfo.getInstance().getUserId(),phoneInput.getText().toString());
				String left=MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerFacebookInputPhone_dialog_connect_require_left_button);
				String right=MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerFacebookInputPhone_dialog_connect_require_right_button);
				dialog=new MessageDialog(MoboSDK.getInstance().getActivity(), title, msg, left, right, this);
				// bold receives the same three values that were formatted into the message, in the
				// same order.
				String textBold[] = {ModelMoboUserInfo.getInstance().getUserFbFullName(),ModelMoboUserInfo.getInstance().getUserId(),phoneInput.getText().toString()};
				if(dialog.contentText!=null){
					bold(dialog.contentText, textBold);
				}
				// Tag 1 sends the button press to the first branch of onDialogResult.
				dialog.tag=1;
				dialog.show();
			}else if(userAvatar.equals("500017")){
				
				AccountData account=phDonoe.getDataObject(AccountData.class);
				
				fullName=account.getFullname();
				
				String title=MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerFacebookInputPhone_dialog_already_used_title);
				String msg=String.format(MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerFacebookInputPhone_dialog_already_used_content), phoneInput.getText().toString(),ModelMoboUserInfo.getInstance().getUserId(),ModelMoboUserInfo.getInstance().getUserFbFullName());
				String left=MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerFacebookInputPhone_dialog_already_used_left_button);
				String right=MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerFacebookInputPhone_dialog_already_used_right_button);
				dialog=new MessageDialog(MoboSDK.getInstance().getActivity(), title, msg, left, right, this);
				// Besides the three formatted values, this list also includes the localized
				// another-phone-number string.
				String textBold[] = {phoneInput.getText().toString(),ModelMoboUserInfo.getInstance().getUserId(),ModelMoboUserInfo.getInstance().getUserFbFullName(),MoboSDK.getInstance().getActivity().getString(R.string.LayerFacebookInputPhone_dialog_another_phone_number)};
				if(dialog.contentText!=null){
					bold(dialog.contentText, textBold);
				}
				// Tag 2 selects the second branch of onDialogResult, where the button meanings are
				// the reverse of tag 1.
				dialog.tag=2;
				dialog.show();
			}else {
				String title=getResources().getString(R.string.error_dialog_title);
				String button=getResources().getString(R.string.error_dialog_button);
				MessageDialog errorDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, messageEvent.getMessage().getMessage(), button, this);
				// Tag -1 matches neither branch in onDialogResult, so pressing its button does
				// nothing here.
				errorDialog.tag=-1;
				errorDialog.show();
			}
			break;
		default:
			break;
		}
			
	}

	@Override
	public void onDialogResult(MessageDialog aThis, int index,int dialogId) {
		if(aThis.tag==1){
			// For tag 1, a dialogId of 0 only dismisses; any other value applies the saved
			// fullName, marks Facebook login and opens a SessionLayer.
			if(dialogId==0){
				aThis.dismiss();
			}else{
				ModelMoboUserInfo.getInstance().setUserFullName(fullName);
				ModelMoboUserInfo.getInstance().setUserFbLogin(true);
				DialogManager.getInstance().showLayer(new SessionLayer(MoboSDK.getInstance().getActivity()));
			}
		}else if(aThis.tag==2) {
			// Here 0 is the value that proceeds: it clears the Facebook info but keeps the typed
			// phone number before opening a SessionLayer. Other values only dismiss.
			if (dialogId == 0) {
				ModelMoboUserInfo.getInstance().setUserFullName(fullName);
				ModelMoboUserInfo.getInstance().clearUserFbInfo();
				ModelMoboUserInfo.getInstance().setUserPhoneNo(phoneInput.getText().toString());
				DialogManager.getInstance().showLayer(new SessionLayer(MoboSDK.getInstance().getActivity()));
			} else {
				aThis.dismiss();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// When isRapidClick reports a repeat click, the whole click is ignored.
		isMultiClick = SdkUtils.isRapidClick();
		if(!isMultiClick) {
			if (v.getId() == R.id.well_come_bt_next) {
				// An empty field sends no request and gives no feedback.
				if (!"".equals(phoneInput.getText().toString())) {
					MoboAPI.getInstance().registerFacebook(ModelMoboUserInfo.getInstance().getUserFbAccessToken(), phoneInput.getText().toString(), new ResultListener<String>() {
						@Override
						public void onFail(String error) {
							// A failed request is only logged, and the screen stays as it is.
							MoboLogger.getInstance().error("LayerFacebookInputPhone", "Register Facebook error: " + error);
						}

						@Override
						public void onSuccess(String message) {
							// The reply goes to whichever layer is current, so the tag-103
							// handling above runs only if this layer is still the one showing.
							DialogManager.getInstance().getCurrentLayer().handleMessage(new MessageEvent(103, vn.lanbevan.sdk.lib.Message.fromJson(message, vn.lanbevan.sdk.lib.Message.class)));
						}
					});
				}
			} else if (v.getId() == R.id.my_image_custome) {
				// Only GONE switches to VISIBLE; any other visibility, INVISIBLE included,
				// switches to GONE.
				if (messageLayout.getVisibility() == View.GONE) {
					messageLayout.setVisibility(View.VISIBLE);
				} else {

					messageLayout.setVisibility(View.GONE);
				}
			} else if (v == helpIcon) {
				if (!helpVisible) {
					helpIcon.setImageResource(R.drawable.sdk_mobo_ico_tooltips_questionactive);
				} else {
					helpIcon.setImageResource(R.drawable.sdk_mobo_ico_tooltips_questionnormal);

				}
				helpVisible = !helpVisible;
			}
		}
	}
}
