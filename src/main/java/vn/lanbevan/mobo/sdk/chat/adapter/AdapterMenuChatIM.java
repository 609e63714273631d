/*
 * Renders one chat conversation in a ListView. It does this from a shared list of
 * DBModelChatMessage rows, and each row's type (0 to 7) selects one of eight layout builders. Each
 * builder inflates its layout once, caches its child views in a Holder stored as the view tag, and
 * rebinds them when the row view is recycled. Outgoing text rows show a failed, sending or sent
 * state. Tapping a failed row opens a dialog whose retry and delete actions do database work in an
 * AsyncTask, then update ModelManagement, the recent-chat preview and LayerMenuChatComposeChat.
 * Tapping a sender's avatar on an incoming row can start a friend invite.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.DatabaseService;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeChat;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The caller keeps the message list and swaps it in through resetData or updateListChat, so the
 * adapter never builds the list itself.
 */
public class AdapterMenuChatIM extends BaseAdapter {
	/**
	 * Holds the caller's list reference as given. Changes the caller makes to it are seen on the
	 * next getView, and deleteErrorMessage removes items from this same list.
	 */
	private List<DBModelChatMessage> mListMess;
	private Context mContext;
	private boolean flag;
	private final static String TAG = "AdapterMenuChatIM";
	/**
	 * Only the sent row whose id equals this message's id shows the extra send-status text. While
	 * it is null, no row shows it.
	 */
	public DBModelChatMessage mLastChatMessage;

	
	/**
	 * Leaves mLastChatMessage null, so no sent row shows the send-status text until updateListChat
	 * supplies one.
	 */
	public AdapterMenuChatIM(Context context, List<DBModelChatMessage> listMess) {
		this.mContext = context;
		this.mListMess = listMess;
	}

	public AdapterMenuChatIM(Context context,List<DBModelChatMessage> listMess, DBModelChatMessage lastChatMessage) {
		this.mContext = context;
		this.mListMess = listMess;
		this.mLastChatMessage = lastChatMessage; 
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the ListView shows no rows instead of failing.
		return mListMess == null ? 0 : mListMess.size();
	}

	@Override
	public Object getItem(int position) {
		return mListMess.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf finds the first element equal to the item, so the id equals the position unless
		// an earlier element compares equal to it.
		return mListMess.indexOf(mListMess.get(position));
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getType can return, because ListView keeps one recycle pool per
		// view type and expects types in the range 0 to count minus one.
		return 8;
	}

	@Override
	public int getItemViewType(int position) {
		// The stored message type is used directly as the view type. This is what makes ListView
		// hand each builder only convertViews of the same layout.
		int type = mListMess.get(position).getType();
		return type;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		int type = getItemViewType(position);
		View view = convertView;
		final DBModelChatMessage content = mListMess.get(position);
		// Each case matches one view type to a builder, which returns either the recycled
		// convertView or a newly inflated one.
		switch (type) {
		case 0:
			view = getViewSendText(convertView, parent, content);
			break;
		case 1:
			view = getViewReceiveText(convertView, parent, content, position);
			break;
		case 2:
			view = getViewPmPersonText(convertView, parent, content);
			break;
		case 3:
			view = getViewLeaveNoticeText(convertView, parent, content);
			break;
		case 4:
			view = getViewAddNoticeText(convertView, parent, content);
			break;
		case 5:
			view = getViewChangeGroupText(convertView, parent, content);
			break;
		case 6:
			view = getViewOtherMediaText(convertView, parent, content, position);
			break;
		case 7:
			view = getViewGMDone(convertView, parent, content);
			break;
		default:
			break;
		}
		return view;
	}
	
