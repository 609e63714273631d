/*
 * Shows a layer listing the accounts linked to the signed-in user, with controls to add an
 * account, switch to the selected one, close, or open the mobo-id flows. Adding runs from
 * CreateAccountDialog through addAccountListener to MoboAPI.addService. The reply comes back as a
 * MessageEvent tagged 121 to the current layer's handleMessage, which on success dismisses
 * loginDialog and calls reloadAccountList to refetch and redraw the list. The login button reads
 * the selected row index from Preference and calls authorizeService, which swaps the stored access
 * token, notifies the host activity and may reconnect chat. The accounts list and loginDialog are
 * shared between these paths, and handleMessage relies on onClick having set loginDialog first.
 */
package vn.lanbevan.mobo.switchaccount;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelAuthorizeToken;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.view.ActiveAccountView;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.mobo.view.GuestInputPhoneLayer;
import vn.lanbevan.mobo.view.LevelUpgradeView;
import vn.lanbevan.mobo.view.OnLoginListener;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

@SuppressLint("NewApi")
public class SwitchAccountView extends BaseLayer {

	private Context context;
	private ListView accountList;
	private Button loginButton;
	/**
	 * The list behind the adapter and the one switchToSelectedAccount indexes into. It is replaced
	 * after a successful reload and can be null if the constructor received null.
	 */
	private List<SwitchAccountItem> accounts;
	/**
	 * Controls both whether re_layout2 is visible and whether the mobo-id row gets a click
	 * listener.
	 */
	private Boolean showAddButton;
	/**
	 * Assigned only when re_layout1 is clicked; handleMessage dismisses it after a successful add.
	 */
	private Dialog loginDialog;
	
	public SwitchAccountView(Context context, List<SwitchAccountItem> accounts, Boolean showAddButton) {
		super(context);
		
		this.showAddButton = showAddButton;
		this.context = context;
		this.accounts = accounts;
	
		// Inflated with no parent and then added to this layer by hand, so the layout becomes this
		// view's only content.
		this.parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_switch_account, null);
		this.addView(this.parentView);
		
		TextView tx = (TextView) this.parentView.findViewById(R.id.textView2);
		String moboId = ModelMoboUserInfo.getInstance().getUserId();
        // Fills the string resource's format slot with the current user's id from
        // ModelMoboUserInfo.
        tx.setText(String.format(this.getContext().getResources().getString(R.string.LayerSwitchAccount_moboid), moboId));
        
