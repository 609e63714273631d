/*
 * Backs a list of recent chat conversations and binds each row with a name, last message, time,
 * badge and read status. It sorts the shared list in place so admin conversations come first and
 * the rest follow newest-first. getView stores the current row's holder in the holder field, and
 * showAvatarStatus and showRecentMessageStatus both work on that field, so they only act on the
 * row being bound. The unread count reaches showRecentMessageStatus the same way: getView stores
 * it in isRead before the call, and the method prints it from there.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

public class AdapterMenuChatRecent extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Holder of the row being bound right now; every getView call overwrites it.
	 */
	private Holder holder;
	private List<DBModelChatRecent> mListRecent;
	/**
	 * Read state of the row being bound: positive is an unread count, negative an error, zero
	 * read.
	 */
	private int isRead;
	private int isGroup;
	private static String TAG = "AdapterMenuChatRecent";
	String strOwnerID;

	/**
	 * Status codes chosen in getView by the sign of isRead.
	 */
	private static int STATUS_NON = 0,
						STATUS_ERROR = -1,
						STATUS_NEW = 1;
	
	public AdapterMenuChatRecent(Context context, List<DBModelChatRecent> listRecent){
		this.mContext = context;
		this.mListRecent = listRecent;
		// Sorts the caller's list itself, not a copy, so the caller sees the new order too.
		sortListByTime(listRecent);
		strOwnerID = ModelMoboUserInfo.getInstance().getUserId();
	}
	
	
	private static class Holder{
		ViewCircleImageView ivAvatar;
		TextView tvName;
		TextView tvLastMess;
		TextView tvTime;
		TextView tvNotifyMessages;
		RelativeLayout rlNotifyMessages;
		RelativeLayout rlDashline;
		ImageView ivOnLine;
		ImageView ivOffLine;
		ImageView ivAdmin;
		ImageView ivCheck;
		ImageView ivError;
		ImageView ivGroup;
		ImageView ivUnfriend;
		ImageView ivGroupPage;
	}

	// 100: group, 101: unfriend, 102: online, 103: offline, 104: admin, 105: group page
	private void showAvatarStatus(int status){
		switch (status) {
		case 100:
			holder.ivGroup.setVisibility(View.VISIBLE);
			holder.ivUnfriend.setVisibility(View.GONE);
			holder.ivOffLine.setVisibility(View.GONE);
			holder.ivOnLine.setVisibility(View.GONE);
			holder.ivAdmin.setVisibility(View.GONE);
			holder.ivGroupPage.setVisibility(View.GONE);
			break;
		case 101:
			holder.ivGroup.setVisibility(View.GONE);
			holder.ivUnfriend.setVisibility(View.VISIBLE);
			holder.ivOffLine.setVisibility(View.GONE);
			holder.ivOnLine.setVisibility(View.GONE);
			holder.ivAdmin.setVisibility(View.GONE);
			holder.ivGroupPage.setVisibility(View.GONE);
			break;
		case 102:
			holder.ivGroup.setVisibility(View.GONE);
			holder.ivUnfriend.setVisibility(View.GONE);
			holder.ivOffLine.setVisibility(View.GONE);
			holder.ivOnLine.setVisibility(View.VISIBLE);
			holder.ivAdmin.setVisibility(View.GONE);
			holder.ivGroupPage.setVisibility(View.GONE);
			break;
		case 103:
			holder.ivGroup.setVisibility(View.GONE);
			holder.ivUnfriend.setVisibility(View.GONE);
			holder.ivOffLine.setVisibility(View.VISIBLE);
			holder.ivOnLine.setVisibility(View.GONE);
			holder.ivAdmin.setVisibility(View.GONE);
			holder.ivGroupPage.setVisibility(View.GONE);
			break;
		case 104:
			holder.ivGroup.setVisibility(View.GONE);
			holder.ivUnfriend.setVisibility(View.GONE);
			holder.ivOffLine.setVisibility(View.GONE);
			holder.ivOnLine.setVisibility(View.GONE);
			holder.ivAdmin.setVisibility(View.VISIBLE);
			holder.ivGroupPage.setVisibility(View.GONE);
			break;
		case 105:
			holder.ivGroup.setVisibility(View.GONE);
			holder.ivUnfriend.setVisibility(View.GONE);
			holder.ivOffLine.setVisibility(View.GONE);
			holder.ivOnLine.setVisibility(View.GONE);
			holder.ivAdmin.setVisibility(View.GONE);
			holder.ivGroupPage.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets the check mark, unread bubble, error icon and last-message style for one of the three
	 * status codes; STATUS_NEW prints the count from isRead, so that field must be set before this
	 * is called.
	 */
	private void showRecentMessageStatus(int status){
		if (status == STATUS_ERROR) {
			holder.ivCheck.setVisibility(View.GONE);
			holder.rlNotifyMessages.setVisibility(View.GONE);
			holder.ivError.setVisibility(View.VISIBLE);
			holder.tvLastMess.setTextColor(Color.parseColor("#FF0000"));
			holder.tvLastMess.setTypeface(null, Typeface.ITALIC);
		} else if (status == STATUS_NON) {
			holder.ivCheck.setVisibility(View.VISIBLE);
			holder.rlNotifyMessages.setVisibility(View.GONE);
			holder.ivError.setVisibility(View.GONE);
			holder.tvLastMess.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.gray));
			holder.tvLastMess.setTypeface(null, Typeface.NORMAL);
		} else if (status == STATUS_NEW) {
			holder.ivCheck.setVisibility(View.GONE);
			holder.rlNotifyMessages.setVisibility(View.VISIBLE);
			holder.ivError.setVisibility(View.GONE);
			holder.tvLastMess.setTextColor(Color.parseColor("#302C29"));
			holder.tvNotifyMessages.setText(String.valueOf(isRead));
			holder.tvTime.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.chat_recent_time_blue));
		}
	}
	
	//Sort by last message time, admin chats first
	private void sortListByTime(List<DBModelChatRecent> list){	
		boolean isChange = false;
		for (int i = 0; i < list.size()-1; i++) {
			int temp = i + 1;
			while(temp < list.size()){
				long timeCurrent = 0;
				long timeNext = 0;
				// Read again on each pass because a swap may have just put a different entry at
				// position i.
				DBModelChatRecent recentCurrent = list.get(i);
				// Once position i holds an admin chat, nothing later is compared against it.
				if (recentCurrent.getIsAdmin() == 1) {
					isChange = true;
					break;
				}
				timeCurrent = recentCurrent.getLastTime();
				DBModelChatRecent recentNext = list.get(temp);
				if (recentNext.getIsAdmin() == 1) {
					isChange = true;
				}else{
					timeNext = recentNext.getLastTime();
					isChange = timeCurrent < timeNext;
				}
				if (isChange) {
					// Exchanges the two entries by remove and add at the same indexes, so the list
					// length stays the same.
					list.remove(i);
					list.add(i, recentNext);
					list.remove(temp);
					list.add(temp, recentCurrent);
					// An admin chat now sits at i, so the search for position i stops here.
					if (recentNext.getIsAdmin() == 1) {
						break;
					}
				}
				temp++;
			}
		}
	}

	@Override
	public int getCount() {
		return mListRecent == null ? 0 : mListRecent.size();
	}

	@Override
	public Object getItem(int position) {
		return mListRecent.get(position);
	}

	@Override
	public long getItemId(int positon) {
		// Returns the first index of an entry equal to this one, which is the position itself
		// unless an equal entry appears earlier.
		return mListRecent.indexOf(mListRecent.get(positon));
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		// A view without a tag has no holder to reuse, so it is inflated anew, the same as a null
		// view.
		if (contentView == null || contentView.getTag() == null) {
			contentView = LayoutInflater.from(mContext).inflate(R.layout.sdk_mobo_menu_chat_recent_items, parent, false);
			// The custom font is loaded from assets for each newly inflated row and applied to the
			// four text views.
			Typeface typeFace = Typeface.createFromAsset(MoboSDK.getInstance().getActivity().getAssets(),
		            SdkUtils.fontPath);
			holder = new Holder();
			holder.ivAvatar = (ViewCircleImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_avatar_info);
			holder.ivAdmin = (ImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_admin);
			holder.ivCheck = (ImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_check);
			holder.ivOffLine = (ImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_offline);
			holder.ivOnLine = (ImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_online);
			holder.ivError = (ImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_error_recent);
			holder.ivGroup = (ImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_group);
			holder.ivGroupPage = (ImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_group_page);
			holder.ivUnfriend = (ImageView) contentView.findViewById(R.id.sdk_mobo_chat_iv_unfriend);
			holder.tvName = (TextView) contentView.findViewById(R.id.sdk_mobo_chat_tv_name);
			holder.tvName.setTypeface(typeFace);
			holder.tvLastMess = (TextView) contentView.findViewById(R.id.sdk_mobo_chat_tv_last_message);
			holder.tvLastMess.setTypeface(typeFace);
			holder.tvTime = (TextView) contentView.findViewById(R.id.sdk_mobo_chat_tv_time);
			holder.tvTime.setTypeface(typeFace);
			holder.tvNotifyMessages = (TextView) contentView.findViewById(R.id.sdk_mobo_chat_tv_notify_messages);
			holder.tvNotifyMessages.setTypeface(typeFace);
			holder.rlNotifyMessages = (RelativeLayout) contentView.findViewById(R.id.sdk_mobo_chat_rl_notify_messages);
			holder.rlDashline = (RelativeLayout) contentView.findViewById(R.id.sdk_mobo_chat_iv_dashline);
			contentView.setTag(holder);
		}else{
			holder = (Holder) contentView.getTag();
		}
		
		DBModelChatRecent recent = mListRecent.get(position);
		try{
		if(recent != null){
				// Admin chats take their name and avatar from the admin record keyed by the group
				// id; if no record is found, this step sets no text or avatar.
				if (recent.getIsAdmin() == 1) {
					// Get admin info
					DBModelMoboAdmin admin = ModelManagement.getInstance().getMoboAdmin(recent.getGroupId());
					if (admin != null) {
						String lastMess = recent.getLastMessage();
						String name = admin.getName();
						//For handle message contain with html, 
						//Ex: <b>name</b>: Hi there
						lastMess = lastMess.replaceAll("\\<.*?>","");
						String avatar = admin.getAvatar();
		
						holder.tvName.setText(name);
						holder.tvLastMess.setText(lastMess);
						holder.tvTime.setText(ChatUtils.timeConvert(recent.getLastTime()));
						// Admin rows show the time in gray and hide the unread bubble here; the
						// status step below runs afterward and shows the bubble again if isRead is
						// positive.
						holder.tvTime.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.gray));
						
						holder.rlNotifyMessages.setVisibility(View.GONE);
						
						//get image new from admin.getAvatar()
						avatar = ChatUtils.getRightImageURL(avatar);
						
						// The admin badge appears only when a non-empty image URL remains after
						// conversion.
						if (avatar != null && !avatar.isEmpty()) {
							showAvatarStatus(104);
						}
						holder.ivAvatar.setImageUrl(avatar);
					}
				} else {
					// The last message is parsed as HTML, and emoticons are then inserted at size
					// 20.
					Spannable smilePersonal = EmoticonFactory.getSmiledText(MoboSDK.getInstance().getActivity(), 
			        		Html.fromHtml(recent.getLastMessage()), 20);
					holder.tvLastMess.setText(smilePersonal);
					// Unlike admin rows, this uses the stored time text rather than converting
					// getLastTime.
					holder.tvTime.setText(recent.getLastMessageTime());
					holder.tvTime.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.gray));
					
					// Get group member info
					DBModelGroupMember member =  ModelManagement.getInstance().getGroupMember(recent.getGroupId()) ;
					holder.tvName.setText(member.getName().trim());
					String avatar = member.getAvatar();
					// A stored avatar is a path relative to the media URL; a null or empty one
					// clears the image with an empty URL.
					if (avatar != null && !avatar.isEmpty()) {
						avatar = ModelMoboChat.getInstance().getMediaURL() + member.getAvatar();
						holder.ivAvatar.setImageUrl(avatar);
					} else {
						holder.ivAvatar.setImageUrl("");
					}
					//check is group
					isGroup = ChatUtils.checkIsGroupFromDB(recent.getGroupId());
					// 1: group, otherwise: friend
					switch (isGroup) {
					case 1:
						//check for group page = 1
						if(member.getGroupType() == 1){
							showAvatarStatus(105);
						}else
							showAvatarStatus(100);
						break;
					default:
						String friendId = recent.getUserId();
						// A conversation whose user id is the owner's own sets no badge.
						if (strOwnerID.equals(friendId)) {
							break;
						}
	
						ModelFriend friend = ChatUtils.getFriendFromId(friendId);
						// A missing friend record, or an isFriend value other than "1", counts as
						// unfriended.
						if (friend == null || friend.getIsFriend() == null || !"1".equals(friend.getIsFriend())) {
							showAvatarStatus(101);
							break;
						}
	
						// Online must be exactly 1; null or any other value shows the offline
						// badge.
						if (friend.getOnline() != null && friend.getOnline() == 1) {
							showAvatarStatus(102);
	
						} else {
							showAvatarStatus(103);
						}
						break;
					}
				}
			// Runs for both admin and member rows after the badge, so its bubble and color
			// settings override those set above.
			isRead = recent.getIsRead();
			if (isRead > 0) {
				showRecentMessageStatus(STATUS_NEW);
			}else if(isRead < 0){
				showRecentMessageStatus(STATUS_ERROR);
			}else{
				showRecentMessageStatus(STATUS_NON);
			}
		}
		}catch (Exception ex){
			// Any exception while binding is logged, and the partly bound row is still returned.
			MoboLogger.getInstance().error(TAG, "getView Error: "+ex.getMessage());
		}
		return contentView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	/**
	 * Sorts the list the adapter holds again, for when the caller has changed it in place, then
	 * redraws.
	 */
	public void updateListRecent(){
		sortListByTime(mListRecent);
		notifyDataSetChanged();
	}
}
