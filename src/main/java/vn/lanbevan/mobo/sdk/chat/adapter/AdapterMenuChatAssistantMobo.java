/*
 * Lists assistant notices in a chat menu as rows of two kinds: pending friend requests (activity
 * type "1") with accept and deny buttons, and accepted-request notices (type "2"). The constructor
 * sorts the given list in place, highest id first, and keeps a reference to it. The caller's list
 * is therefore reordered, and later removals here change it too. Accept and deny call ChatAPI. On
 * a reply with code "1" they update the cached friend record and delete the message from
 * ModelManagement and from the list. They then either hide the admin record when nothing is left
 * or copy the newest remaining message into the recent chat, and redraw.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class AdapterMenuChatAssistantMobo extends BaseAdapter {

	/** The Constant TAG. */
	private static final String TAG = "AdapterAdminMobo";
	
    /** The m logger. */
    private static Logger mLogger = new Logger(SdkUtils.getSdkVersion());
    
    /** The is show check view. */
    public static boolean isShowCheckView=false;
    
    /** The is show check view ok. */
    public static boolean isShowCheckViewOK=false;
	
	/** The m context. */
	private Context mContext;
	
	/** The holder. */
	private Holder holder;
	
	/** The holder ok. */
	private HolderOK holderOK;
	
	/** The m list assistant mess. */
	private List<DBModelMoboMessage> mListAssistantMess;
	
	/**
	 * Instantiates a new adapter menu chat assistant mobo.
	 *
	 * @param context the context
	 * @param mListAssistantMess the m list assistant mess
	 */
	public AdapterMenuChatAssistantMobo(Context context, List<DBModelMoboMessage> mListAssistantMess) {
		// The shared static logger gets its domain URL again on every construction, from the
		// current ModelDomain value.
		mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());
		this.mContext = context;
		this.mListAssistantMess = mListAssistantMess;
		// Sorting happens only here, so the order depends on the list as passed in. Removals in
		// the click handlers keep the remaining items in descending id order, which is why index 0
		// is treated as the newest message.
		sortListByTime(mListAssistantMess);
	}
	
	/**
	 * Gets the view send request.
	 *
	 * @param view the view
	 * @param parent the parent
	 * @param content the content
	 * @return the view send request
	 */
	private View getViewSendRequest(View view, ViewGroup parent, final DBModelMoboMessage content) {
		// Inflates a fresh row on every call and stores its widgets in the shared holder field,
		// which therefore refers to the most recently built row. The click listeners below capture
		// content, not the holder.
		final View v = LayoutInflater.from(mContext).inflate(R.layout.sdk_mobo_menu_chat_assistant_mobo_friend_request_item,
				parent, false);
		holder = new Holder();
		
		holder.ivRequestAvatar=(ViewCircleImageView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_iv_avatar);
		holder.ivRequestChecked=(ImageView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_iv_check);
		holder.ivRequestUnchecked=(ImageView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_iv_uncheck);
		
		holder.tvRequestNotice=(TextView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_tv_notice);
		holder.tvRequestTime=(TextView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_tv_time);
		holder.tvRequestDate=(TextView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_tv_date);
		holder.btnRequestAccept=(LinearLayout) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ll_accept);
		holder.btnRequestDeny=(LinearLayout) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ll_deny);
		
		String url=ChatUtils.getRightImageURL(content.getAvatar());
		holder.ivRequestAvatar.setImageUrl(url);
		
		// The static isShowCheckView flag switches every request row between two modes. In
		// selection mode exactly one of the checked and unchecked icons shows, chosen by
		// content.isChecked(); in normal mode both are hidden.
		if(isShowCheckView){
			
			if(content.isChecked()){
				holder.ivRequestChecked.setVisibility(View.VISIBLE);
				holder.ivRequestUnchecked.setVisibility(View.GONE);
			}
			else{
				holder.ivRequestChecked.setVisibility(View.GONE);
				holder.ivRequestUnchecked.setVisibility(View.VISIBLE);
			}
		}
		else{
			holder.ivRequestChecked.setVisibility(View.GONE);
			holder.ivRequestUnchecked.setVisibility(View.GONE);
		}
	
		// A null or empty message leaves the layout's default notice text in place.
		if(content.getMessage()!=null && !content.getMessage().isEmpty()){
			holder.tvRequestNotice.setText(content.getMessage());
		}
		
		// getTime() holds epoch milliseconds as a decimal string; a non-numeric value makes
		// Long.valueOf throw NumberFormatException out of getView.
		if(content.getTime()!=null && !content.getTime().isEmpty()){
			holder.tvRequestTime.setText(String.valueOf(ChatUtils.timeConvert(Long.valueOf(content.getTime()))));
			holder.tvRequestDate.setText(String.valueOf(ChatUtils.dateConvert(Long.valueOf(content.getTime()))));
		}
		
		// The date line shows only for messages not from today, so same-day rows show just the
		// time.
		if (content.getTime()!=null && !content.getTime().isEmpty() && !DateUtils.isToday(Long.valueOf(content.getTime()))) {
			holder.tvRequestDate.setVisibility(View.VISIBLE);
		} else {
			holder.tvRequestDate.setVisibility(View.GONE);
		}
		
		holder.btnRequestAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Acceptance goes ahead only when there is network connectivity and the SmartFox
				// connection is up; otherwise the tap does nothing.
				if(SdkUtils.checkConn(MoboSDK.getInstance().getActivity())){
					if(SmartfoxService.isConnected()){
						try {
							// The request is accepted by the sender's user id, while deny below
							// passes the message cid instead.
							ChatAPI.getInstance().friendAccept(content.getUserId(), new ResultListener<String>() {
								
								@Override
								public void onSuccess(String result) {
									Message msg = Message.GSON.fromJson(result, Message.class);
									
									try {
										if(msg!=null){
											// Code "1" marks success; any other code shows the
											// server's msg text in an OK dialog and leaves the
											// list as it is.
											if ("1".equals(msg.getCode())){
												
												// If a friend record is cached for this user, its
												// stored JSON is parsed, flagged isFriend "1" and
												// written back through addOrUpdateFriend.
												DBModelFriend fModel= ModelManagement.getInstance().getFriend(Long.valueOf(content.getUserId()));
												if (fModel!=null) {
													ModelFriend f = Message.GSON.fromJson(fModel.getFriend(), ModelFriend.class);
													f.setIsFriend("1");
													fModel.setFriend(Message.GSON.toJson(f));
													ModelManagement.getInstance().addOrUpdateFriend(fModel);
												}
											     
												// The message is removed from both the store and the
												// adapter's list; the list removal is what shrinks
												// getCount before notifyDataSetChanged.
												ModelManagement.getInstance().removeMoboMessage(content.getCid());
												mListAssistantMess.remove(content);
												
												DBModelMoboAdmin admin= ModelManagement.getInstance().getMoboAdmin("1");
                                                
												// Once no requests remain, the admin record under
												// key "1" is set to isShown 0 and saved.
												if(mListAssistantMess.size()==0){
                                                	admin.setIsShown(0);
                                                	ModelManagement.getInstance().addOrUpdateMoboAdmin(admin);
                                                }
                                                else{
                                                	// Index 0 holds the highest remaining id, so the
                                                	// recent chat for this message's group takes that
                                                	// message's text as its last message.
                                                	DBModelMoboMessage lastMessage =mListAssistantMess.get(0);
                                              	  	ModelManagement.getInstance().getChatRecent(content.getGroupId()).setLastMessage(lastMessage.getMessage());
                                                }
												
												notifyDataSetChanged();
											}
											else{
												mLogger.e(TAG, "Friend accept fail because user was friend [Code = -5000]");
												DialogManager.getInstance().showOKDialog(msg.getMsg(),
												MoboSDK.getInstance().getActivity().getResources().getString(R.string.LayerActivePhone_dialog_phone_used_title),
												MoboSDK.getInstance().getActivity().getResources().getString(R.string.UpdateVersion_dialog_button_ok));
											}
											
										}
									} catch (Exception e) {
										// Any exception here is only logged; steps already done,
										// such as the store removal, are not undone.
										MoboLogger.getInstance().error(TAG, "friendAccept Error: " + e.getMessage());
									}
								}
								
								@Override
								public void onFail(String error) {
									MoboLogger.getInstance().error(TAG, "friendAccept onFail: " + error);
								}
							});
						} catch (Exception e) {
							// Exceptions thrown while starting the request are logged, and the row
							// stays as it is.
							MoboLogger.getInstance().error(TAG, "friendAccept Error: " + e.getMessage());
						}
						
					}
				}
			}
		});
		
		holder.btnRequestDeny.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(SdkUtils.checkConn(MoboSDK.getInstance().getActivity())){
					if(SmartfoxService.isConnected()){
						// Deny asks for confirmation first: the cancel listener only dismisses
						// DialogManager.dialog, while the confirm listener sends the request.
						DialogManager.getInstance().ShowActionDiaLog(MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_title), 
								MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_admin_mobo_deny_confirm_message),
								MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_setting_delete_messsage_cancel),
								MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_admin_mobo_friend_request_deny),
								new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										DialogManager.dialog.dismiss();
									}
								},
								new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										try {
											// Deny is keyed by the message cid. On code "1" it
											// follows the accept path but sets isFriend "0"; for
											// any other code the confirmation dialog stays open
											// and nothing is shown.
											ChatAPI.getInstance().friendDeny(content.getCid(), new ResultListener<String>() {
												
												@Override
												public void onSuccess(String result) {
													try {
														Message msg = Message.GSON.fromJson(result, Message.class);
														if(msg!=null){
															if ("1".equals(msg.getCode())){
																
																DBModelFriend fModel= ModelManagement.getInstance().getFriend(Long.valueOf(content.getUserId()));
																if (fModel!=null) {
																	ModelFriend f = Message.GSON.fromJson(fModel.getFriend(), ModelFriend.class);
																	f.setIsFriend("0");
																	fModel.setFriend(Message.GSON.toJson(f));
																	ModelManagement.getInstance().addOrUpdateFriend(fModel);
																}
																// The confirmation dialog closes only after a
																// successful reply.
																DialogManager.dialog.dismiss();
																ModelManagement.getInstance().removeMoboMessage(content.getCid());
																mListAssistantMess.remove(content);
																DBModelMoboAdmin admin= ModelManagement.getInstance().getMoboAdmin("1");
			                                                	ModelManagement.getInstance().getLastMoboMessage("1");
			                                                	
			                                                	if(mListAssistantMess.size()==0){
			                                                		admin.setIsShown(0);
			                                                		ModelManagement.getInstance().addOrUpdateMoboAdmin(admin);
			                                                	}
			                                                	else{
			                                                		// As with accept, index 0 is the newest remaining
			                                                		// message by id.
			                                                		DBModelMoboMessage lastMessag =mListAssistantMess.get(0);
			                                              	  	ModelManagement.getInstance().getChatRecent(content.getGroupId()).setLastMessage(lastMessag.getMessage());
			                                                	}
																
																notifyDataSetChanged();
															}
														}
													} catch (Exception e) {
														MoboLogger.getInstance().error(TAG, "friendDeny Error: " + e.getMessage());
													}
													
												}
												
												@Override
												public void onFail(String error) {
													MoboLogger.getInstance().error(TAG, "friendDeny onFail: " + error);
												}
											});
										} catch (Exception e) {
											MoboLogger.getInstance().error(TAG, "friendDeny Error: " + e.getMessage());
										}
									
									}
								}
						);
					}
				}
			}
		});
	
		return v;
	}
	
	/**
	 * Gets the view send request ok.
	 *
	 * @param view the view
	 * @param parent the parent
	 * @param content the content
	 * @return the view send request ok
	 */
	private View getViewSendRequestOK(View view, ViewGroup parent, DBModelMoboMessage content) {
		// Builds an accepted-request notice row with no buttons: avatar, text, time, date and the
		// selection icons driven by the static isShowCheckViewOK flag.
		final View v = LayoutInflater.from(mContext).inflate(R.layout.sdk_mobo_menu_chat_assistant_mobo_friend_request_ok_item,
				parent, false);
		holderOK = new HolderOK();
		
		holderOK.ivRequestOKAvatar=(ViewCircleImageView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_avatar);
		holderOK.ivRequestOKChecked=(ImageView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_checked);
		holderOK.ivRequestOKUnchecked=(ImageView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_unchecked);
		
		holderOK.tvRequestOKNotice=(TextView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_notice);
		holderOK.tvRequestOKTime=(TextView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_time);
		holderOK.tvRequestOKDate=(TextView) v.findViewById(R.id.sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_date);
		
		String url=ChatUtils.getRightImageURL(content.getAvatar());
		holderOK.ivRequestOKAvatar.setImageUrl(url);
		holderOK.tvRequestOKNotice.setText(content.getMessage());
		// Requires getTime() to hold epoch milliseconds as a decimal string; there is no null or
		// empty guard here, so Long.valueOf throws otherwise.
		holderOK.tvRequestOKTime.setText(String.valueOf(ChatUtils.timeConvert(Long.valueOf(content.getTime()))));
		holderOK.tvRequestOKDate.setText(String.valueOf(ChatUtils.dateConvert(Long.valueOf(content.getTime()))));
		if (!DateUtils.isToday(Long.valueOf(content.getTime()))) {
			holderOK.tvRequestOKDate.setVisibility(View.VISIBLE);
		} else {
			holderOK.tvRequestOKDate.setVisibility(View.GONE);
		}
		
		if(isShowCheckViewOK){
			if(content.isChecked()){
				holderOK.ivRequestOKChecked.setVisibility(View.VISIBLE);
				holderOK.ivRequestOKUnchecked.setVisibility(View.GONE);
			}
			else{
				holderOK.ivRequestOKChecked.setVisibility(View.GONE);
				holderOK.ivRequestOKUnchecked.setVisibility(View.VISIBLE);
			}
		}
		else{
			holderOK.ivRequestOKChecked.setVisibility(View.GONE);
			holderOK.ivRequestOKUnchecked.setVisibility(View.GONE);
		}
		return v;
	}
	
	/**
	 * Sorts the list by id in descending order.
	 *
	 * @param list the list
	 */
	private void sortListByTime(List<DBModelMoboMessage> list) {
		// Compares by getId(), not by time, and swaps out-of-order pairs in place. For ids [3, 7,
		// 5]: i=0, j=1 swaps to [7, 3, 5]; i=0, j=2 keeps it; i=1, j=2 swaps to [7, 5, 3].
		DBModelMoboMessage one;
		DBModelMoboMessage two;
		for (int i = 0; i < list.size() - 1; i++)
			for (int j = i + 1; j < list.size(); j++)
			{
				one = list.get(i);
				two = list.get(j);
				if (one.getId() < two.getId())
				{
					// remove(i) followed by add(i, two) keeps the size, so index j still holds the
					// old copy of two. The next remove(j) drops that copy before one is inserted
					// there.
					list.remove(i);
					list.add(i, two);
					list.remove(j);
					list.add(j, one);
				}
			}
		}

	@Override
	public int getCount() {
		// A null list counts as empty here, though getItem and getView read the list without a
		// null check.
		return mListAssistantMess == null ? 0 : mListAssistantMess.size();
	}

	@Override
	public Object getItem(int position) {
		return mListAssistantMess.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first element equal to the one at position, which is position itself
		// unless an earlier element compares equal.
		return mListAssistantMess.indexOf(mListAssistantMess.get(position));
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Dispatches on activity type: "1" builds a request row and "2" an accepted notice. Any
    	// other type returns convertView as it came in. Both builders inflate new views rather
    	// than reusing convertView.
    	String itemType=mListAssistantMess.get(position).getActivityType();
    	DBModelMoboMessage content = mListAssistantMess.get(position);
        if(content!=null){
        	if(itemType.equals("1")){
    	      convertView = getViewSendRequest(convertView, parent, content);
      	}
        	else if(itemType.equals("2")){
        		convertView=getViewSendRequestOK(convertView, parent, content);
        	}
        }
        return convertView;
    }
    
    @Override
	public int getViewTypeCount() {
    	// Two row layouts, one for each activity type the adapter builds.
    	return 2;
    }
	
	/**
	 * The Class Holder.
	 */
	private static class Holder {
		
		/** The iv request avatar. */
		ViewCircleImageView ivRequestAvatar;
		
		/** The iv request checked. */
		ImageView ivRequestChecked;
		
		/** The iv request unchecked. */
		ImageView ivRequestUnchecked;
		
		/** The tv request notice. */
		TextView tvRequestNotice;
		
		/** The tv request time. */
		TextView tvRequestTime;
		
		/** The tv request date. */
		TextView tvRequestDate;
		
		/** The btn request accept. */
		LinearLayout btnRequestAccept;
		
		/** The btn request deny. */
		LinearLayout btnRequestDeny;
	}
	
	/**
	 * The Class HolderOK.
	 */
	private static class HolderOK {
		
		/** The iv request ok avatar. */
		ViewCircleImageView ivRequestOKAvatar;
		
		/** The iv request ok checked. */
		ImageView ivRequestOKChecked;
		
		/** The iv request ok unchecked. */
		ImageView ivRequestOKUnchecked;
		
		/** The tv request ok notice. */
		TextView tvRequestOKNotice;
		
		/** The tv request ok time. */
		TextView tvRequestOKTime;
		
		/** The tv request ok date. */
		TextView tvRequestOKDate;
		
	}
	
}