	private View getViewSendText(View convertView, final ViewGroup parent,
			final DBModelChatMessage content) {
		Holder holder = null;
		// A view without a tag is inflated again, so every view that reaches the else branch
		// carries a Holder built for this same layout.
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_im_mine_item, parent, false);
			holder = new Holder();
			holder.tvTextSender = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_tv_message);
			holder.tvTimeSender = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_tv_time);
			holder.tvSenderDate = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_tv_date);
			holder.tvError = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_tv_error);
			holder.llError= (LinearLayout) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_ll_error);
			holder.llSentStatus = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_menu_chat_ll_sent_status);
			holder.llSendingStatus = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_ll_sending);
			holder.tvSendStatus = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_im_mine_item_tv_send_status);
			holder.llMessageContent = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_mine_item_ll_message);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// bind data
		int listViewWidth = SessionManagement.getInstance().getnListViewChatWidth();
		// The bubble width is capped at the list width minus a fifth of it. For a width of 1000,
		// cal is 200 and the text may be at most 800 wide. Integer division happens before
		// Math.round, so for 1003, cal is still 200.
		int cal = Math.round(listViewWidth / 5);

		// convert :) to emotion icon
		Spannable textMessage = EmoticonFactory.getSmiledText(MoboSDK
				.getInstance().getActivity(), content.getMessage(), 20);
		holder.tvTextSender.setText(textMessage);
		holder.tvTextSender.setMaxWidth(listViewWidth - cal);
		// Sets the lighter background first. The sent-status branch below replaces it, so only
		// failed and sending messages keep the light bubble.
		holder.llMessageContent.setBackgroundResource(R.drawable.sdk_mobo_bogoc_border_textview_im_nen_xanh_nhat);
		holder.tvSenderDate.setText(", " + content.getDateChat());
		holder.tvSenderDate.setVisibility(View.GONE);
		// The id is read as a millisecond timestamp, the same value retrySendText stores. The date
		// suffix appears only for a positive id that does not fall on the current day.
		if (content.getId() > 0) {
			// today tvSenderDate no display
			boolean isToDay = DateUtils.isToday(content.getId());
			if (!isToDay) {
				holder.tvSenderDate.setVisibility(View.VISIBLE);
			} else {
				holder.tvSenderDate.setVisibility(View.GONE);
			}
		}
		
		// check status for showing icon
		switch(content.getStatus()) {
			// Statuses -1 and -2 both show the error indicator and hide the sending and sent
			// indicators, which makes the error area tappable through the listener below.
			case -1:
			case -2:
				holder.tvError.setVisibility(View.VISIBLE);
				holder.llError.setVisibility(View.VISIBLE);
				holder.llSendingStatus.setVisibility(View.GONE);
				holder.llSentStatus.setVisibility(View.GONE);
				break;
			// Status 3 is what retrySendText gives a re-sent message, so a retried row shows the
			// sending indicator until the stored status changes.
			case 3:
				holder.tvError.setVisibility(View.GONE);
				holder.llError.setVisibility(View.GONE);
				holder.llSendingStatus.setVisibility(View.VISIBLE);
				holder.llSentStatus.setVisibility(View.GONE);
				break;
			// Statuses 1 and 2 show the sent state, and only here are the time text and the darker
			// bubble set.
			case 1:
			case 2:
				holder.tvError.setVisibility(View.GONE);
				holder.llError.setVisibility(View.GONE);
				holder.llSendingStatus.setVisibility(View.GONE);
				holder.llSentStatus.setVisibility(View.VISIBLE);

				// Matching is by id, so exactly the row whose id equals mLastChatMessage's carries
				// the send-status label.
				if ((mLastChatMessage != null) && (mLastChatMessage.getId() == content.getId())) {
					holder.tvSendStatus.setVisibility(View.VISIBLE);
				} else {
					holder.tvSendStatus.setVisibility(View.GONE);
				}
				holder.tvTimeSender.setText(content.getTimeChat());
				holder.llMessageContent.setBackgroundResource(R.drawable.sdk_mobo_bogoc_border_textview_im_nen_xanh);
				break;
		}
		
		// The listener is replaced on every bind because a recycled view may now show a different
		// message, and each listener captures its own content.
		holder.llError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// retry / delete / cancel dialog for a failed message
				DialogManager.getInstance().createChatErrorDialog(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry does not dismiss the dialog here. retrySendText dismisses it after
						// its send call.
						retrySendText(content);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Delete closes the dialog before starting the background removal.
						DialogManager.dialog.dismiss();
						deleteErrorMessage(content);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogManager.dialog.dismiss();
					}
				});

			}
		});
		return convertView;
	}
	
	
	private View getViewReceiveText(View convertView, ViewGroup parent,
			DBModelChatMessage content, int pos) {
		Holder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_im_not_mine_item, parent, false);
			holder = new Holder();
			holder.tvTextReceiver = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_not_mine_item_tv_message);
			holder.tvTimeReceiver = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_not_mine_item_tv_time);
			holder.rlAvatarContent = (RelativeLayout) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_not_mine_item_rl_avatar_view);
			holder.ivAvatar = (ViewCircleImageView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_not_mine_item_iv_avatar_info);
			holder.ivOnline = (ImageView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_not_mine_item_iv_online);
			holder.ivOffline = (ImageView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_not_mine_item_iv_offline);
			holder.ivNotFriend = (ImageView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_not_mine_item_iv_notfriend);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// bind data
		int listViewWidth = SessionManagement.getInstance().getnListViewChatWidth();
		// Same width rule as outgoing messages: the text is limited to the list width minus one
		// fifth.
		int cal = Math.round(listViewWidth / 5);
		Spannable textMessage = EmoticonFactory.getSmiledText(MoboSDK.getInstance().getActivity(), content.getMessage(), 20);
		holder.tvTextReceiver.setText(textMessage);
		holder.tvTextReceiver.setMaxWidth(listViewWidth - cal);
		holder.tvTimeReceiver.setText(content.getTimeChat());
		
		// The support user is always shown as online, and its avatar click handler is cleared
		// here.
		if (content.getFromUserId().equals(ModelMoboChat.getInstance().getModelSupportUser().getUserId())) {
			// The support user's avatar comes from ModelMoboChat rather than the friend list, and
			// it always gets the online icon.
			String avatar = ChatUtils.getRightImageURL(ModelMoboChat.getInstance().getModelSupportUser().getAvatar());
			if (avatar != null)
				holder.ivAvatar.setImageUrl(avatar);
			holder.ivOffline.setVisibility(View.GONE);
			holder.ivOnline.setVisibility(View.VISIBLE);
			holder.ivNotFriend.setVisibility(View.GONE);
			holder.rlAvatarContent.setOnClickListener(null);
		} else {
			// For other senders, the avatar and status icons are taken from the friend entry found
			// by sender id.
			final ModelFriend modelFriend = ChatUtils.getFriendFromId(content.getFromUserId());
			if (modelFriend != null) {
				String avatar = ChatUtils.getRightImageURL(modelFriend.getAvatar());
				if (avatar != null)
					holder.ivAvatar.setImageUrl(avatar);
				
				// The friend flag is compared as the string "1". A friend with online equal to 1
				// gets the online icon, a friend with any other or a null online value gets the
				// offline icon, and a non-friend gets the not-friend icon.
				if ("1".equals(modelFriend.getIsFriend())) {
					if (modelFriend.getOnline() != null) {
						if (modelFriend.getOnline().intValue() == 1) {
							holder.ivOffline.setVisibility(View.GONE);
							holder.ivOnline.setVisibility(View.VISIBLE);
							holder.ivNotFriend.setVisibility(View.GONE);
						} else {
							holder.ivOffline.setVisibility(View.VISIBLE);
							holder.ivOnline.setVisibility(View.GONE);
							holder.ivNotFriend.setVisibility(View.GONE);
						}
					} else {
						holder.ivOffline.setVisibility(View.VISIBLE);
						holder.ivOnline.setVisibility(View.GONE);
						holder.ivNotFriend.setVisibility(View.GONE);
					}
				} else {
					holder.ivOffline.setVisibility(View.GONE);
					holder.ivOnline.setVisibility(View.GONE);
					holder.ivNotFriend.setVisibility(View.VISIBLE);
				}
			}
			
			// modelFriend may be null here, in which case a tap does nothing.
			holder.rlAvatarContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (modelFriend != null)
						makeFriend(modelFriend);
				}
			});
		}
		
		// The avatar is made visible first so that a recycled row where it was hidden starts
		// visible again.
		holder.rlAvatarContent.setVisibility(View.VISIBLE);
		
		// Consecutive incoming rows from one sender show the avatar only on the first. For
		// example, if rows 4 and 5 are both type 1 from the same user, row 5's avatar turns
		// INVISIBLE, which keeps its space so the bubble stays aligned. Types 1 and 6 are the two
		// incoming row kinds that carry an avatar.
		if ((pos - 1) >= 0) {
			DBModelChatMessage chatMessage = mListMess.get(pos - 1);
			if ((chatMessage.getType() == 6) || (chatMessage.getType() == 1)) {
				if (content.getFromUserId().equals(chatMessage.getFromUserId())) {
					holder.rlAvatarContent.setVisibility(View.INVISIBLE);
				} else {
					holder.rlAvatarContent.setVisibility(View.VISIBLE);
				}
			} 
		} 
		
		return convertView;
	}
	
	
	/**
	 * Shows the message text as plain text, without HTML or emoticon parsing.
	 */
	private View getViewPmPersonText(View convertView, ViewGroup parent, DBModelChatMessage content) {
		Holder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_im_pm_person_item, parent, false);
			holder = new Holder();
			holder.tvPmPerson = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_pm_person_item_tv_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tvPmPerson.setText(content.getMessage());
		return convertView;
	}
	
	private View getViewLeaveNoticeText(View convertView, ViewGroup parent, DBModelChatMessage content) {
		Holder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_im_leave_item, parent, false);
			holder = new Holder();
			holder.tvLeaveNotice = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_group_status_item_tv_leave);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Notice rows parse the stored message as HTML, so markup in it is rendered rather than
		// shown.
		holder.tvLeaveNotice.setText(Html.fromHtml(content.getMessage()));
		return convertView;
	}
	
	private View getViewAddNoticeText(View convertView, ViewGroup parent, DBModelChatMessage content) {
		Holder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_im_added_item, parent, false);
			holder = new Holder();
			holder.tvAddNotice = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_group_status_item_tv_added);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Same HTML rendering as the leave notice, with the added-member layout.
		holder.tvAddNotice.setText(Html.fromHtml(content.getMessage()));
		return convertView;
	}
	
	
	private View getViewChangeGroupText(View convertView, ViewGroup parent,
			DBModelChatMessage content) {
		Holder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_im_change_group_name_item, parent, false);
			holder = new Holder();
			holder.tvChangeName = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_group_status_item_tv_change_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.tvChangeName.setText(Html.fromHtml(content.getMessage()));

		return convertView;
	}
	
	private View getViewOtherMediaText(View convertView, ViewGroup parent,
			DBModelChatMessage content, final int pos) {
		Holder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_im_other_media_item, parent, false);
			holder = new Holder();
			holder.tvOtherMediaMessage = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_other_media_tv_message);
			holder.tvOtherMediaTime = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_other_media_item_tv_time);
			holder.rlAvatarContentOther = (RelativeLayout) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_other_media_rl_avatar_view);
			holder.ivAvatarOther = (ViewCircleImageView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_other_media_iv_avatar_info);
			holder.ivOnlineOther = (ImageView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_other_media_iv_online);
			holder.ivOfflineOther = (ImageView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_other_media_iv_offline);
			holder.ivNotFriendOther = (ImageView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_other_media_iv_notfriend);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The row shows a fixed resource string instead of the message body. Only the time and
		// sender come from the message.
		String chatContent = MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_compose_chat_other_media_message);
		holder.tvOtherMediaMessage.setText(Html.fromHtml(chatContent));
		holder.tvOtherMediaTime.setText(content.getTimeChat());
		
		// All avatar, status-icon, grouping and click handling below runs only when the sender is
		// found in the friend list.
		final ModelFriend modelFriend = ChatUtils.getFriendFromId(content.getFromUserId());
		if (modelFriend != null) {
			String avatar = ChatUtils.getRightImageURL(modelFriend.getAvatar());
			if (avatar != null)
				holder.ivAvatarOther.setImageUrl(avatar);
			
			// Show online / offline / not-friend status of the sender
			if ("1".equals(modelFriend.getIsFriend())) {
				if (modelFriend.getOnline() != null) {
					if (modelFriend.getOnline().intValue() == 1) {
						holder.ivOfflineOther.setVisibility(View.GONE);
						holder.ivOnlineOther.setVisibility(View.VISIBLE);
						holder.ivNotFriendOther.setVisibility(View.GONE);
					} else {
						holder.ivOfflineOther.setVisibility(View.VISIBLE);
						holder.ivOnlineOther.setVisibility(View.GONE);
						holder.ivNotFriendOther.setVisibility(View.GONE);
					}
				} else {
					holder.ivOfflineOther.setVisibility(View.VISIBLE);
					holder.ivOnlineOther.setVisibility(View.GONE);
					holder.ivNotFriendOther.setVisibility(View.GONE);
				}
			} else {
				holder.ivOfflineOther.setVisibility(View.GONE);
				holder.ivOnlineOther.setVisibility(View.GONE);
				holder.ivNotFriendOther.setVisibility(View.VISIBLE);
			}
			
			holder.rlAvatarContentOther.setVisibility(View.VISIBLE);
			
			// Same grouping rule as text rows: the avatar is hidden when the previous row is type
			// 1 or 6 from the same sender.
			if ((pos - 1) >= 0) {
				DBModelChatMessage chatMessage = mListMess.get(pos - 1);
				if ((chatMessage.getType() == 6) || (chatMessage.getType() == 1)) {
					if (content.getFromUserId().equals(chatMessage.getFromUserId())) {
						holder.rlAvatarContentOther.setVisibility(View.INVISIBLE);
					} else {
						holder.rlAvatarContentOther.setVisibility(View.VISIBLE);
					}
				} 
			} 
			
			// The listener is installed only inside the friend-found branch, so modelFriend is
			// non-null when makeFriend runs from here.
			holder.rlAvatarContentOther.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeFriend(modelFriend);
				}
			});
		}
		
		return convertView;
	}
	
	private View getViewGMDone(View convertView, ViewGroup parent, DBModelChatMessage content) {
		Holder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_im_gm_support_done_item, parent, false);
			holder = new Holder();
			holder.tvGMDone = (TextView) convertView.findViewById(R.id.sdk_mobo_menu_chat_im_gm_support_tv_done);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Builds HTML with the bold label followed by the message time and date, in the form
		// label, space, time, comma, date.
		String tvDone = "<b>" + MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_compose_chat_support_done) + "</b>";
		String result = tvDone + " " + content.getTimeChat() + ", " + content.getDateChat();
		holder.tvGMDone.setText(Html.fromHtml(result));
		
		return convertView;
	}
	
	/**
	 * Deletes a failed message. For the support conversation it is only removed from this list.
	 * For other groups it is also removed from the model and from the database. The recent-chat
	 * preview is then rebuilt.
	 */
	private void deleteErrorMessage(final DBModelChatMessage chatMess) {
		// groupId and supportGroupID are computed before the task starts, and both background and
		// UI steps read them to choose between the support path and the normal path.
		final String groupID = chatMess.getGroupId();
		
		// The support conversation's id is derived from the current user's id and the support
		// user's id, so this comparison relies on ChatUtils.genGroupId building group ids the same
		// way everywhere.
		final String supportGroupID = ChatUtils.genGroupId(ModelMoboUserInfo.getInstance().getUserId(), ModelMoboChat.getInstance().getModelSupportUser().getUserId());
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The model and database rows are removed off the UI thread. For the support group
				// nothing is deleted here.
				if (!groupID.equals(supportGroupID)) {
					ModelManagement.getInstance().removeChatMessage(chatMess.getCid());
					DatabaseService.deleteChatMessageByCid(chatMess.getCid());
					LayerMenuChatComposeChat.updateDeleteRetry(chatMess, "retry");
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The removal from the adapter's list happens in onPostExecute on the UI thread,
				// right before notifyDataSetChanged, so the ListView never sees the list change
				// between layouts.
				mListMess.remove(chatMess);
				if (! groupID.equals(supportGroupID)) {
					ModelManagement.getInstance().updateDBChatMessage();

					// The preview is rebuilt from the database's newest remaining message in the
					// group, not from the adapter list.
					DBModelChatRecent recentChat = ModelManagement.getInstance().getChatRecent(groupID);
					DBModelChatMessage lastMess = DatabaseService.getLastChatMessage(groupID);
					if (lastMess != null) {
						recentChat.setLastMessage(lastMess.getMessage());
						// A remaining last message with status -2 marks the recent entry's read
						// flag as -1. Any other status sets it to 0.
						if (lastMess.getStatus() == -2)
							recentChat.setIsRead(-1);
						else 
							recentChat.setIsRead(0);
						ModelManagement.getInstance().addOrUpdateChatRecent(recentChat);
					} else {
						// When the group has no messages left, the preview becomes the no-message
						// text and the compose screen is asked to refresh.
						String noChat = MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_no_message_title);
						recentChat.setLastMessage(noChat);
						recentChat.setIsRead(0);
						ModelManagement.getInstance().addOrUpdateChatRecent(recentChat);
						LayerMenuChatComposeChat.updateScreen();
					}
				} 
				// Runs on both paths, so the removed row disappears even for the support
				// conversation.
				AdapterMenuChatIM.this.notifyDataSetChanged();
			}
			
		}.execute();
	}
	
	
	/**
	 * Retry replaces the failed message with a new one instead of resending the same row. The old
	 * row is deleted in the background, then a fresh message is built, stored and sent on the UI
	 * thread.
	 */
	private void retrySendText(final DBModelChatMessage chatmessage) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// A failure while deleting the old row is only logged, and the new message is
				// still built and sent in onPostExecute.
				try {
					ModelManagement.getInstance().removeChatMessage(chatmessage.getCid());
					DatabaseService.deleteChatMessageByCid(chatmessage.getCid());
					LayerMenuChatComposeChat.updateDeleteRetry(chatmessage, "retry");
				} catch (Exception e) {
					MoboLogger.getInstance().error(TAG, "Delete message from database error: " + e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The waiting dialog is shown before the background work and hidden at the start
				// of onPostExecute.
				SdkUtils.showWaitingDialog();
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);	
				SdkUtils.hideWatingDialog();
				try {
					// The new message copies only the text, group and group flag from the failed
					// one. Sender, id, cid, date and time are new.
					DBModelChatMessage chatMessage = new DBModelChatMessage();
					Long l = System.currentTimeMillis();
					// One timestamp serves as the id, the cid, the date, the time and the recent
					// entry's last time, so all of them agree. For example, l = 1700000000000
					// makes the cid "1700000000000".
					chatMessage.setId(l);
					chatMessage.setMessage(chatmessage.getMessage());
					chatMessage.setFromUserId(ModelMoboUserInfo.getInstance().getUserId());
					chatMessage.setGroupId(chatmessage.getGroupId());
					chatMessage.setDateChat(ChatUtils.dateConvert(l));
					chatMessage.setTimeChat(ChatUtils.timeConvert(l));
					chatMessage.setIsGroup(chatmessage.getIsGroup());
					chatMessage.setCid(String.valueOf(l));
					chatMessage.setType(0);
					// Type 0 renders through getViewSendText, and status 3 makes that builder show
					// the sending indicator.
					chatMessage.setStatus(3);
					
					ModelManagement.getInstance().addOrUpdateChatMessage(chatMessage);
					if (SessionManagement.getInstance().isChatVisible()) {
						LayerMenuChatComposeChat.updateSentStatus(chatMessage, "retry");
					}
					
					String recentMessage = chatmessage.getMessage();
					// Previews longer than 40 characters are cut to 40 and given "...". A
					// 50-character message becomes 43 characters, while a message of exactly 40 is
					// kept as is.
					if (recentMessage.length() > 40) {
						recentMessage = recentMessage.substring(0, 40);
						recentMessage += "...";
					}
					// In group chats the preview is prefixed with the current user's name in bold
					// black HTML, so the recent list shows who wrote it.
					if (chatmessage.getIsGroup() == 1) {
						recentMessage = "<font color=#000000><b>" +	ModelMoboUserInfo.getInstance().getUserFullName() + "</b></font>: " + recentMessage; 
					}
					
					// The recent entry is updated only when one already exists for the group. Its
					// read flag is reset to 0, and its preview, time and date take the new values.
					DBModelChatRecent chatRecent = ModelManagement.getInstance().getChatRecent(chatmessage.getGroupId());
					if (chatRecent != null) {
						chatRecent.setIsRead(0); 
						chatRecent.setLastMessage(recentMessage);
						chatRecent.setLastMessageTime(ChatUtils.timeConvert(l));
						chatRecent.setLastMessageDate(ChatUtils.dateConvert(l));
						chatRecent.setLastTime(l);
						ModelManagement.getInstance().addOrUpdateChatRecent(chatRecent);
					}
					
					// The message is sent with the same cid string stored on the local row.
					SmartfoxService.sendTextMessage(chatmessage.getMessage(), chatmessage.getGroupId(), String.valueOf(l));
					// The error dialog is dismissed after the send call. Both this call and the
					// send sit inside the JSONException handler.
					DialogManager.dialog.dismiss();
				} catch (JSONException e) {
					MoboLogger.getInstance().error(TAG, "retrySendText Error: " + e.getMessage());
				}
			}
			
		}.execute();
	}
	
	/**
	 * Does nothing when the sender is already a friend. Otherwise the isRequest value picks either
	 * an invite confirmation or an information dialog.
	 */
	private void makeFriend(final ModelFriend modelFriend) {
		if (!"1".equals(modelFriend.getIsFriend())) {
			// Only an isRequest of exactly "0" offers to send an invite. Any other value,
			// including null, leads to the OK dialog in the else branch.
			if ("0".equals(modelFriend.getIsRequest())) {
				String title = MoboSDK.getInstance().getActivity().getString(R.string.LayerActivePhone_dialog_phone_used_title);
				String content = MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_menu_chat_not_friend_warning_content);
				String textButtonLeft = MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_setting_delete_messsage_cancel);
				String textButtonRight = MoboSDK.getInstance().getActivity().getString(R.string.UpdateVersion_dialog_button_ok);
				DialogManager.getInstance().ShowActionDiaLog(title, content, textButtonLeft , textButtonRight,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogManager.dialog.dismiss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The invite request runs with a callback. The dialog below is
							// dismissed right after the call, without waiting for the result.
							ChatAPI.getInstance().friendInvite(modelFriend.getId(), new ResultListener<String>() {
								@Override
								public void onSuccess(String result) {
									// On success the friend is marked as requested and saved, so
									// the next avatar tap shows the information dialog instead of
									// offering another invite.
									modelFriend.setIsRequest("1");
									ChatUtils.saveModelFriend(modelFriend);
									MoboLogger.getInstance().debug(TAG, "Inviting friend is successful");
								}
								
								@Override
								public void onFail(String message) {
									MoboLogger.getInstance().error(TAG, "inviteFriend onFail: " + message);
								}
							});
						} catch (Exception e) {
							Log.d(TAG, "Inviting friend is error");
						}
						// Dismissal also follows a caught exception from friendInvite, so the
						// dialog closes whether or not the request started.
						DialogManager.dialog.dismiss();
					}
				});
			} else {
				// Informational dialog shown when a request is already recorded. It only has an OK
				// button and triggers no network call.
				String title = MoboSDK.getInstance().getActivity().getString(R.string.menu_chat_admin_mobo_friend_request);
				String content = MoboSDK.getInstance().getActivity().getString(R.string.LayerActivePhone_dialog_phone_used_title);
				String textbutton = MoboSDK.getInstance().getActivity().getString(R.string.UpdateVersion_dialog_button_ok);
				DialogManager.getInstance().showOKDialog(title, content, textbutton);
			}
		}
	}
	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must notify the
	 * adapter before the ListView reads the new rows.
	 */
	public void resetData(List<DBModelChatMessage> listMess) {
		this.mListMess = listMess;
	}
	
	/**
	 * Replaces both the list and the last-message marker, then notifies, so the send-status label
	 * moves to the new marker's row.
	 */
	public void updateListChat(List<DBModelChatMessage> listMess, DBModelChatMessage mLastChatMessage) {
		this.mLastChatMessage = mLastChatMessage;
		this.mListMess = listMess;
		this.notifyDataSetChanged();
	}
	
	/**
	 * One holder type serves all eight layouts, and each builder fills only the fields of its own
	 * layout. A recycled tag has the right fields because ListView passes back only views of the
	 * same view type.
	 */
	private static class Holder {
		TextView tvTextReceiver, tvTextSender;
		TextView tvTimeSender, tvSendStatus, tvError; 
		TextView tvTimeReceiver, tvPmPerson, tvSenderDate, tvOtherMediaMessage,tvOtherMediaTime, tvLeaveNotice, tvAddNotice, tvChangeName, tvGMDone;
		RelativeLayout rlAvatarContent, rlAvatarContentOther;
		ViewCircleImageView ivAvatar, ivAvatarOther;
		LinearLayout llError, llMessageContent, llSendingStatus, llSentStatus;
		ImageView ivOffline, ivOnline, ivNotFriend, ivOfflineOther, ivOnlineOther, ivNotFriendOther;
	}
}
