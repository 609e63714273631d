/*
 * Shows one chat conversation inside an SDK layer: a one-to-one chat, a group, or the conversation
 * with the support user. It keeps that conversation in step with the local database and the live
 * connection. The constructor and initData choose what to show: the maintenance notice, a notice
 * for an inactive user, or the message list. The list is filled from DatabaseService, or from
 * ChatAPI for the support group. Views, message lists, the adapter and the flags are all static,
 * so the static entry points (updateScreen, updateChatReceiver, updateSentStatus,
 * updateDeleteRetry, updateConnectionStatus) act on whichever layer last assigned them. Sending
 * writes the message to the database and the list first, then pushes it through SmartfoxService on
 * a background thread.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatIM;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelChatContent;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.model.ModelSupportMessage;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.PullListView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.ActiveAccountView;
import vn.lanbevan.mobo.view.ConfirmView;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.mobo.view.LayerMenuChatMain;
import vn.lanbevan.mobo.view.GuestInputPhoneLayer;
import vn.lanbevan.mobo.view.LevelUpgradeView;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * The layer is its own click, touch and pull-to-refresh listener. onClick and onTouch find the
 * source by comparing the view against the static view fields, so those fields must point at this
 * layer's own views.
 */
public class LayerMenuChatComposeChat extends BaseLayer implements View.OnClickListener, View.OnTouchListener, PullListView.IPullListViewListener {

	// Define variables
	private static final String TAG = "MenuChatComposeChat";

	/**
	 * The only `what` value mHandler acts on; any other message falls through to the default
	 * branch and does nothing.
	 */
	private static final int UPDATE_CHAT = 1;
	public static int test = 0;
	/**
	 * listChatMessages holds the raw messages of the current conversation. listGroupChat holds the
	 * same messages with type-2 sender-name rows inserted by showNameInGroup. listTotalChat only
	 * seeds the first adapter. All three are recreated empty every time initVariables runs.
	 */
	public static List<DBModelChatMessage> listChatMessages;
	public static List<DBModelChatMessage> listGroupChat;
	public static List<DBModelChatMessage> listTotalChat;

	private static LinearLayout llHeaderClose, llHeaderBack, llHeaderHomeAdminGroup;
	private RelativeLayout llHeaderSetting;
	private static TextView tvHeaderTitle, tvNoActive, tvNoMsg, tvNoMsgWanToSay;
	private TextView tvUpdateRequired;
	private static LinearLayout llNoMessage, llNoActive;
	private LinearLayout llUpdateRequired;
	private static PullListView lvChatContent;
	private static RelativeLayout rlNotMaintenance;
	private static LinearLayout llMaintenance;
	private static TextView tvMaintenance;

	private RelativeLayout rlFooterChat;

	private Button btnActive;
	private Button btnUpdateRequired;

	private static Handler mLoadingHandler;

	private static AdapterMenuChatIM adapterMenuChatIM;
	/**
	 * Row to scroll to after older messages are loaded in onRefresh: 20 after a full page, or the
	 * size of a shorter page.
	 */
	private static int nSelectionPosition = 20;

	// Footer variables declaration
	private EditText etInput;
	private Button btnSend;
	private static DBModelChatMessage curChatMessage;
	/**
	 * Paging value passed as a string to getChatMessageByGroupId in onRefresh. initVariables
	 * resets it to 20, and it grows by 20 after each full page comes back.
	 */
	private static int nNumberOfLoadingItem;
	/**
	 * -1 until known; afterwards it is taken from the group member record or from the checkIsGroup
	 * callback. Only 1 takes the group paths, and goToSetting treats only 0 as a one-to-one chat.
	 */
	public static int isGroup = -1;
	/**
	 * Maps the current group id to the id of the sender whose name row was inserted last. After
	 * one of the user's own messages (type 0) it holds "", so the next incoming message gets a new
	 * name row.
	 */
	private static HashMap<String, String> mapNameChat;
	private String strChatMessage;
	private ImageView ivEmoticons;
	private DBModelGroupMember groupMember;
	/**
	 * Set by saveDBAndUpdateLayout and then read by sendMessage as the cid, so the stored copy and
	 * the sent copy carry the same value. The save must therefore run before the send task.
	 */
	private static long lCurrentTime;
	private static boolean isEmoticonOn = false;
	private static RelativeLayout rlConnectionStatus;
	private static TextView tvConnectionStatus;

	// Support message
	private static String strSupportGroupId;

	/**
	 * Lazily built by getInstance. The constructor never assigns it, so a layer created with new
	 * is not what getInstance returns.
	 */
	private static LayerMenuChatComposeChat instance = null;

	// Constructor
	public LayerMenuChatComposeChat(Context context) {
		super(context);
		MoboLogger.getInstance().debug(TAG, "LayerMenuChatComposeChat");

		// Marks the chat as visible before anything loads, so the session state matches the layer
		// while the database update below runs.
		SessionManagement.getInstance().setChatVisible(true);
		parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_menu_chat_compose_chat, null);

		addView(parentView);
		initParentView(parentView);

		// update db
		ModelManagement.getInstance().updateDBChatMessage();

		// init variables
		initControls();
		// initControls must run before these two calls because both use the views it finds.
		// initVariables must run before initControlsActions, which reads strSupportGroupId and
		// isGroup as set there.
		initVariables();
		initControlsActions();

		initTextSendMessageSettings();

		// Maintenance wins over every other state. For an active user the list is filled through
		// mHandler, the same reload path updateScreen uses. Any other user gets the
		// update-required view.
		if (ModelMoboChat.getInstance().isChatMaintain()) {
			showServerMaintenanceLayout();
		} else if (ModelMoboUserInfo.getInstance().isUserActive()) {
		    
		    // Update list chat
		    Message msg = new Message();
		    msg.what = UPDATE_CHAT;
		    mHandler.sendMessage(msg);
		    
		} else {
			showUpdateRequiredView();
		}

		lvChatContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The click position is shifted down by one, so position 1 opens list index 0.
				// Position 0 and anything past the end fail the bounds check below and are
				// ignored.
				int pos = position - 1;

				List<DBModelChatMessage> listChat = null;

				// In a group the adapter shows listGroupChat, whose indices include the inserted
				// name rows, so the lookup must use that list to hit the row that was tapped.
				if (isGroup == 1) {
					listChat = listGroupChat;
				} else {
					listChat = listChatMessages;
				}

