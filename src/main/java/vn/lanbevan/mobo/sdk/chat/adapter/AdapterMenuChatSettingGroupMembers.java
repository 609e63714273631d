/*
 * Backs a list of group members, where each row shows an avatar loaded from a converted image URL
 * and the member's name. The adapter keeps a reference to the caller's list and returns it from
 * getData, and updateListMember replaces that list with another one before redrawing.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.model.ModelMember;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

public class AdapterMenuChatSettingGroupMembers extends BaseAdapter {
	
	private List<ModelMember> mListMember;
	private Context mContext;
	private static String TAG = "AdapterMenuChatSettingGroupMembers";
	
	public AdapterMenuChatSettingGroupMembers(Context context, List<ModelMember> listMember){
		this.mContext = context;
		this.mListMember = listMember;
	}
	
	private static class Holder{
		ViewCircleImageView ivAvatar;
		TextView tvName;
	}

	@Override
	public int getCount() {
		// The list must not be null, since size is called on it directly.
		return mListMember.size();
	}

	/**
	 * Returns the list the adapter reads from, not a copy, so changes to it show on the next
	 * redraw.
	 */
	public List<ModelMember> getData() {
		return mListMember;
	}
	
	@Override
	public Object getItem(int position) {
		return mListMember.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Holder holder;
		// Reused views carry the Holder set at inflation, so only new views look up their child
		// views.
		if (contentView == null) {
			contentView = LayoutInflater.from(mContext).inflate(R.layout.sdk_mobo_menu_chat_setting_group_member_item, parent, false);
			holder = new Holder();
			holder.ivAvatar = (ViewCircleImageView) contentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_member_item_iv_avatar);
			holder.tvName = (TextView) contentView.findViewById(R.id.sdk_mobo_menu_chat_setting_group_member_item_tv_name);
			contentView.setTag(holder);
		}else{
			holder = (Holder) contentView.getTag();
		}
		
		ModelMember member = mListMember.get(position);
		if (member != null) {
			// A null avatar or name is shown as an empty image URL or empty text, which clears
			// what a recycled row showed before.
			if (member.getAvatar() != null) {
				String avatar = ChatUtils.getRightImageURL(member.getAvatar());
				holder.ivAvatar.setImageUrl(avatar);
			} else {
				holder.ivAvatar.setImageUrl("");
			}
			if (member.getName() != null) {
				holder.tvName.setText(member.getName());
			} else {
				holder.tvName.setText("");
			}
		}
		return contentView;
	}
	
	/**
	 * Swaps in the given list; the old list is left untouched.
	 */
	public void updateListMember(List<ModelMember> mList){
		mListMember = mList;
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
}
