/*
 * Shows the chat menu's friend list as one row layout per ModelFriend, reusing each row's views
 * through a Holder stored as the view tag. getView splits rows into two fixed entries, ids "1" and
 * "2", which get an icon, a label and an arrow, and ordinary friends, which get a name, an avatar
 * URL, a checked state and an online mark. Because rows are recycled, each branch sets every view
 * state it touches. updateAdapter swaps in a new list and asks the list view to redraw.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

/**
 * Adapter hiển thị danh sách bạn bè trong Menu chat
 */
public class AdapterMenuChatFriendList extends BaseAdapter {

    /**
     * Đối tượng context
     */
    private Context mContext;

    /**
     * Danh sách bạn bè
     */
    private List<ModelFriend> mListFriend;

    /**
     * The list is kept by reference and read on every getCount and getView call, so it must not be
     * null.
     */
    public AdapterMenuChatFriendList(Context mContext, List<ModelFriend> mListFriend) {
        this.mContext = mContext;
        this.mListFriend = mListFriend;
    }

    @Override
    public int getCount() {
        return mListFriend.size();
    }

    @Override
    public Object getItem(int position) {
        return mListFriend.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not stay with a friend if the list order
        // changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // All rows share one layout, so any recycled view can be rebound as a friend, group or
        // support row.
        return 1;
    }

    /**
     * Tạo view item
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        Holder viewHolder = null;

        // A recycled view without a Holder tag is inflated again, so the cast in the else branch
        // only ever sees views that this method tagged.
        if (view == null || view.getTag() == null) {
            /* Hiển thị */
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.sdk_mobo_menu_chat_compose_message_friendlist_items, parent, false);

            viewHolder = new Holder();

            viewHolder.ivAvatar = (ViewCircleImageView) view.findViewById(R.id.sdk_mobo_chat_compose_message_iv_avatar_info);
            viewHolder.ivOnLine = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_message_iv_online);
            viewHolder.ivOffLine = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_message_iv_offline);
            viewHolder.ivArrowNext = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_message_iv_right_arrow);
            viewHolder.tvName = (TextView) view.findViewById(R.id.sdk_mobo_chat_compose_message_tv_name);
            viewHolder.rlDashline = (RelativeLayout) view.findViewById(R.id.sdk_mobo_chat_compose_message_rl_dashline);
            viewHolder.llCheck = (LinearLayout) view.findViewById(R.id.sdk_mobo_chat_compose_message_ll_avartar_check);

            /* Lưu viewHolder vào đối tượng View tương ứng */
            view.setTag(viewHolder);
        } else {
            viewHolder = (Holder) view.getTag();
        }

        // Hiển thị item bạn bè
        ModelFriend mModelFriend = mListFriend.get(position);

        // The dash line depends on the list size, not the position: with 0 or 1 entries it is
        // hidden, and with 3 entries every row shows it.
        if (mListFriend.size() < 2) {
            viewHolder.rlDashline.setVisibility(View.GONE);
        } else {
            viewHolder.rlDashline.setVisibility(View.VISIBLE);
        }

        // Ids "1" and "2" are fixed rows drawn with the group and support icons.
        // setViewForGroupPageItem resets the check mark, alpha, colour and online icons, so a
        // recycled friend row does not carry them over.
        if ("1".equals(mModelFriend.getId())) { // Trang nhóm
            viewHolder.ivAvatar.setImageResource(R.drawable.sdk_mobo_ico_chat_group);
            setViewForGroupPageItem(viewHolder, mModelFriend);
        } else if ("2".equals(mModelFriend.getId())) { // Hỗ trợ
            viewHolder.ivAvatar.setImageResource(R.drawable.sdk_mobo_ico_chat_support);
            setViewForGroupPageItem(viewHolder, mModelFriend);
        } else {
            viewHolder.ivArrowNext.setVisibility(View.GONE);

            // The name falls back from full name to name to id: with fullName null and name "A"
            // the row shows "A", and with both null it shows the id text.
            if (mModelFriend.getFullName() == null && mModelFriend.getName() == null ) {
                viewHolder.tvName.setText(mModelFriend.getId());
            } else {
                viewHolder.tvName.setText(mModelFriend.getFullName() == null ? mModelFriend.getName() : mModelFriend.getFullName());
            }
            String strAvatarURL = ChatUtils.getRightImageURL(mModelFriend.getAvatar());
            viewHolder.ivAvatar.setImageUrl(strAvatarURL);

            if (mModelFriend.isChecked()) {
                viewHolder.llCheck.setVisibility(View.VISIBLE);
                // 255 * 0.5f is 127.5, and the cast gives 127, so a checked friend's avatar is
                // drawn about half transparent. The else branch restores 255 and c_black_1 because
                // the view may come from a checked row.
                viewHolder.ivAvatar.setAlpha((int) (255 * 0.5f)) ;
                // Colours are read through the activity held by MoboSDK, not mContext, so that
                // activity must be set whenever rows are bound.
                viewHolder.tvName.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.c_black_2));
            } else {
                viewHolder.llCheck.setVisibility(View.GONE);
                viewHolder.ivAvatar.setAlpha(255) ;
                viewHolder.tvName.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.c_black_1));
            }

            // Only the value 1 counts as online; 0 or any other value shows the offline icon.
            if (mModelFriend.getOnline() == 1) {
                viewHolder.ivOnLine.setVisibility(View.VISIBLE);
                viewHolder.ivOffLine.setVisibility(View.GONE);
            } else {
                viewHolder.ivOnLine.setVisibility(View.GONE);
                viewHolder.ivOffLine.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Update lại danh sách bạn bè
     */
    public void updateAdapter(List<ModelFriend> mListFriend) {
        // After the list is replaced, notifyDataSetChanged makes the list view call getCount and
        // getView again over the new entries.
        this.mListFriend = mListFriend;
        notifyDataSetChanged();
    }

    /**
     * Hiển thị nhãn cho dòng nhóm Trang hoặc hỗ trợ
     */
    private static void setViewForGroupPageItem(Holder viewHolder, ModelFriend mModelFriend) {
        // These rows show only getName, without the full-name or id fallback used for friends, and
        // always show the arrow and full opacity.
        viewHolder.tvName.setText(mModelFriend.getName());
        viewHolder.ivOffLine.setVisibility(View.GONE);
        viewHolder.ivOnLine.setVisibility(View.GONE);
        viewHolder.ivArrowNext.setVisibility(View.VISIBLE);
        viewHolder.llCheck.setVisibility(View.GONE);
        viewHolder.ivAvatar.setAlpha(255);
        viewHolder.tvName.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(R.color.c_black_1));
    }

    /**
     * ViewHolder đối tượng chứa các view item trong danh sách bạn bè
     */
    private static class Holder {
        ViewCircleImageView ivAvatar;
        ImageView ivOnLine;
        ImageView ivOffLine;
        ImageView ivArrowNext;
        TextView tvName;
        RelativeLayout rlDashline;
        LinearLayout llCheck;
    }

}
