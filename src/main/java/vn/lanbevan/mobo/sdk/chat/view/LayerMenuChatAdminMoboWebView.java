/*
 * Shows a web page inside a chat menu dialog layer, with a header that offers back and close and a
 * banner that reflects the chat connection state. The constructor marks the layer visible in
 * SessionManagement, inflates the layout, binds the views, configures the WebView and loads the
 * session's URL, then sizes the layer to the screen. initData reuses an existing layer by
 * refreshing the banner, title and URL from the same session. Back returns to the admin chat
 * screen and close dismisses the layer, and both clear the visibility flag first.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.BaseLayer;

public class LayerMenuChatAdminMoboWebView extends BaseLayer implements
		View.OnClickListener {

	private static String TAG = "ChatAdminMoboWebView";

	private LinearLayout llHeaderClose, llHeaderBack;

	private TextView tvHeaderTitle;

	private WebView wvContent;

	/**
	 * Set on every click; when it is true the click is ignored.
	 */
	private boolean isMultiClick = false;

	/**
	 * Static so the static updateConnectionStatus can reach it; it refers to the banner of the
	 * most recently constructed layer.
	 */
	private static RelativeLayout rlConnectionStatus;

	private static TextView tvConnectionStatus;

	public LayerMenuChatAdminMoboWebView(Context context) {
		super(context);

		SessionManagement.getInstance().setIsAdminMoboWebViewVisible(true);

		parentView = LayoutInflater.from(context).inflate(
				R.layout.sdk_mobo_menu_chat_admin_mobo_webview, null);
		addView(parentView);

		initControls();

		initVariables();

		initControlsActions();

		initParentView(parentView);
	}

	private void backToAdminMoboScreen() {
		SessionManagement.getInstance().setIsAdminMoboWebViewVisible(false);

		// Back to information screen of admin mobo
		DialogManager.getInstance().showAdminChat();
	}
	
	/**
	 * Maps the chat model's connection status onto the banner. Status 1 shows the connected text
	 * and then hides the banner after 2 seconds by applying status 3. Any exception leaves the
	 * banner unchanged.
	 */
	private void checkConnectionStatus() {
    	try {
			switch (ModelMoboChat.getInstance().getConnectionStatus()) {
			case 0 : 
				updateConnectionStatus(0);				
				break;
			case 1 : 
				updateConnectionStatus(1);
				rlConnectionStatus.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateConnectionStatus(3);
					}
				}, 2000);
				break;
			case 2 :
				updateConnectionStatus(2);
				break;
			case 3 :
				updateConnectionStatus(3);
				break;
			}
    	} catch (Exception e) {
    		return;
    	}
    }

	private void initControls() {
		llHeaderClose = (LinearLayout) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);

		llHeaderBack = (LinearLayout) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);

		tvHeaderTitle = (TextView) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);

		wvContent = (WebView) findViewById(R.id.sdk_mobo_menu_chat_admin_mobo_webview_content);
		
		rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
		tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);
	}

	private void initControlsActions() {
		llHeaderBack.setOnClickListener(this);
		llHeaderClose.setOnClickListener(this);

		tvHeaderTitle.setText(SessionManagement.getInstance().getWebViewTitle());

		WebViewClient yourWebClient = new WebViewClient() {							
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false; // let the WebView load the URL itself
			   }
			};
			
		// JavaScript and zoom with built-in controls are switched on before the first loadUrl, so
		// they apply to the initial page.
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.getSettings().setSupportZoom(true);
		wvContent.getSettings().setBuiltInZoomControls(true);
		wvContent.setWebViewClient(yourWebClient);

		wvContent.loadUrl(SessionManagement.getInstance().getWebViewURL());		
	}

	private void initParentView(View view) {

		SdkUtils.applyFontToTree(view);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		MoboSDK.getInstance()
				.getActivity()
				.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displaymetrics);
		// The layer takes 90% of each screen dimension and is centred. On a 1080 x 1920 screen the
		// width is 972 and x is 540 - 486 = 54; the height is 1728 and y is 960 - 864 = 96.
		int width = (int) (displaymetrics.widthPixels * 0.90);
		int height = (int) (displaymetrics.heightPixels * 0.90);

		int x = (displaymetrics.widthPixels / 2) - (width / 2);
		int y = (displaymetrics.heightPixels / 2) - (height / 2);

		DialogManager.getInstance().resizeLayer(x, y, width, height);
	}

	private void initVariables() {		
	}
	
	/**
	 * Posts to the activity's UI thread, so it can be called from any thread. Status 0 shows lost
	 * connection, 1 connected, 2 connecting and 3 hides the banner; other values change nothing. A
	 * layer must have been constructed first, because the banner fields are static and are set
	 * only in initControls.
	 */
	public static void updateConnectionStatus(final int status) {    	
    	MoboSDK.getInstance()
		.getActivity()
		.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {	
				switch (status) {
				case 0 : 
					rlConnectionStatus.setVisibility(View.VISIBLE);
					tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_lost_connection));							
					break;
				case 1 : 
					rlConnectionStatus.setVisibility(View.VISIBLE);
					tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_connected));					
					break;
				case 2 :
					rlConnectionStatus.setVisibility(View.VISIBLE);
					tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_connecting));
					break;
				case 3 :
					rlConnectionStatus.setVisibility(View.GONE);
					break;
				}			
			}
		}
	);		    		
}	

	// Init data and display screen
	public void initData() {

		// Marks the layer visible again because both header actions clear the flag. It then
		// reloads the title and URL so a reused layer shows the session's current page.
		SessionManagement.getInstance().setIsAdminMoboWebViewVisible(true);
		checkConnectionStatus();
		tvHeaderTitle.setText(SessionManagement.getInstance().getWebViewTitle());
		wvContent.loadUrl(SessionManagement.getInstance().getWebViewURL());
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		// Every click goes through the rapid-click check, so a tap that comes too soon after the
		// previous one does nothing.
		isMultiClick = SdkUtils.isRapidClick();
		
		if (!isMultiClick) {		
			if(view == llHeaderBack){
				// Back to admin mobo screen
				backToAdminMoboScreen();
			} else	if(view == llHeaderClose){			
				// Return to current activity
				SessionManagement.getInstance().setIsAdminMoboWebViewVisible(false);				
				// The visibility flag is cleared before closing, so session state no longer
				// reports this layer as shown once it is dismissed.
				closeButtonPressed(); 
			}
		}
	}

}
