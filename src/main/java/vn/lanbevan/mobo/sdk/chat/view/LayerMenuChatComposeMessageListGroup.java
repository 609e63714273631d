/*
 * Lists the user's chat groups in a dialog layer, filters them by name and opens the chat screen
 * for a tapped group. ChatAPI returns group pages as a response that is decrypted with the chat
 * model's private key and parsed into ModelGroupPage items. Page 0 replaces the list and later
 * pages are appended; pull-to-load and pull-to-refresh drive the page counter after a two-second
 * delay. listGroupPage holds the full list, while listDynamicGroupPage holds what the adapter
 * currently shows (the full list or a search result), and item taps index into the latter. A
 * banner mirrors the chat connection state through a static method.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.ApiResponse;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatGroupPageList;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelGroupPage;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.LoadMoreListViewFriend;
import vn.lanbevan.mobo.sdk.chat.utils.XListView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class LayerMenuChatComposeMessageListGroup extends BaseLayer implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		LoadMoreListViewFriend.LoadMoreListViewListener,
		XListView.IXListViewListener {

	private static String TAG = "LayerMenuChatComposeMessageListGroup";

	/**
	 * Shared by all instances; its log domain is set from ModelDomain in every constructor.
	 */
	private static Logger mLogger = new Logger(SdkUtils.getSdkVersion());

	/**
	 * Created in initVariables on the thread that builds the layer, and used only to delay
	 * onLoadMore and onRefresh by two seconds.
	 */
	private static Handler mLoadingHandler;
	private static Handler mRefreshHandler;
	
	/**
	 * Static so updateConnectionStatus can reach it; it refers to the banner of the most recently
	 * built layer.
	 */
	private static RelativeLayout rlConnectionStatus;

	private static TextView tvConnectionStatus;
	
	private XListView lvGroupPage;

	private EditText etSearch;

	private TextView tvHeaderTitle;

	/** Header buttons (close and back) */
	private LinearLayout llHeaderClose, llHeaderBack;

	private AdapterMenuChatGroupPageList adapterMenuChatGroupPageList;

	/**
	 * Static and replaced in initVariables. listDynamicGroupPage is what the adapter shows and
	 * what onItemClick indexes, so it must be reassigned together with each updateAdapter call.
	 */
	private static List<ModelGroupPage> listGroupPage, listOwner, listJoined,
			listDynamicGroupPage;

	/**
	 * Zero-based index of the last page requested. onLoadMore increments it, and onRefresh and
	 * initVariables reset it to 0.
	 */
	private int nGroupPages;
	
	/**
	 * A first page with fewer items than this means there is nothing more to load, so pull-to-load
	 * is switched off.
	 */
	private static int NUMBER_OF_GROUP_IN_A_PAGE = 20;
	
	/**
	 * Gate for the search watcher: afterTextChanged filters only while it is true, and it is false
	 * for the duration of each filter pass.
	 */
	private boolean isCanSearch;
	
	private boolean isMultiClick = false;

	/**
	 * Order matters here. initControls must bind the views before initControlsActions attaches
	 * listeners and checks the connection. initVariables must create the lists and adapter before
	 * the first page request fills them.
	 */
	@SuppressLint("InflateParams")
	public LayerMenuChatComposeMessageListGroup(Context context) {
		super(context);

		mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());

		SessionManagement.getInstance().setIsListGroupFriendVisible(true);

		parentView = LayoutInflater.from(context).inflate(
				R.layout.sdk_mobo_menu_chat_compose_list_group, null);
		addView(parentView);

		initParentView(parentView);

		initControls();

		initControlsActions();

		initVariables();

		getListGroupPage(0);
		
	}
	
	/**
	 * Status 1 shows the connected text and hides the banner after 2 seconds through a Handler on
	 * the calling thread. Exceptions are swallowed and leave the banner as it was.
	 */
	private void checkConnectionStatus() {
    	try {
			switch (ModelMoboChat.getInstance().getConnectionStatus()) {
			case 0 : 
				updateConnectionStatus(0);				
				break;
			case 1 : 
				updateConnectionStatus(1);
				new Handler().postDelayed(new Runnable() {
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

	/**
	 * Requests one page of groups. A response is used only when its code is "1" and the decrypted
	 * payload is non-empty; otherwise, and on any parse error or onFail, the list stays as it was.
	 */
	private void getListGroupPage(final int page) {

		try {

			ChatAPI.getInstance().getGroupPage(page,
					new ResultListener<String>() {

						@Override
						public void onSuccess(String result) {
							try {
								
								ApiResponse resultData = Message.GSON.fromJson(
										result, ApiResponse.class);
								
								if ("1".equals(resultData.getCode())) {
									String data = resultData.getData();
	
									String strListGroupPage = SecurityUtils
											.decryptRC4(ModelMoboChat
													.getInstance()
													.getPrivateKey(), data);
									if (strListGroupPage != null && !strListGroupPage.isEmpty()) {
										Type listType = new TypeToken<List<ModelGroupPage>>() {
										}.getType();
										// Page 0 replaces the whole list. For example, 12 groups
										// is below 20, so pull-to-load is turned off, while 20
										// groups leaves it on.
										if(page == 0) {
											listGroupPage = Message.GSON.fromJson(
													strListGroupPage, listType);
											lvGroupPage.setPullLoadEnable(true);
											if(listGroupPage.size() < NUMBER_OF_GROUP_IN_A_PAGE) {
												lvGroupPage.setPullLoadEnable(false);
											}
										}	
										else if(page > 0) {
											// Later pages append to the full list; here the
											// server's last-page flag, not the item count, decides
											// when loading stops.
											List<ModelGroupPage> newGroupPage = Message.GSON.fromJson(
													strListGroupPage, listType);
											if(newGroupPage != null) {
												listGroupPage.addAll(newGroupPage);
											}								
											if(resultData.isLastPage()) {
												lvGroupPage.setPullLoadEnable(false);
											}
										}
	
										// A group whose admin id equals the current user id goes
										// to listOwner; every other group goes to listJoined.
										for (ModelGroupPage item : listGroupPage) {
											if (item.getAdminId().equals(
													ModelMoboUserInfo.getInstance().getUserId())) {
												listOwner.add(item);
											} else {
												listJoined.add(item);
											}
										}
										
										// After a load the adapter shows the same list object as
										// listGroupPage, so any active search result is replaced
										// by the full list.
										listDynamicGroupPage = listGroupPage;		
										
										adapterMenuChatGroupPageList.updateAdapter(listDynamicGroupPage);
									}
	
								}
							} catch (Exception e) {}

						}

						@Override
						public void onFail(String result) {
						}
					});

		} catch (Exception e) {
			mLogger.e(TAG, e.getMessage());
		}
	}

	@SuppressLint("CutPasteId")
	private void initControls() {

		llHeaderClose = (LinearLayout) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);

		llHeaderBack = (LinearLayout) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);

		tvHeaderTitle = (TextView) parentView
				.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);

		etSearch = (EditText) parentView
				.findViewById(R.id.sdk_mobo_menu_chat_compose_list_group_et_search);

		lvGroupPage = (XListView) parentView
				.findViewById(R.id.sdk_mobo_menu_chat_compose_list_group_lv_grouplist);

		rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
		tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);
	}

	private void initControlsActions() {
		llHeaderClose.setOnClickListener(this);
		llHeaderBack.setOnClickListener(this);
		lvGroupPage.setOnItemClickListener(this);
		lvGroupPage.setXListViewListener(this);
		lvGroupPage.setPullLoadEnable(true);

		// Set title for header
		tvHeaderTitle.setText(MoboSDK.getInstance().getActivity()
				.getString(R.string.sdk_mobo_menu_chat_list_group_title));
		
		checkConnectionStatus();

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the text after the last comma is matched. For "ab, cd" the term is " cd",
				// leading space included, and an empty term matches every group that has a name.
				if (isCanSearch) { // Can search						
					String value = null;
					int end = s.toString().lastIndexOf(",");
					value = s.toString().substring(end + 1);
					ArrayList<ModelGroupPage> listGroupSearch = new ArrayList<ModelGroupPage>();
					ArrayList<ModelGroupPage> listOwnerSearch = new ArrayList<ModelGroupPage>();
					ArrayList<ModelGroupPage> listJoinedSearch = new ArrayList<ModelGroupPage>();
					int lenValue = value.length();

					if (listGroupPage != null) {
						isCanSearch = false; // can't search
						for (ModelGroupPage item : listGroupPage) {
							if (!"1".equals(item.getId()) && !"2".equals(item.getId())) { // groups 1 and 2 are never listed in search results
								if(item.getName() != null) {
									// The length check skips names shorter than the term, since
									// they could not contain it.
									if (lenValue <= item.getName().length()) {
										if (item.getName()
												.toLowerCase()
												.contains(value.toString()
														.toLowerCase())) {
											listGroupSearch.add(item);
										}
									}
								}																							
							}								
						}
						
						// The results become the shown list, so item taps index into the filtered
						// groups.
						listDynamicGroupPage = listGroupSearch;
						
						adapterMenuChatGroupPageList.updateAdapter(listDynamicGroupPage);
						
						isCanSearch = true; // can search
					}
				}
			}
		});
	}

	/**
	 * Sizes the layer to 90% of each screen dimension and centres it. It uses only parentView, so
	 * it can run before the controls are bound.
	 */
	private void initParentView(View view) {

		SdkUtils.applyFontToTree(view);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		MoboSDK.getInstance()
				.getActivity()
				.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displaymetrics);
		int width = (int) (displaymetrics.widthPixels * 0.90);
		int height = (int) (displaymetrics.heightPixels * 0.90);

		int x = (displaymetrics.widthPixels / 2) - (width / 2);
		int y = (displaymetrics.heightPixels / 2) - (height / 2);

		DialogManager.getInstance().resizeLayer(x, y, width, height);
	}

	/**
	 * Creates fresh lists and a new adapter and resets the page counter. initData calls it again,
	 * which discards loaded groups and any search result before reloading.
	 */
	private void initVariables() {

		mLoadingHandler = new Handler();
		mRefreshHandler = new Handler();

		listGroupPage = new ArrayList<ModelGroupPage>();

		listOwner = new ArrayList<ModelGroupPage>();

		listJoined = new ArrayList<ModelGroupPage>();

		listDynamicGroupPage = new ArrayList<ModelGroupPage>();

		adapterMenuChatGroupPageList = new AdapterMenuChatGroupPageList(
				getContext(), listGroupPage);

		isCanSearch = true; // can search

		nGroupPages = 0;

		lvGroupPage.setAdapter(adapterMenuChatGroupPageList);
	}
	
	/**
	 * Does nothing unless the user is active. Otherwise it posts the banner change to the UI
	 * thread: 0 lost connection, 1 connected, 2 connecting, 3 hidden.
	 */
	public static void updateConnectionStatus(final int status) {    	
		if (ModelMoboUserInfo.getInstance().isUserActive()) {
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
    }

	/**
	 * Called when the layer is shown again. Because initVariables resets nGroupPages to 0 first,
	 * the request below always fetches page 0.
	 */
	public void initData() {
		
		updateConnectionStatus(ModelMoboChat.getInstance().getConnectionStatus());

		SessionManagement.getInstance().setIsListGroupFriendVisible(true);

		initVariables();
		getListGroupPage(nGroupPages);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		isMultiClick = SdkUtils.isRapidClick();

		if (!isMultiClick) {			
			if(view == llHeaderClose){
				// Return to current activity
				ChatUtils.resetAllScreenVisibilityState();
				closeButtonPressed();
	
			} else if(view == llHeaderBack){
	
				// The keyboard is hidden before switching screens so it is not left open over the
				// compose screen.
				if (ChatUtils.isKeyboardDisplayed()) {
					ChatUtils.hideKeyboard(etSearch);
				}
	
				// Back to previous screen
				SessionManagement.getInstance().setIsListGroupFriendVisible(false);
				DialogManager.getInstance().showComposeMessage();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored while the device has no connection or the Smartfox service is
		// disconnected.
		if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
				&& SmartfoxService.isConnected()) {
			if (parent == lvGroupPage) {
				// List positions are offset by one from listDynamicGroupPage: position 1 opens
				// entry 0, and position 0 or any position past the end of the list is ignored.
				int groupItemPosition = position - 1;
				if (groupItemPosition >= 0
						&& groupItemPosition < listDynamicGroupPage.size()) {
					ModelGroupPage groupPage = listDynamicGroupPage.get(groupItemPosition);

					// Session fields are set only from non-empty values, so an empty id, avatar or
					// name leaves the previous group's value in place.
					if (groupPage.getId() != null && !groupPage.getId().isEmpty()) {
						SessionManagement.getInstance().setCurGroupId(
								groupPage.getId());
					}
					if (groupPage.getAvatar() != null && !groupPage.getAvatar().isEmpty()) {
						SessionManagement.getInstance()
								.setCurAvatar(groupPage.getAvatar());
					}
					if (groupPage.getName() != null && !groupPage.getName().isEmpty()) {
						SessionManagement.getInstance().setCurGroupName(
								groupPage.getName());
					}

					// Local member and recent-chat records are created only when none exists for
					// this group id, so reopening a group keeps its existing records.
					if (ModelManagement.getInstance().getGroupMember(
							groupPage.getId()) == null) {
						DBModelGroupMember groupMember = new DBModelGroupMember(
								System.currentTimeMillis(),	                            
								groupPage.getId(), groupPage.getName(),
								groupPage.getAvatar(), "", 1,
								SessionManagement.getInstance().getSessionId(),
								1, 0);
						ModelManagement.getInstance().addOrUpdateGroupMember(
								groupMember);
					}

					if (ModelManagement.getInstance().getChatRecent(
							groupPage.getId()) == null) {
						// A new recent-chat entry starts with the no-message text and the current
						// time and date.
						DBModelChatRecent chatRecent = new DBModelChatRecent(
								System.currentTimeMillis(),
								groupPage.getId(),
								MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_no_message_title),
								ChatUtils.timeConvert(System
										.currentTimeMillis()), ChatUtils
										.dateConvert(System
												.currentTimeMillis()), System
										.currentTimeMillis(), "", 0, null, 0);
						ModelManagement.getInstance().addOrUpdateChatRecent(
								chatRecent);
					}
					
					// Open the chat screen of the selected group
					SessionManagement.getInstance().setIsListGroupFriendVisible(false);					
					DialogManager.getInstance().showComposeChat();
				}
			}
		}
	}

	@Override
	public void onLoadMore() {
		// After two seconds, requests the next page only if the device is online and the Smartfox
		// service is connected. stopLoadMore runs either way, so the list's load-more state always
		// ends.
		mLoadingHandler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				
				if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())
						&& SmartfoxService.isConnected()) {
					nGroupPages += 1;
					
					Log.d(TAG, "Number of friend pages: " + nGroupPages);
					getListGroupPage(nGroupPages);
				}
				
				lvGroupPage.stopLoadMore();
			}
		}, 2000);
	}

	@Override
	public void onRefresh() {
		// After two seconds, resets the counter and reloads page 0, which replaces the list;
		// unlike onLoadMore it does not check the connection first.
		mRefreshHandler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				nGroupPages = 0;
				getListGroupPage(0);
				
				lvGroupPage.stopRefresh();
			}
		}, 2000);
	}

}
