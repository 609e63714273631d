/*
 * Lists phone contacts that use Mobo, each row showing the avatar, full name, "contact name /
 * username" and either an invite image or a sent mark. Tapping the invite image calls
 * setclickForImage with the row position. That method sends ChatAPI.friendInvite for the contact
 * id and, on success, stores "true" in the contact's isRequest field and reports the position to
 * the listener given to the constructor. getView reads isRequest to choose between the sent layout
 * and the invite layout.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.model.ModelUploadContact;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Adapter hiển thị bạn bè có sử dụng Mobo
 */
public class AdapterMenuChatFriendUsingMobo extends BaseAdapter {

    /**
     *  TAG
     */
    private static final String TAG = "AdapterMenuChatFriendUsingMobo";

    /**
     * Đối tượng context
     */
    private Context context;

    /**
     * This listener receives the position of a contact whose invite succeeded. It is called only
     * from the invite's onSuccess.
     */
    private ResultListener<Integer> listenner;


    /**
     * Danh sách liên lạc điện thoại
     */
    private List<ModelUploadContact> listPhoneContact;

    /**
     * The contact list is kept by reference, so the isRequest change made after an invite is
     * visible to the caller's list as well.
     */
    public AdapterMenuChatFriendUsingMobo(Context context,
                                          List<ModelUploadContact> listPhoneContact,ResultListener<Integer> listenner) {
        this.context = context;
        this.listenner = listenner;
        this.listPhoneContact = listPhoneContact;
    }

    /**
     * Gửi yêu cầu mời bạn
     */
    private void setclickForImage(final int position) {
        // Any exception from reading the list or starting the invite is only logged, for example
        // when the position is no longer in a list that has shrunk.
        try {
            ModelUploadContact modelPhone = listPhoneContact.get(position);
            ChatAPI.getInstance().friendInvite(modelPhone.getId(), new ResultListener<String>() {
                @Override
                public void onSuccess(String object) {
                    // The adapter does not call notifyDataSetChanged itself, so the row switches
                    // to the sent layout only when the listener's owner causes a redraw.
                    listPhoneContact.get(position).setIsRequest("true");
                    listenner.onSuccess(position);
                }

                @Override
                public void onFail(String message) {
                }
            });
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "setclickForImage Error: " + e.getMessage());
        }

    }

    @Override
    public int getCount() {
        return listPhoneContact.size();
    }

    @Override
    public Object getItem(int position) {
        return listPhoneContact.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not stay with a contact when the list changes.
        return position;
    }

    /**
     * Tạo view item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder viewHolder = null;

        // A view without a Holder tag is inflated again, so the cast in the else branch only sees
        // views tagged here.
        if (convertView == null || convertView.getTag() == null) {
            /* Hiển thị */
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.sdk_mobo_menu_chat_friends_contact_mobo_item, parent, false);

            viewHolder = new Holder();

            viewHolder.avatar = (ViewCircleImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_mobo_iv_avatar_info);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_mobo_tv_name);
            viewHolder.tvPhoneNumber = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_mobo_tv_phone_no);
            viewHolder.request = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_mobo_iv_invite);
            viewHolder.check = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_mobo_ll_avartar_check);
            viewHolder.requestSend = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_mobo_iv_request_sent);
            viewHolder.tvRequestSend = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_mobo_ll_content_check);
            viewHolder.tvContent = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_mobo_ll_content_uncheck);

            /* Lưu viewHolder vào đối tượng View tương ứng */
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (Holder) convertView.getTag();
        }

        // Hiển thị item liên lạc
        ModelUploadContact mModelContact = listPhoneContact.get(position);

        // Boolean.valueOf gives true only for "true" in any case; null, "false" or "1" show the
        // invite layout.
        if (Boolean.valueOf(mModelContact.getIsRequest())) {
            viewHolder.check.setVisibility(View.VISIBLE);
            viewHolder.tvRequestSend.setVisibility(View.VISIBLE);
            viewHolder.requestSend.setVisibility(View.VISIBLE);
            viewHolder.tvContent.setVisibility(View.GONE);
        } else {
            viewHolder.check.setVisibility(View.GONE);
            viewHolder.tvRequestSend.setVisibility(View.GONE);
            viewHolder.requestSend.setVisibility(View.GONE);
            viewHolder.tvContent.setVisibility(View.VISIBLE);
        }
        // A new listener is set on every bind and replaces the one from the view's earlier row, so
        // a recycled view invites the contact at the current position.
        viewHolder.request.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setclickForImage(position);

            }
        });
        String strUrl = ChatUtils.getRightImageURL(mModelContact.getAvatar());
        viewHolder.avatar.setImageUrl(strUrl);
        viewHolder.tvName.setText(mModelContact.getFullname());
        // String concatenation prints a null part as "null", so a contact without a username shows
        // "A / null".
        viewHolder.tvPhoneNumber.setText(mModelContact.getContactName() + " / " + mModelContact.getUsername());

        return convertView;
    }

    /**
     * Viewholder đối tượng chứa các view item
     */
    private static class Holder {
        ViewCircleImageView avatar;
        TextView tvName;
        TextView tvPhoneNumber;
        ImageView request;
        LinearLayout check;
        ImageView requestSend;
        LinearLayout tvContent;
        LinearLayout tvRequestSend;
    }
}