				if (listChat != null && pos < listChat.size() && pos >= 0) {

					MoboLogger.getInstance().debug(TAG, "Chat - click message item position: " + String.valueOf(position));
					DBModelChatMessage chatMessage = listChat.get(pos);

					if (chatMessage != null) {

						// Type 6: download app message
						if (chatMessage.getType() == 6) {

							// Inside the support conversation the support group id is passed with
							// "gm"; in any other conversation the current group id is passed with
							// "chat".
							if (strSupportGroupId != null && strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
								ChatUtils.downloadMoboApp(strSupportGroupId, "gm", ModelMoboUserInfo.getInstance().getUserId());
							} else {
								ChatUtils.downloadMoboApp(SessionManagement.getInstance().getCurGroupId(), "chat", ModelMoboUserInfo.getInstance().getUserId());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Builds the layer on the SDK activity on first use and returns the same object afterwards.
	 */
	public static LayerMenuChatComposeChat getInstance() {
		if (instance == null) {
			instance = new LayerMenuChatComposeChat(MoboSDK.getInstance().getActivity());
		}
		return instance;
	}

	/**
	 * Reload path for the current conversation. updateScreen and the constructor send UPDATE_CHAT
	 * here, so each reload runs on this handler's thread, one at a time.
	 */
	public static Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case UPDATE_CHAT: {
			    
			    try {
			        MoboLogger.getInstance().debug(TAG, "Update list chat handler");
			    
			        if (listChatMessages != null) {
			            listChatMessages.clear();
			        }
			    
			        // Support messages come from the server, and their callback hides the waiting
			        // dialog itself. That is why hideWatingDialog below sits only in the database
			        // branch.
			        if (strSupportGroupId != null && strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
			            loadSupportMessage();
			        } else {

			            listChatMessages = DatabaseService.getChatMessageByGroupId(SessionManagement.getInstance().getCurGroupId(), "0");
                        
			            if (listChatMessages != null && listChatMessages.size() != 0) {
	                        
			                DBModelChatMessage lastChatMessage = DatabaseService.getLastChatMessage(SessionManagement.getInstance().getCurGroupId());
	                        
			                // The group path leaves the pull-to-refresh switch to showNameInGroup,
			                // which sets it from the size of the list with name rows included.
			                if (isGroup == 1) {
			                    showNameInGroup(listChatMessages, lastChatMessage);
			                } else {
			                    adapterMenuChatIM.updateListChat(listChatMessages, lastChatMessage);
	                            
			                    // Pull-to-refresh is offered only when a full page came back. For
			                    // example, 12 messages turn it off and 20 turn it on.
			                    if (listChatMessages.size() < 20) {
			                        lvChatContent.setPullRefreshEnable(false);
			                    } else {
			                        lvChatContent.setPullRefreshEnable(true);
			                    }
			                }
			            } else {
			                showNoMesageLayout();
			            }

			            SdkUtils.hideWatingDialog();
			        }
			    } catch (Exception e) {
			        SdkUtils.hideWatingDialog();
			        MoboLogger.getInstance().error(TAG, "DB Error: " + e.toString());
			    }
			    
				break;
			}
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * Does nothing when no group is selected. isGroup 0 opens chat settings; 1 and the unknown
	 * value -1 both open group settings.
	 */
	private void goToSetting() {

		if (SessionManagement.getInstance().getCurGroupId() != null && !SessionManagement.getInstance().getCurGroupId().isEmpty()) {

			if (isGroup == 0) {
				DialogManager.getInstance().showChatSetting();
			} else {
				DialogManager.getInstance().showGroupSetting();
			}

			ModelManagement.getInstance().updateDBChatMessage();
		}
	}

	// Find controls
	private void initControls() {

		llHeaderClose = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
		llHeaderBack = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_back);
		llHeaderHomeAdminGroup = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_home_admin_group);
		llHeaderSetting = (RelativeLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_setting);
		tvHeaderTitle = (TextView) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_tv_title);
		llNoMessage = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_rl_nomsg);
		llNoActive = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_ll_no_active);
		lvChatContent = (PullListView) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_lv_content);
		rlFooterChat = (RelativeLayout) parentView.findViewById(R.id.footerChat);

		tvNoActive = (TextView) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_tv_no_active);
		tvNoMsg = (TextView) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_tv_nomsg);
		tvNoMsgWanToSay = (TextView) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_tv_nomsg_want_to_say);
		btnActive = (Button) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_chat_btn_active);

		etInput = (EditText) parentView.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_et_input);
		btnSend = (Button) parentView.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_btn_submit);
		ivEmoticons = (ImageView) parentView.findViewById(R.id.sdk_mobo_footer_menu_chat_compose_iv_emoticon);

		rlConnectionStatus = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_connection_layout);
		tvConnectionStatus = (TextView) findViewById(R.id.sdk_mobo_menu_chat_connection_tv_status);

		// Initialize no maintenance layout
		rlNotMaintenance = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_compose_chat_rl_not_maintenance);
		llMaintenance = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_compose_chat_ll_server_maintenance);
		tvMaintenance = (TextView) findViewById(R.id.sdk_mobo_menu_chat_compose_chat_tv_server_maintenance);
		llUpdateRequired = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_compose_chat_ll_update_required);
		tvUpdateRequired = (TextView) findViewById(R.id.sdk_mobo_menu_chat_compose_chat_tv_update_required);
		btnUpdateRequired = (Button) findViewById(R.id.sdk_mobo_menu_chat_compose_chat_btn_update_required);
	}

	// Init controls' actions
	private void initControlsActions() {

		llHeaderClose.setOnClickListener(this);
		llHeaderBack.setOnClickListener(this);
		llHeaderSetting.setOnClickListener(this);
		llHeaderHomeAdminGroup.setOnClickListener(this);

		btnSend.setOnClickListener(this);
		ivEmoticons.setOnClickListener(this);
		llNoMessage.setOnTouchListener(this);
		lvChatContent.setOnTouchListener(this);
		lvChatContent.setPullListViewListener(this);
		
		btnActive.setOnClickListener(this);
		btnUpdateRequired.setOnClickListener(this);

		String groupName = SessionManagement.getInstance().getCurGroupName();
		tvHeaderTitle.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.c_black_2));
		// Names over 25 characters are cut to 25 plus "...": a 30-character name shows as 28
		// characters. The red support-user title is applied only in the else branch, so it needs
		// the name to fit.
		if (groupName.length() > 25) {

			groupName = groupName.substring(0, 25) + "...";
			tvHeaderTitle.setText(groupName);

		} else {

			if (strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
				tvHeaderTitle.setText(ModelMoboChat.getInstance().getModelSupportUser().getFullname());
				tvHeaderTitle.setTextColor(Color.RED);
			} else {
				tvHeaderTitle.setText(SessionManagement.getInstance().getCurGroupName());
			}
		}

		btnSend.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_compose_message_chat_send));

		// initVariables has just replaced these lists with empty ones, so at construction the size
		// is 0, which is below 20, and pull-to-refresh starts off. The reload through mHandler may
		// switch it back on.
		if (isGroup == 1) {
			if (listGroupChat != null && listGroupChat.size() < nNumberOfLoadingItem) {
				lvChatContent.setPullRefreshEnable(false);
			}
		} else {
			if (listChatMessages != null && listChatMessages.size() < nNumberOfLoadingItem) {
				lvChatContent.setPullRefreshEnable(false);
			}
		}

		llHeaderSetting.setVisibility(View.VISIBLE);
		if (isGroup == 1) {
			// For a group whose member record has group type 1, the home-admin button takes the
			// place of the settings button.
			if (groupMember != null && groupMember.getGroupType() == 1) {
				llHeaderHomeAdminGroup.setVisibility(View.VISIBLE);
				llHeaderSetting.setVisibility(View.INVISIBLE);
			} else {
				llHeaderHomeAdminGroup.setVisibility(View.GONE);
				llHeaderSetting.setVisibility(View.VISIBLE);
			}
			llHeaderBack.setVisibility(View.VISIBLE);

		} else {

			// The support conversation is recognised by rebuilding its id from the user and
			// support-user ids. It hides both settings and back, so the user can only close the
			// layer.
			if (SessionManagement
					.getInstance()
					.getCurGroupId()
					.equals(ChatUtils.genGroupId(ModelMoboUserInfo.getInstance().getUserId(), ModelMoboChat.getInstance().getModelSupportUser().getUserId()))) {
				llHeaderSetting.setVisibility(View.INVISIBLE);
				llHeaderBack.setVisibility(View.INVISIBLE);
			} else {
				llHeaderSetting.setVisibility(View.VISIBLE);
				llHeaderBack.setVisibility(View.VISIBLE);
			}

		}
		// Runs last, so the connection banner is set after the header and list controls are ready.
		checkConnectionStatus();
	}

	// Init parent view
	private void initParentView(View v) {

		SdkUtils.applyFontToTree(v);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The layer takes 90% of each screen side and is centred. For example, on 1080x1920: width
		// 972, height 1728, top = 540 - 486 = 54, left = 960 - 864 = 96.
		int width = (int) (displayMetrics.widthPixels * 0.9);
		int height = (int) (displayMetrics.heightPixels * 0.9);

		int top = displayMetrics.widthPixels / 2 - width / 2;
		int left = displayMetrics.heightPixels / 2 - height / 2;

		DialogManager.getInstance().resizeLayer(top, left, width, height);
	}

	private void initTextSendMessageSettings() {

		etInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Send is enabled only when the text has a non-blank character, so input that is
				// only spaces keeps it disabled.
				if (s != null && s.toString().trim().length() > 0) {
					btnSend.setEnabled(true);
				} else {
					btnSend.setEnabled(false);
				}
			}
		});

		etInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Taking focus in the input closes an open emoticon panel, so the keyboard and the
				// panel are not shown together.
				if (hasFocus && ChatUtils.isEmoticonDisplayed) {
					DialogManager.getInstance().hideEmoticons();
					ChatUtils.isEmoticonDisplayed = false;
				}
			}
		});
	}

	private void initVariables() {

		// Created on the thread that builds the layer. onRefresh and checkConnectionStatus post
		// their delayed work through it.
		mLoadingHandler = new Handler();
		nNumberOfLoadingItem = 20;
		// get group Member
		groupMember = ModelManagement.getInstance().getGroupMember(SessionManagement.getInstance().getCurGroupId());

		// On every layout pass, writes the current width of the list into the session.
		ViewTreeObserver vto = lvChatContent.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				SessionManagement.getInstance().setnListViewChatWidth(lvChatContent.getWidth());
			}
		});

		// Init list chat
		listGroupChat = new ArrayList<DBModelChatMessage>();
		listChatMessages = new ArrayList<DBModelChatMessage>();
		listTotalChat = new ArrayList<DBModelChatMessage>();

		// The first adapter is bound to the empty listTotalChat. Later loads call updateListChat,
		// or replace the adapter, with the real lists.
		adapterMenuChatIM = new AdapterMenuChatIM(getContext(), listTotalChat);
		lvChatContent.setAdapter(adapterMenuChatIM);

		// Set support group id
		strSupportGroupId = ChatUtils.genGroupId(ModelMoboUserInfo.getInstance().getUserId(), ModelMoboChat.getInstance().getModelSupportUser().getUserId());

		// A cached group member record gives isGroup at once. Without one, checkIsGroup answers
		// asynchronously, and until then isGroup keeps whatever value it already had.
		if (!ModelMoboChat.getInstance().isChatMaintain()) {
			DBModelGroupMember groupMember = ModelManagement.getInstance().getGroupMember(SessionManagement.getInstance().getCurGroupId());

			if (groupMember != null) {
				isGroup = groupMember.getIsGroup();
			} else {

				ChatUtils.checkIsGroup(SessionManagement.getInstance().getCurGroupId(), new ResultListener<Integer>() {

					@Override
					public void onFail(String error) {
						SdkUtils.hideWatingDialog();
					}

					@Override
					public void onSuccess(Integer message) {
						isGroup = message;
					}
				});
			}
		}

		if (ChatUtils.isEmoticonDisplayed) {
			DialogManager.getInstance().hideEmoticons();
		}
	}

	private void updateProfile() {

		if (SdkUtils.checkConn(getContext())) {
			
			// If the account level cannot be parsed it stays 0, which leads to the level-upgrade
			// layer.
			int accountLevel = 0;

			try {
				accountLevel = Integer.parseInt(ModelMoboUserInfo.getInstance().getAccountLevel());
			} catch (Exception e) {

			}

			// Decision chain: level below 2 shows the upgrade layer with target 2. No phone number
			// shows phone entry. Otherwise the server phone check picks the next layer. Nothing
			// happens without a network connection.
			if (accountLevel < 2) {
				DialogManager.getInstance().showLayer(new LevelUpgradeView(MoboSDK.getInstance().getActivity(), 2));
			} else {

				if ("".equals(ModelMoboUserInfo.getInstance().getUserPhoneNo())) {
					DialogManager.getInstance().showLayer(new GuestInputPhoneLayer(MoboSDK.getInstance().getActivity(), "", ""));
				} else {

					MoboAPI.getInstance().checkPhone(ModelMoboUserInfo.getInstance().getUserPhoneNo(), new ResultListener<String>() {

						@Override
						public void onFail(String error) {
						}

						@Override
						public void onSuccess(String message) {

							vn.lanbevan.sdk.lib.Message msg = vn.lanbevan.sdk.lib.Message.fromJson(message, vn.lanbevan.sdk.lib.Message.class);

							if (msg == null) {
								Activity activity = MoboSDK.getInstance().getActivity();
								DialogManager.getInstance().showOKDialog(activity.getResources().getString(R.string.error_dialog_network_fail),
										activity.getResources().getString(R.string.error_dialog_title), activity.getResources().getString(R.string.error_dialog_button));
							} else {

								// A null code or this specific code leads to ConfirmView; any
								// other code leads to ActiveAccountView. A reply that does not
								// parse shows the network-failure dialog.
								if (msg.getCode() == null || "500060".equals(msg.getCode())) {

									DialogManager.getInstance().showLayer(new ConfirmView(MoboSDK.getInstance().getActivity(), "", ""));
								} else {
									DialogManager.getInstance().showLayer(new ActiveAccountView(MoboSDK.getInstance().getActivity()));
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * The same phone flow as updateProfile, but without the connection check and without the
	 * account-level gate.
	 */
	private void activeUser() {
		if ("".equals(ModelMoboUserInfo.getInstance().getUserPhoneNo())) {
			DialogManager.getInstance().showLayer(new GuestInputPhoneLayer(MoboSDK.getInstance().getActivity(), "", ""));
		} else {

			MoboAPI.getInstance().checkPhone(ModelMoboUserInfo.getInstance().getUserPhoneNo(), new ResultListener<String>() {

				@Override
				public void onFail(String error) {

				}

				@Override
				public void onSuccess(String message) {

					vn.lanbevan.sdk.lib.Message msg = vn.lanbevan.sdk.lib.Message.fromJson(message, vn.lanbevan.sdk.lib.Message.class);

					if (msg == null) {
						Activity activity = MoboSDK.getInstance().getActivity();
						DialogManager.getInstance().showOKDialog(activity.getResources().getString(R.string.error_dialog_network_fail),
								activity.getResources().getString(R.string.error_dialog_title), activity.getResources().getString(R.string.error_dialog_button));
					} else {
						if (msg.getCode() == null || "500060".equals(msg.getCode())) {
							DialogManager.getInstance().showLayer(new ConfirmView(MoboSDK.getInstance().getActivity(), "", ""));
						} else {
							DialogManager.getInstance().showLayer(new ActiveAccountView(MoboSDK.getInstance().getActivity()));
						}
					}
				}
			});
		}
	}
	
	/**
	 * Fetches support messages from the server instead of the database. Each one is stored, added
	 * to listChatMessages and shown. The waiting dialog opened here is closed in both callbacks.
	 */
	private static void loadSupportMessage() {
		
		try {

			SdkUtils.showWaitingDialog();
			long timeStamp = System.currentTimeMillis();

			// send support message request
			ChatAPI.getInstance().getSupportMessages(timeStamp, new ResultListener<String>() {

				@Override
				public void onFail(String error) {
					MoboLogger.getInstance().error(TAG, "getSupportMessage onFail: " + error);
					SdkUtils.hideWatingDialog();
				}

				@Override
				public void onSuccess(String message) {
					
					SdkUtils.hideWatingDialog();

					try {

						vn.lanbevan.sdk.lib.Message msg = vn.lanbevan.sdk.lib.Message.GSON.fromJson(message, vn.lanbevan.sdk.lib.Message.class);
                        String code = msg.getCode();
                        if ("1".equals(code)) {
                            
                            // On code "1" the data field is decrypted with the chat private key.
                            // The result is parsed as a JSON list of ModelSupportMessage.
                            String decryptedStr = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), msg.getData().toString());
                            Type t = new TypeToken<List<ModelSupportMessage>>() {}.getType();
                            List<ModelSupportMessage> list = vn.lanbevan.sdk.lib.Message.GSON.fromJson(decryptedStr, t);
                            
                            if (list != null) {
                                
                                for (ModelSupportMessage model : list) {

                                    // Each item carries its own JSON content, which holds the
                                    // URL-encoded text, time, room id and chat id. Items with no
                                    // message text are skipped.
                                    ModelChatContent modelContent = vn.lanbevan.sdk.lib.Message.GSON.fromJson(model.getContent(), ModelChatContent.class);
                                    if (modelContent.getMessage() != null) {
                                        
                                        String strMessage = URLDecoder.decode(modelContent.getMessage(), "UTF-8");
                                        
                                        // The second-to-last flag is 0 when the sender is the
                                        // current user and 1 otherwise. The last argument is
                                        // always 1.
                                        DBModelChatMessage newChatMessage = new DBModelChatMessage(modelContent.getTime(), strMessage, model.getUserId(), modelContent.getRoomId(), ChatUtils.timeConvert(modelContent.getTime()),
                                            ChatUtils.dateConvert(modelContent.getTime()), 0, modelContent.getChatId(), model.getUserId().equals(ModelMoboUserInfo.getInstance().getUserId()) ? 0 : 1, 1);

                                        // Type 7: issue done notification
                                        if (strMessage.equals("<server_notify>issue done")) {
                                            newChatMessage.setType(7);
                                        }

                                        DatabaseService.addOrUpdateChatMessage(newChatMessage);
                                        // Each item is inserted at the front, so the list ends up
                                        // in reverse of the server order: [m1, m2, m3] becomes
                                        // [m3, m2, m1].
                                        listChatMessages.add(0, newChatMessage);
                                    }
                                }

                                DBModelChatMessage lastChatMessage = DatabaseService.getLastChatMessage(SessionManagement.getInstance().getCurGroupId());
                                adapterMenuChatIM.updateListChat(listChatMessages, lastChatMessage);
                                
                                showListChatMessageLayout();
                            } else {
                                showNoMesageLayout();
                            }
                        } else if ("2".equals(code)) {
                            showNoMesageLayout();
                        } else if ("-1000".equals(code)) { // Server maintain
                            MoboLogger.getInstance().error(TAG, "Server maintain [Code = -1000]");
                            
                            // Code -1000 only records the maintenance flag and message. This
                            // callback does not switch the layout; the flag is read the next time
                            // the layer is built.
                            ModelMoboChat.getInstance().setIsChatMaintain(true);
                            ModelMoboChat.getInstance().setChatMaintainMessage(msg.getMsg());
                        }
						
					} catch (Exception e) {
						
					    // Any parse, decryption or decoding error shows the empty-conversation
					    // layout instead of a partial list.
					    showNoMesageLayout();
					    
						MoboLogger.getInstance().error(TAG, "Get support messages error: " + e.getMessage());
					}
				}
			});

		} catch (Exception ex) {
			MoboLogger.getInstance().error(TAG, "getSupportMessage Error: " + ex.getMessage());
		}
	}

	// Initialize data
	public void initData() {

		// Reloads the layer for the conversation now selected in SessionManagement, for when this
		// layer is shown again.
		final boolean bIsUserActive = ModelMoboUserInfo.getInstance().isUserActive();

		if (bIsUserActive) {

			String groupName = SessionManagement.getInstance().getCurGroupName();
			// The last message is read before initVariables recreates the lists and adapter.
			DBModelChatMessage lastChatMessage = DatabaseService.getLastChatMessage(SessionManagement.getInstance().getCurGroupId());
			
			try {

				// update connection status
				updateConnectionStatus(ModelMoboChat.getInstance().getConnectionStatus());

				SessionManagement.getInstance().setChatVisible(true);
				// update db
				ModelManagement.getInstance().updateDBChatMessage();

				// init variables
				showListChatMessageLayout();
				initVariables();
				tvHeaderTitle.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.c_black_2));
				if (groupName.length() > 25) {

					groupName = groupName.substring(0, 25) + "...";
					tvHeaderTitle.setText(groupName);

				} else {

					if (strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
						tvHeaderTitle.setText(ModelMoboChat.getInstance().getModelSupportUser().getFullname());
						tvHeaderTitle.setTextColor(Color.RED);
					} else {
						tvHeaderTitle.setText(SessionManagement.getInstance().getCurGroupName());
					}
				}
				btnSend.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_compose_message_chat_send));

				llHeaderSetting.setVisibility(View.INVISIBLE);
				if (isGroup == 1) {
					if (groupMember.getGroupType() == 1) {
						llHeaderHomeAdminGroup.setVisibility(View.VISIBLE);
						llHeaderSetting.setVisibility(View.INVISIBLE);
					} else {
						llHeaderHomeAdminGroup.setVisibility(View.GONE);
						llHeaderSetting.setVisibility(View.VISIBLE);
					}
					llHeaderBack.setVisibility(View.VISIBLE);

				} else {
					llHeaderHomeAdminGroup.setVisibility(View.GONE);

					if (SessionManagement
							.getInstance()
							.getCurGroupId()
							.equals(ChatUtils.genGroupId(ModelMoboUserInfo.getInstance().getUserId(), ModelMoboChat.getInstance().getModelSupportUser().getUserId()))) {
						llHeaderSetting.setVisibility(View.INVISIBLE);
						llHeaderBack.setVisibility(View.INVISIBLE);
					} else {
						llHeaderSetting.setVisibility(View.VISIBLE);
						llHeaderBack.setVisibility(View.VISIBLE);
					}
				}

				// Clearing the input fires afterTextChanged, which leaves the send button
				// disabled.
				if (etInput != null) {
					etInput.setText("");
					initTextSendMessageSettings();
				}

				if (listChatMessages != null) {
					listChatMessages.clear();
				}
				
				if (strSupportGroupId != null && strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
					loadSupportMessage();
				} else {

					listChatMessages = DatabaseService.getChatMessageByGroupId(SessionManagement.getInstance().getCurGroupId(), "0");
					
					if (listChatMessages != null && listChatMessages.size() != 0) {
						
						// Messages stored with status 3, which saveDBAndUpdateLayout gives to
						// messages created while connected, are moved to -1 and written back
						// before display.
						for (DBModelChatMessage message : listChatMessages) {

							if(message.getStatus() == 3) {
								message.setStatus(-1);
								ModelManagement.getInstance().addOrUpdateChatMessage(message);
							}
						}
						
						if (isGroup == 1) {
							// The group path passes curChatMessage, the last one sent or received
							// on this layer, where the one-to-one path below uses the database's
							// last message.
							showNameInGroup(listChatMessages, curChatMessage);
						} else {

							// The one-to-one path binds a new adapter instead of updating the one
							// initVariables created.
							adapterMenuChatIM = new AdapterMenuChatIM(MoboSDK.getInstance().getActivity(), listChatMessages, lastChatMessage);
							lvChatContent.setAdapter(adapterMenuChatIM);

							if (listChatMessages.size() < 20) {
								lvChatContent.setPullRefreshEnable(false);
							} else {
								lvChatContent.setPullRefreshEnable(true);
							}
						}
					} else {
						showNoMesageLayout();
					}

					SdkUtils.hideWatingDialog();
				}

			} catch (Exception ex) {
				MoboLogger.getInstance().error(TAG, "initData error: " + ex.getMessage());
			}

		} else {
			showNotActiveStatus();
		}
	}
	
	private static void showListChatMessageLayout() {
		
		// Runs only after the views have been found, so it is skipped if no layer has been built
		// yet.
		if (lvChatContent != null && llNoMessage != null && llMaintenance != null) {
		    
		    rlNotMaintenance.setVisibility(View.VISIBLE);
		    
			lvChatContent.setVisibility(View.VISIBLE);
			llNoMessage.setVisibility(View.GONE);
			llMaintenance.setVisibility(View.GONE);
		}
	}

	private static void showServerMaintenanceLayout() {

		if (lvChatContent != null && llNoMessage != null && llMaintenance != null) {
		    
		    rlNotMaintenance.setVisibility(View.GONE);
		    
			lvChatContent.setVisibility(View.GONE);
			llNoMessage.setVisibility(View.GONE);
			llMaintenance.setVisibility(View.VISIBLE);
			
			llHeaderHomeAdminGroup.setVisibility(View.GONE);

			String maintainMessage = ModelMoboChat.getInstance().getChatMaintainMessage();
			if (maintainMessage != null) {
				tvMaintenance.setText(maintainMessage);
			}
			
			tvHeaderTitle.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_support));
		}
	}

	/**
	 * Unlike the other layout switches it has no null check and needs the views to be initialised.
	 * The texts differ between the support conversation and ordinary chats, and an open keyboard
	 * is hidden.
	 */
	private static void showNoMesageLayout() {
		
	    rlNotMaintenance.setVisibility(View.VISIBLE);
	    
		lvChatContent.setVisibility(View.GONE);
		llNoMessage.setVisibility(View.VISIBLE);
		llMaintenance.setVisibility(View.GONE);

        if (strSupportGroupId != null && strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
            
            tvNoMsg.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_support_no_message_title));
            tvNoMsgWanToSay.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_support_no_message_title_want_to_say));
        } else {
            tvNoMsg.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_compose_message_chat_no_mess));
            tvNoMsgWanToSay.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_compose_message_chat_no_mess_want_to_say));
        }

		if (ChatUtils.isKeyboardDisplayed()) {
			ChatUtils.hideKeyboardWithoutEdittext(MoboSDK.getInstance().getActivity());
		}
	}

	/**
	 * Used by the constructor for a user who is not active. It hides the input footer, header
	 * navigation and maintenance panel, and puts the user id into the notice.
	 */
	private void showUpdateRequiredView() {
		
	    llNoMessage.setVisibility(View.GONE);
        llUpdateRequired.setVisibility(View.VISIBLE);
        
		rlFooterChat.setVisibility(View.GONE);

		tvHeaderTitle.setText("Support");
		tvHeaderTitle.setTextColor(Color.RED);
		llHeaderSetting.setVisibility(View.GONE);
		llHeaderBack.setVisibility(View.GONE);
		
		final String user_id = ModelMoboUserInfo.getInstance().getUserId();
        tvUpdateRequired.setText(String.format(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_account_level_fail), user_id));
		
		llMaintenance.setVisibility(View.GONE);
		llHeaderHomeAdminGroup.setVisibility(View.GONE);
	}

	/**
	 * initData's version for a user who is not active. It shows the not-active notice with the
	 * user id and hides the list, the footer and the header navigation.
	 */
	private void showNotActiveStatus() {

		llNoActive.setVisibility(View.VISIBLE);
		llNoMessage.setVisibility(View.GONE);
		lvChatContent.setVisibility(View.GONE);

		String user_id = ModelMoboUserInfo.getInstance().getUserId();
		tvNoActive.setText(String.format(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_account_not_active), user_id));
		rlFooterChat.setVisibility(View.GONE);

		tvHeaderTitle.setText(MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_support));

		llHeaderSetting.setVisibility(View.GONE);
		llHeaderBack.setVisibility(View.GONE);
	}

	/**
	 * Can be called from any thread. It hops to the UI thread and then queues UPDATE_CHAT, so the
	 * reload runs through mHandler.
	 */
	public static void updateScreen() {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
			    
			    Message msg = new Message();
                msg.what = UPDATE_CHAT;
                mHandler.sendMessage(msg);
				
			}
		});
	}

	// Status: 0 disconnected, 1 connected, 2 connecting, 3 connection established
	public static void updateConnectionStatus(final int status) {

		// Ignored for users who are not active, because their layouts have no live chat.
		if (ModelMoboUserInfo.getInstance().isUserActive()) {

			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					switch (status) {
					case 0:
						rlConnectionStatus.setVisibility(View.VISIBLE);
						tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_lost_connection));
						lvChatContent.setPullRefreshEnable(false);
						break;
					case 1:
						rlConnectionStatus.setVisibility(View.VISIBLE);
						tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_connected));
						
						// On reconnect, pull-to-refresh follows the same full-page rule of 20 used
						// elsewhere.
						if(listChatMessages.size() >= 20) {
							lvChatContent.setPullRefreshEnable(true);
						} else {
							lvChatContent.setPullRefreshEnable(false);
						}
						
						// In the support conversation a reconnect clears the list and fetches the
						// support messages again, since they are not read from the database.
						if (strSupportGroupId != null && strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
                            listChatMessages.clear();
                            loadSupportMessage();
						}
						
						break;
					case 2:
						rlConnectionStatus.setVisibility(View.VISIBLE);
						tvConnectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_notify_connecting));
						break;
					case 3:
						rlConnectionStatus.setVisibility(View.GONE);
						
						break;
					default:
						break;
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {

		// The base layer handles the click first; the branches below then match the view by
		// identity.
		super.onClick(v);

		if (v == llHeaderClose) {

			// Closing resets the visibility flags of all chat screens before the layer closes.
			ChatUtils.resetAllScreenVisibilityState();
			closeButtonPressed();

		} else if (v == llHeaderBack) {

			if (ChatUtils.isKeyboardDisplayed()) {
				ChatUtils.hideKeyboard(etInput);
			}

			// Leaving the conversation clears the visibility flags and the message list so later
			// pushes do not update this closed screen.
			SessionManagement.getInstance().setChatVisible(false);
			SessionManagement.getInstance().setChatMainVisible(false);
			SessionManagement.getInstance().setRecentChatVisible(false);
			ModelMoboChat.getInstance().updateNumberOfGMChat("0");

			listChatMessages.clear();
			
			if (strSupportGroupId != null && strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
			    
			    // From support, the user returns to the layer recorded in previousLayerId, or the
			    // layer closes when that is -1. Other chats always return to game list 1.
			    if (LayerMenuChatMain.previousLayerId == -1) {
	                closeButtonPressed();
	            } else {
	                DialogManager.getInstance().showGameList(LayerMenuChatMain.previousLayerId);
	            }
			} else {
			    
			    DialogManager.getInstance().showGameList(1);
			}

		} else if (v == llHeaderSetting) {

			// Settings need both a network connection and a live chat connection; otherwise the
			// click does nothing.
			if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {

				SessionManagement.getInstance().setChatVisible(false);
				SessionManagement.getInstance().setChatMainVisible(false);
				SessionManagement.getInstance().setRecentChatVisible(false);

				goToSetting();
			}

		} else if (v == btnSend) {

			if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {

				strChatMessage = etInput.getText().toString();

				// Whitespace-only text cannot reach this point because the watcher keeps send
				// disabled for it.
				if (!"".equals(strChatMessage)) {
					showListChatMessageLayout();
					sendMessage();
				}
			}

		} else if (v == ivEmoticons) {

			// Toggles between the emoticon panel and the keyboard. Opening the panel first clears
			// focus from the current layer so the keyboard gives way.
			if (isEmoticonOn) {

				isEmoticonOn = false;
				ChatUtils.getInstance();
				ChatUtils.showKeyboard(etInput);

			} else {

				DialogManager.getInstance().getCurrentLayer().clearFocus();

				ChatUtils.setUpEmoticon(etInput);
				isEmoticonOn = true;
			}

		} else if (v == llHeaderHomeAdminGroup) {

			// Needs a connection. The dialog's open button calls downloadMoboApp for the current
			// group with "chat"; either button dismisses the dialog.
			if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {

				String title = MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_title);
				String mainConten = MoboSDK.getInstance().getActivity().getResources().getString(R.string.sdk_mobo_compose_chat_group_page_dialog_content);
				String btnCancelTxt = MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_cancel);
				String btnDeleteTxt = MoboSDK.getInstance().getActivity().getResources().getString(R.string.sdk_mobo_compose_chat_group_page_dialog_btn_open);

				DialogManager.getInstance().ShowActionDiaLog(title, mainConten, btnCancelTxt, btnDeleteTxt, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogManager.dialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ChatUtils.downloadMoboApp(SessionManagement.getInstance().getCurGroupId(), "chat", ModelMoboUserInfo.getInstance().getUserId());
						DialogManager.dialog.dismiss();
					}
				});
			}

		} else if (v == btnActive) {
			activeUser();
		} else if (v == btnUpdateRequired) {
			updateProfile();
		}
	}

	// Send message function
	private void sendMessage() {

		// Runs the local save on the UI thread before starting the task, so the message appears at
		// once and lCurrentTime is set for the send.
		MoboLogger.getInstance().debug(TAG, "Send message function");

		// save into db and update ui
		saveDBAndUpdateLayout();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				boolean bSuccess;

				try {

					// The network send runs off the UI thread and uses the same time value as the
					// stored message's cid.
					String strSend = SmartfoxService.sendTextMessage(strChatMessage, SessionManagement.getInstance().getCurGroupId(), String.valueOf(lCurrentTime));
					MoboLogger.getInstance().debug(TAG, "Send message: strSend = " + strSend);

					// Counts as sent only when the service returns a non-empty string; a null, an
					// empty string or an exception counts as failure.
					bSuccess = strSend != null && !strSend.isEmpty();

				} catch (Exception ex) {
					MoboLogger.getInstance().debug(TAG, "Send chat message error: " + ex.getMessage());
					bSuccess = false;
				}

				return bSuccess;
			}

			@Override
			protected void onPostExecute(Boolean isSuccess) {

				// update ui
				if (isSuccess) {
					// After a successful send the sender-name map is cleared, so the next group
					// rebuild inserts name rows from scratch.
					resetMapNameInGroup();
				}
			}

		}.execute();
	}

	private static void resetMapNameInGroup() {

		// The model's map is cleared where it stands and set back. A null map stays null.
		mapNameChat = ModelMoboChat.getInstance().getNameMessageData();

		if (mapNameChat != null && mapNameChat.size() > 0) {
			mapNameChat.clear();
		}

		ModelMoboChat.getInstance().setNameMessageData(mapNameChat);
	}

	// Save into db and update the chat screen
	private void saveDBAndUpdateLayout() {

		MoboLogger.getInstance().debug(TAG, "Save db and update layout into chat screen");

		lCurrentTime = System.currentTimeMillis();
		curChatMessage = new DBModelChatMessage();

		// 1 when offline, 0 when connected
		int status;
		try {

			// Status 1 means no network or no live chat connection.
			if (!(SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())) {
				status = 1;
			} else {
				status = 0;
			}

			// insert into db and update layout chat
			curChatMessage.setId(lCurrentTime);
			curChatMessage.setMessage(strChatMessage);
			curChatMessage.setFromUserId(ModelMoboUserInfo.getInstance().getUserId());
			curChatMessage.setGroupId(SessionManagement.getInstance().getCurGroupId());
			curChatMessage.setDateChat(ChatUtils.dateConvert(lCurrentTime));
			curChatMessage.setTimeChat(ChatUtils.timeConvert(lCurrentTime));
			curChatMessage.setIsGroup(isGroup);
			curChatMessage.setCid(String.valueOf(lCurrentTime));
			curChatMessage.setType(0);
			// Offline messages are stored with status -2 and connected ones with 3; initData later
			// moves 3 to -1.
			curChatMessage.setStatus(status != 0 ? -2 : 3);

			ModelManagement.getInstance().addOrUpdateChatMessage(curChatMessage);

			// update layout
			updateListChat(curChatMessage, listChatMessages);

			SessionManagement.getInstance().setLastSenderLastMessage(curChatMessage);

			// reset etMessage
			etInput.setText("");

			// update db recent message
			String messageContent = strChatMessage;

			// The preview in the recent-chat entry keeps at most 40 characters: a 55-character
			// message becomes its first 40 plus "...".
			if (strChatMessage.length() > 40) {
				messageContent = strChatMessage.substring(0, 40) + "...";
			}

			// In groups the preview starts with the sender's full name in bold black HTML.
			if (isGroup == 1) {
				messageContent = "<font color=#000000><b>" + ModelMoboUserInfo.getInstance().getUserFullName() + "</b></font>: " + messageContent;
			}

			// If there is no recent-chat entry for this group, neither the entry nor the group
			// member record is updated.
			DBModelChatRecent chatRecent = ModelManagement.getInstance().getChatRecent(SessionManagement.getInstance().getCurGroupId());

			if (chatRecent != null) { // update chat recent

				MoboLogger.getInstance().debug(TAG, "Store chat recent and group member into db");

				chatRecent.setLastMessage(messageContent);
				chatRecent.setLastMessageTime(ChatUtils.timeConvert(lCurrentTime));
				chatRecent.setLastMessageDate(ChatUtils.dateConvert(lCurrentTime));
				chatRecent.setLastTime(lCurrentTime);

				// An offline send sets isRead to -1 on the recent-chat entry; updateSentStatus
				// later sets it to -1 or 0 from the message status.
				if (status != 0) {
					chatRecent.setIsRead(-1);
				}

				ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);

				// update chat name
				DBModelGroupMember curGroupMember = ModelManagement.getInstance().getGroupMember(SessionManagement.getInstance().getCurGroupId());
				// The member record's name is taken from the header title as shown, including any
				// "..." truncation.
				curGroupMember.setName(tvHeaderTitle.getText().toString());
				ModelManagement.getInstance().addOrUpdateGroupMember(curGroupMember);
			} else {
				MoboLogger.getInstance().debug(TAG, "model recent chat is null");
			}

		} catch (Exception ex) {
			MoboLogger.getInstance().error(TAG, "DB error: " + ex.getMessage());
		}
	}

	/**
	 * Appends one message to the given list and refreshes the adapter. It is used for both sent
	 * and received messages.
	 */
	private static void updateListChat(DBModelChatMessage chatMessage, List<DBModelChatMessage> listChats) {

		// The first visible row is read before the append and restored afterwards, so the list
		// does not jump when the adapter refreshes.
		int index = lvChatContent.getFirstVisiblePosition();

		listChats.add(chatMessage);

		// curChatMessage is set by the first message only. In the support conversation it always
		// follows the newest one.
		if (curChatMessage == null) {
			curChatMessage = chatMessage;
		}

		if (strSupportGroupId.equals(SessionManagement.getInstance().getCurGroupId())) {
			curChatMessage = chatMessage;
		}

		// update adapter
		if (chatMessage.getIsGroup() == 1) {
			showNameInGroup(listChats, SessionManagement.getInstance().getLastSenderLastMessage());
		} else {
			adapterMenuChatIM.updateListChat(listChats, SessionManagement.getInstance().getLastSenderLastMessage());
		}

		lvChatContent.setSelection(index);
	}

	// Insert sender name rows (type 2) before each run of messages from the same sender
	private static void showNameInGroup(List<DBModelChatMessage> listChat, DBModelChatMessage lastChatMessage) {

		ModelFriend mf = new ModelFriend();

		try {

			// Each rebuild clears the name map and listGroupChat first, so running it twice gives
			// the same rows. For example, messages [A from 5, B from 5, mine, C from 5] become
			// [name5, A, B, mine, name5, C].
			resetMapNameInGroup();
			mapNameChat = ModelMoboChat.getInstance().getNameMessageData();

			if (listGroupChat != null) {
				listGroupChat.clear();
			}

			for (DBModelChatMessage message : listChat) {

				// Name rows already in the input are skipped so they are not copied again.
				if (message.getType() != 2) {
					if (message.getType() == 1 || message.getType() == 6) {

						mf = new ModelFriend();
						mf.setId(message.getFromUserId());

						// A sender id that is not numeric makes Long.valueOf throw. The outer
						// catch logs it, leaving listGroupChat with only the rows built up to that
						// point.
						DBModelFriend dbModelNF = ModelManagement.getInstance().getFriend(Long.valueOf(message.getFromUserId()));

						if (dbModelNF != null) {
							mf = vn.lanbevan.sdk.lib.Message.GSON.fromJson(dbModelNF.getFriend(), ModelFriend.class);
						}

						// A name row is inserted only when the sender differs from the one
						// recorded for this group.
						if (!message.getFromUserId().equals(mapNameChat.get(SessionManagement.getInstance().getCurGroupId()))) {

							mapNameChat.put(SessionManagement.getInstance().getCurGroupId(), message.getFromUserId());

							DBModelChatMessage nameChat = new DBModelChatMessage();

							// The name row shows the friend's name, then the full name, and falls
							// back to the raw id when both are null.
							if (mf.getName() == null && mf.getFullName() == null) {
								nameChat.setMessage(mf.getId());
							} else {

								if (mf.getName() != null) {
									nameChat.setMessage(mf.getName());
								} else {
									nameChat.setMessage(mf.getFullName());
								}
							}

							nameChat.setType(2);
							listGroupChat.add(nameChat);
						}
					} else if (message.getType() == 0) {
						// The user's own message resets the recorded sender, so the next incoming
						// message gets a name row again.
						mapNameChat.put(SessionManagement.getInstance().getCurGroupId(), "");
					}

					listGroupChat.add(message);
					// The adapter and the pull switch are updated on every loop pass, so the last
					// pass decides. For example, 19 rows turn pull-to-refresh off.
					adapterMenuChatIM.updateListChat(listGroupChat, lastChatMessage);

					if (listGroupChat.size() < 20) {
						lvChatContent.setPullRefreshEnable(false);
					} else {
						lvChatContent.setPullRefreshEnable(true);
					}
				}
			}
		} catch (Exception ex) {
			MoboLogger.getInstance().error(TAG, "showNameInGroup Error: " + ex.getMessage());
		}
	}

	@Override
	public void onRefresh() {

		// The page load runs 2 seconds later on mLoadingHandler. Without a live connection it only
		// stops the refresh spinner.
		mLoadingHandler.postDelayed(new Runnable() {

			@SuppressLint("NewApi")
			public void run() {

				if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {

					List<DBModelChatMessage> lst = DatabaseService.getChatMessageByGroupId(SessionManagement.getInstance().getCurGroupId(),
							String.valueOf(nNumberOfLoadingItem));

					if (lst != null && !lst.isEmpty()) {
						// Walking the page backwards while inserting at the front keeps the page's
						// own order: [a, b, c] ends up as [a, b, c, old...].
						for (int i = lst.size() - 1; i > -1; i--) {
							listChatMessages.add(0, lst.get(i));
						}

						if (isGroup == 1) {
							showNameInGroup(listChatMessages, curChatMessage);
						} else {
							DBModelChatMessage lastChatMessage = DatabaseService.getLastChatMessage(SessionManagement.getInstance().getCurGroupId());
							adapterMenuChatIM.updateListChat(listChatMessages, lastChatMessage);
						}

						// The top offset of the first visible row is kept, so the new scroll
						// position lines up with what was on screen.
						View v = lvChatContent.getChildAt(0);
						int y = 0;

						if (v == null) {
							y = 0;
						} else {
							y = v.getTop();
						}

						// A short page ends paging. For example, 7 rows set the position to 7 and
						// turn pull-to-refresh off. A full page of 20 keeps paging and raises the
						// next request from 20 to 40.
						if (lst.size() < nNumberOfLoadingItem) {

							nSelectionPosition = lst.size();
							lvChatContent.setSelectionFromTop(nSelectionPosition, y);
							lvChatContent.setPullRefreshEnable(false);

						} else {

							nSelectionPosition = 20;
							lvChatContent.setSelectionFromTop(nSelectionPosition, y);

							nNumberOfLoadingItem += 20;
							onLoad();
						}
					}
				}

				onLoad();
			}
		}, 2 * 1000);
	}

	/**
	 * Stops the refresh indicator and stamps it with the current time.
	 */
	private void onLoad() {
		lvChatContent.stopRefresh();
		lvChatContent.setRefreshTime(ChatUtils.timeConvert(System.currentTimeMillis()));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v == llNoMessage) {

			if (ChatUtils.isKeyboardDisplayed()) {
				ChatUtils.hideKeyboard(etInput);
			}

			if (ChatUtils.isEmoticonDisplayed) {
				DialogManager.getInstance().hideEmoticons();
				ChatUtils.isEmoticonDisplayed = false;
			}

		} else if (v == lvChatContent) {

			if (ChatUtils.isKeyboardDisplayed()) {
				ChatUtils.hideKeyboard(etInput);
			}

			if (ChatUtils.isEmoticonDisplayed) {
				DialogManager.getInstance().hideEmoticons();
				ChatUtils.isEmoticonDisplayed = false;
			}
		}

		// Returning false lets the list still scroll and take item clicks after the keyboard and
		// emoticons are hidden.
		return false;
	}

	// Process received message from server
	public static void updateChatReceiver(final DBModelChatMessage receivedMessage) {
		// Called for messages pushed from the server on any thread. The UI work runs on the
		// activity's UI thread.
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (receivedMessage != null) {

					showListChatMessageLayout();
					// Locks the shared list so the received message and the sent-status updates
					// change it one at a time.
					synchronized (listChatMessages) {

						// Messages for other conversations are dropped here; only the open
						// conversation's list grows.
						if (SessionManagement.getInstance().getCurGroupId().equals(receivedMessage.getGroupId())) {

							if (listChatMessages != null) {
								updateListChat(receivedMessage, listChatMessages);
							}

							// Type 5: group edited, update header name
							if (receivedMessage.getType() == 5) {
								if (SessionManagement.getInstance().getCurGroupName() != null && !SessionManagement.getInstance().getCurGroupName().isEmpty()) {
									tvHeaderTitle.setText(SessionManagement.getInstance().getCurGroupName());
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Only the "retry" type removes the message. remove finds it through the message class's
	 * equals.
	 */
	public static void updateDeleteRetry(final DBModelChatMessage chatMessage, final String type) {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (type.equals("retry")) {

					synchronized (listChatMessages) {
						listChatMessages.remove(chatMessage);
					}
				}
			}
		});
	}

	/**
	 * Updates the read flag of the recent-chat entry from the message status: -2 gives -1,
	 * anything else 0. It then redraws the list.
	 */
	public static void updateSentStatus(final DBModelChatMessage chatMessage, final String typeCheck) {

		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (chatMessage != null) {

					synchronized (listChatMessages) {

						DBModelChatRecent chatRecent = ModelManagement.getInstance().getChatRecent(chatMessage.getGroupId());

						if (chatRecent != null) {

							if (chatMessage.getStatus() == -2) {
								chatRecent.setIsRead(-1);
							} else {
								chatRecent.setIsRead(0);
							}

							ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
						}

						// A retried message is added again at the end, after updateDeleteRetry
						// removed it.
						if (typeCheck.equals("retry")) {
							listChatMessages.add(chatMessage);
						}

						if (chatMessage.getIsGroup() == 1) {
							showNameInGroup(listChatMessages, chatMessage);
						} else {
							// One-to-one chats get a new adapter with this message as the last
							// one.
							adapterMenuChatIM = new AdapterMenuChatIM(MoboSDK.getInstance().getActivity(), listChatMessages, chatMessage);
							lvChatContent.setAdapter(adapterMenuChatIM);
						}
					}
				}
			}
		});
	}

	/**
	 * Sets the banner from the model's current status. A fresh "connected" state is shown for 2000
	 * ms, then hidden by switching to status 3.
	 */
	private void checkConnectionStatus() {

		try {

			final int connectionStatus = ModelMoboChat.getInstance().getConnectionStatus();

			switch (connectionStatus) {
			case 0:
				updateConnectionStatus(0);
				break;
			case 1:
				updateConnectionStatus(1);
				mLoadingHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						updateConnectionStatus(3);
					}
				}, 2000);
				break;
			case 2:
				updateConnectionStatus(2);
				break;
			case 3:
				updateConnectionStatus(3);
				break;
			default:
				break;
			}

		} catch (Exception ex) {

			MoboLogger.getInstance().error(TAG, "checkConnectionStatus Error: " + ex.getMessage());
		}
	}
}