		this.accountList = (ListView) this.parentView.findViewById(R.id.listView1);
		this.loginButton = (Button) this.parentView.findViewById(R.id.login_game);
		// The login button does nothing unless a valid row index has been saved in Preference; see
		// switchToSelectedAccount.
		this.loginButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchToSelectedAccount();						
			}
		});

		// No adapter is set for a null list. The adapter gets reloadListener so it can ask for a
		// redraw, and its last argument is false here but true when that redraw happens.
		if (accounts != null) {
			AccountListAdapter pokemons = new AccountListAdapter(context, accounts, reloadListener, false);
			this.accountList.setAdapter(pokemons);
		}
		
		RelativeLayout rl1 = (RelativeLayout) this.parentView.findViewById(R.id.re_layout1);
		// This view is the listener for all three rows; onClick tells them apart by view id.
		rl1.setOnClickListener(this);
		
		RelativeLayout rl2 = (RelativeLayout) this.parentView.findViewById(R.id.re_layout2);
		// The row is only hidden when showAddButton is false, and it still gets the listener.
		if (! this.showAddButton) {
			rl2.setVisibility(View.GONE);
		}
		rl2.setOnClickListener(this);
		
		RelativeLayout rl3 = (RelativeLayout) this.parentView.findViewById(R.id.layout_mobo_id);
		// Without this listener the upgrade and phone-input branches of onClick cannot be reached
		// from this row.
		if (this.showAddButton) {
			rl3.setOnClickListener(this);
		}		
	}

	/**
	 * Receives the endpoint string produced by CreateAccountDialog and sends it with the current
	 * access token to addService. The parsed reply is wrapped as tag 121 so handleMessage decides
	 * between reloading and an error dialog. A reply that does not parse into a Message is dropped
	 * without feedback.
	 */
	private ResultListener<String> addAccountListener = new ResultListener<String>() {

		@Override
		public void onSuccess(String data) {
			String endpoint = data;
			String acToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
			MoboAPI.getInstance().addService(acToken, endpoint, new ResultListener<String>() {

				@Override
				public void onSuccess(String data) {
					Message message = Message.fromJson(data, Message.class);	
					if (message != null) DialogManager.getInstance().getCurrentLayer().handleMessage(
						new MessageEvent(121, message)				
					);
	           	}

				@Override
				public void onFail(String message) {
					// A network-level failure is only logged; the dialog stays open.
					MoboLogger.getInstance().error("LayerSwitchAccountListAccount", "addService onFail: " + message);
				}
			});
			
		}
		
		@Override
		public void onFail(String message) {
			// Do nothing
		}
	};
	
	/**
	 * Refetches the linked services. Only code "500200" is acted on; any other code, or a reply
	 * that does not parse, leaves the list as it is. On success it shows a full-screen
	 * confirmation dialog, and 2000 ms later it swaps in the new list and dismisses the dialog, so
	 * the user sees the confirmation for about two seconds before the rows change.
	 */
	private void reloadAccountList () {
		String acToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
		MoboAPI.getInstance().listService(acToken, new ResultListener<String>() {

			@Override
			public void onSuccess(String data) {
				Message message = Message.fromJson(data, Message.class);
				if (message != null) {
					if ("500200".equals(message.getCode())) {
						// The TypeToken supplies the generic List<SwitchAccountItem> type that
						// Gson needs to build typed items instead of plain maps.
						final List<SwitchAccountItem> accounts = (List<SwitchAccountItem>) message.getDataObject(
							     new TypeToken<List<SwitchAccountItem>>(){}.getType()
						);

						// show success dialog
						final Dialog dialog = new Dialog(MoboSDK.getInstance().getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						dialog.setContentView(R.layout.sdk_mobo_dialog_switchaccount_success);
						dialog.setCancelable(true);			
						dialog.show();
						
						// Handler() with no arguments binds to the Looper of the thread running
						// this callback, so the delayed Runnable runs on that thread.
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						  @Override
						  public void run() {
						    // refresh list acccounts
							SwitchAccountView.this.accounts = accounts;
							if (SwitchAccountView.this.accounts != null) {
								AccountListAdapter listaccounts = new AccountListAdapter(context, accounts, reloadListener, false);
								SwitchAccountView.this.accountList.setAdapter(listaccounts);
							}							
							
							// close dialog
							dialog.dismiss();
						  }
						}, 2000);							
						
		        		
					}
				}
           	}

			@Override
			public void onFail(String message) {
				MoboLogger.getInstance().error("LayerSwitchAccountListAccount", "listService onFail: " + message);
			}
		});		
	}
	
	/**
	 * Lets the adapter ask for a redraw by passing "reload"; any other string is ignored. It
	 * rebuilds the adapter over the same accounts list with the flag set to true.
	 */
	private ResultListener<String> reloadListener = new ResultListener<String>() {

		@Override
		public void onSuccess(String data) {
			if ("reload".equals(data)) {
				// setAdapter resets the scroll position, so the first visible row is saved here
				// and restored by setSelection. For example, if row 5 was at the top, it is put
				// back at the top.
				int index = accountList.getFirstVisiblePosition();
				
				AccountListAdapter listaccounts = new AccountListAdapter(context, accounts, reloadListener, true);
				SwitchAccountView.this.accountList.setAdapter(listaccounts);
				
				SwitchAccountView.this.accountList.setSelection(index);
			}
		}
		
		@Override
		public void onFail(String message) {
			// Do nothing
		}
	};	
	
	@Override
	public void handleMessage(MessageEvent event) {
		// Super runs first, so base handling is kept for every tag, including ones this switch
		// ignores.
		super.handleMessage(event);

		switch (event.getTag()) {
		case 121: // dang ky account
			// Only "500210" counts as success. It dismisses the dialog that onClick stored in
			// loginDialog and then refetches the list; any other code shows the server's text in
			// an OK dialog.
			if ("500210".equals(event.getMessage().getCode())) {
				loginDialog.dismiss();
				reloadAccountList();			
			} else {
				final String naming = this.getResources().getString(R.string.common_title_report);
				final String positive_name = this.getResources().getString(R.string.common_title_ok);
				DialogManager.getInstance().showOKDialog(event.getMessage().getMessage(), naming, positive_name);				
			}
			break;			
		}
	}
	
	private void switchToSelectedAccount() {
		// With no stored value the index falls back to "-1", which the range check below rejects.
		// A stored value must be a decimal integer string for parseInt.
		String index = Preference.getInstance().get("AdapterSwitchAccountListAccount_Pre") == null ? "-1" : Preference.getInstance().get("AdapterSwitchAccountListAccount_Pre");
		int selectedIndex = Integer.parseInt(index);
		// An index outside 0..size-1, such as the default -1, makes the button do nothing.
		if (selectedIndex >= 0 && selectedIndex < accounts.size()) {
			SwitchAccountItem item = accounts.get(selectedIndex);
			
			// All three credentials are needed for authorizeService; if the item or any of them is
			// missing, the click is logged and abandoned.
			if (item == null || item.getTokenLogin() == null || item.getMoboId() == null || item.getMoboServiceId() == null) {
				MoboLogger.getInstance().error("LayerSwitchAccountListAccount", "onItemClick item == null || item.getTokenLogin() == null || item.getMoboId() == null || item.getMoboServiceId() == null");
				return;
			}
			
			String refreshToken = item.getTokenLogin();
			String moboId = item.getMoboId();
			String moboServiceId = item.getMoboServiceId();
			String acToken = ModelMoboUserInfo.getInstance().getUserAccessToken();					
		
			// Exchanges the row's login token and ids, together with the current user's access
			// token, for a new access token.
			MoboAPI.getInstance().authorizeService(refreshToken, moboId, moboServiceId, acToken, new ResultListener<String>(){

			    @Override
			    public void onSuccess(String data) {
			        	Message message = Message.fromJson(data, Message.class);
			        	if (message != null && message.getCode() != null) {
				           	// "500010" means the switch was authorised; any other code shows the
				           	// server message in an OK dialog.
				           	if ("500010".equals(message.getCode())) {
					           	// logout old account			
					    		try {
									((OnLoginListener)MoboSDK.getInstance().getActivity()).onLogoutListener();
								} catch (Exception e) {
									MoboLogger.getInstance().error("LayerSwitchAccountListAccount", "authorizeService Error: " + e.getMessage());
								}
					    		
					    		// login new account
					           	ModelAuthorizeToken accessToken = message.getDataObject(ModelAuthorizeToken.class);
					           	// The new token must be non-null and non-empty; otherwise nothing
					           	// runs after the logout above.
					           	if (accessToken != null && accessToken.getAccessToken() != null && !"".equals(accessToken.getAccessToken())) {
					           		String acToken = accessToken.getAccessToken();

					           		// The token is stored and persisted before the host is told
					           		// about the login, so listeners read the new account.
					           		ModelMoboUserInfo.getInstance().setUserAccessToken(acToken);
					           		ModelMoboUserInfo.getInstance().syncDB();
					           		
					    			try {
					    				((OnLoginListener)MoboSDK.getInstance().getActivity()).onLoginListener(acToken);
					    				MoboSDK.getInstance().onSdkNotify("LoginSDK", -3, "");
					    			} catch (Exception e) {
					    				MoboLogger.getInstance().error("LayerSwitchAccountListAccount", "authorizeService Error: " + e.getMessage());
					    			}
					    			// The layer closes whether or not the login callbacks threw.
					    			SwitchAccountView.this.closeButtonPressed();
					    			

					    			// if user is active and chat is enabled -> reconnect chat with the new account
					    			try {
										// Chat is reconnected only for an active user with both
										// notification settings on.
										if (ModelMoboUserInfo.getInstance().isUserActive() && ModelNotificationSettings.getInstance().isMeButton() && ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
											MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													// Order matters: the saved server address is cleared
													// and the old connection closed before a new private
													// key is made and a fresh connection opened.
													ModelMoboChat.getInstance().setSmartfoxIp("");
													ModelMoboChat.getInstance().setSmartfoxPort("");
													SmartfoxService.close();

													ChatAPI.getInstance().createPrivateKey();							
													SmartfoxService.connectSmartfox();

												}
											});
										}
									} catch (Exception e) {
										MoboLogger.getInstance().error("LayerSwitchAccountListAccount", "getUserInfo Error: " + e.getMessage());
									}
					           	}					    		
					           	
				           	} else {						           	
				        		// Strings come from the SDK activity rather than this view, since
				        		// this runs in a network callback.
				        		final String naming = MoboSDK.getInstance().getActivity().getString(R.string.common_title_report);
				    			final String positive_name = MoboSDK.getInstance().getActivity().getString(R.string.common_title_ok);
				    			DialogManager.getInstance().showOKDialog(message.getMessage(), naming, positive_name);

				           	}
						}
			    }

			    @Override
			    public void onFail(String message) {
			    	MoboLogger.getInstance().error("LayerSwitchAccountListAccount", "authorizeService onFail: " + message);
			    }

			});
		}
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		// re_layout1 creates a new dialog on each click and keeps it in loginDialog for
		// handleMessage.
		if (view.getId() == R.id.re_layout1) {
			loginDialog = new CreateAccountDialog(MoboSDK.getInstance().getActivity(), addAccountListener);
			loginDialog.show();
		} else if (view.getId() == R.id.re_layout2) {
			SwitchAccountView.this.closeButtonPressed();
		} else if (view.getId() == R.id.layout_mobo_id) {
			// An active user with the me-button setting goes to the level upgrade layer. Otherwise
			// the branch depends on whether a phone number is stored.
			if (ModelMoboUserInfo.getInstance().isUserActive() && ModelNotificationSettings.getInstance().isMeButton()) {
				LevelUpgradeView view0 = new LevelUpgradeView(getContext(), 2);
				DialogManager.getInstance().showLayer(view0);
			} else {
				// Only an exact empty string counts as no phone; a null number falls through to
				// ActiveAccountView.
				if ("".equals(ModelMoboUserInfo.getInstance().getUserPhoneNo())) {
					DialogManager.getInstance().showLayer(new GuestInputPhoneLayer(getContext(), "", ""));
					
				} else {
					ActiveAccountView view0 = new ActiveAccountView(getContext());
					DialogManager.getInstance().showLayer(view0);
				}

			}
		}
	}
}
