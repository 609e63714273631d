/*
 * Shows the group pages in the chat menu, one row per ModelGroupPage, with an avatar, a name, a
 * rating of five stars and a mark for whether the logged-in user is the page's admin. getView
 * first resets every one of these views to an empty state and then writes only the fields the
 * entry actually has. This matters because rows are recycled and could otherwise show values from
 * an earlier page. setStarForGroup turns a numeric rate string into filled and blank stars, and
 * updateAdapter swaps in a new list and asks the list view to redraw.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.model.ModelGroupPage;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

/**
 * Adapter hiển thị danh sách trang cùng nhóm
 */
public class AdapterMenuChatGroupPageList extends BaseAdapter {

    /**
     * Đối tượng context
     */
    private Context mContext;

    /**
     * Danh sách trang nhóm
     */
    private List<ModelGroupPage> mListGroup;

    /**
     * The list is kept by reference and read on every getCount and getView call, so it must not be
     * null. Its elements may be null, which getView shows as empty rows.
     */
    public AdapterMenuChatGroupPageList(Context mContext, List<ModelGroupPage> mListGroup) {
        this.mContext = mContext;
        this.mListGroup = mListGroup;
    }

    /**
     * Đếm số lượng item hiển thị
     */
    @Override
    public int getCount() {
        // The count includes null elements, so each of them still takes up a row.
        return mListGroup.size();
    }

    @Override
    public Object getItem(int position) {
        return mListGroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not follow a page when the list is reordered.
        return position;
    }

    /**
     * Tạo view item
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder viewHolder = null;
        // A recycled view without a Holder tag is inflated again, so the cast in the else branch
        // only ever sees views this method tagged.
        if (view == null || view.getTag() == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.sdk_mobo_menu_chat_compose_list_group_item, parent, false);

            viewHolder = new Holder();

            viewHolder.ivAvatar = (ViewCircleImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_avatar_info);
            viewHolder.ivOwner = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_owner);
            viewHolder.ivOn = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_on);
            viewHolder.tvName = (TextView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_tv_name);
            viewHolder.rlDashline = (RelativeLayout) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_rl_dashline);
            viewHolder.ivStar1 = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star1);
            viewHolder.ivStar2 = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star2);
            viewHolder.ivStar3 = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star3);
            viewHolder.ivStar4 = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star4);
            viewHolder.ivStar5 = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star5);
            viewHolder.ivStar1Blank = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star1_blank);
            viewHolder.ivStar2Blank = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star2_blank);
            viewHolder.ivStar3Blank = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star3_blank);
            viewHolder.ivStar4Blank = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star4_blank);
            viewHolder.ivStar5Blank = (ImageView) view.findViewById(R.id.sdk_mobo_chat_compose_list_group_item_iv_star5_blank);

            /* Lưu viewHolder vào đối tượng View tương ứng */
            view.setTag(viewHolder);
        } else {
            viewHolder = (Holder) view.getTag();
        }

        // The entry may be null; the reset below runs before the null check, so such a row shows
        // no stale data.
        ModelGroupPage mModelGroup = mListGroup.get(position);

        // Every field is cleared first, so a null entry shows an empty row.
        viewHolder.ivAvatar.setImageDrawable(null);
        viewHolder.tvName.setText("");
        // The stars are reset by passing "0". If ChatUtils.isStringNumeric accepts it, "0" reaches
        // the final else in setStarForGroup and all five blank stars are shown.
        setStarForGroup(viewHolder, "0");
        // Both the owner mark and the other mark are hidden first, so a page without an admin id
        // shows neither of them.
        viewHolder.ivOwner.setVisibility(View.GONE);
        viewHolder.ivOn.setVisibility(View.GONE);
        if (mModelGroup != null) {
            // Each field is written only when present and non-empty; otherwise the row
            // keeps the cleared avatar, name, stars or owner mark.
            if (mModelGroup.getAvatar() != null && !mModelGroup.getAvatar().isEmpty()) {
                // The avatar string is turned into a URL by ChatUtils.getRightImageURL before
                // loading, the same way as in the other chat adapters.
                String strUrl = ChatUtils.getRightImageURL(mModelGroup.getAvatar());
                viewHolder.ivAvatar.setImageUrl(strUrl);
            }

            if (mModelGroup.getName() != null && !mModelGroup.getName().isEmpty()) {
                viewHolder.tvName.setText(mModelGroup.getName());
            }
            // A rate string such as "4" goes to setStarForGroup. A non-empty but non-numeric rate
            // leaves the stars as the reset set them.
            if (mModelGroup.getRate() != null && !mModelGroup.getRate().isEmpty()) {
                setStarForGroup(viewHolder, mModelGroup.getRate());
            }
            if (mModelGroup.getAdminId() != null && !mModelGroup.getAdminId().isEmpty()) {
                // The logged-in user's id is compared with the page's admin id. A match shows the
                // owner mark, and any other id shows the other mark, so exactly one of the two is
                // visible whenever an admin id is present.
                if (ModelMoboUserInfo.getInstance().getUserId().equals(mModelGroup.getAdminId())) {
                    viewHolder.ivOwner.setVisibility(View.VISIBLE);
                    viewHolder.ivOn.setVisibility(View.GONE);
                } else {
                    viewHolder.ivOwner.setVisibility(View.GONE);
                    viewHolder.ivOn.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    /**
     * Set đánh giá sao cho trang nhóm
     */
    private void setStarForGroup(Holder viewHolder, String strRate) {
        // If the string is not numeric, no star view is changed, and the row keeps whatever star
        // state it already had.
        if (ChatUtils.isStringNumeric(strRate)) {
            // A rate of n from 1 to 5 fills the first n stars and shows the blank view for the
            // rest. For example, "3" shows stars 1 to 3 filled and stars 4 and 5 blank. At each
            // index exactly one of the filled and blank pair ends up visible.
            if (Integer.parseInt(strRate) == 1) {
                viewHolder.ivStar1.setVisibility(View.VISIBLE);
                viewHolder.ivStar1Blank.setVisibility(View.GONE);
                viewHolder.ivStar2.setVisibility(View.GONE);
                viewHolder.ivStar2Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar3.setVisibility(View.GONE);
                viewHolder.ivStar3Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar4.setVisibility(View.GONE);
                viewHolder.ivStar4Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar5.setVisibility(View.GONE);
                viewHolder.ivStar5Blank.setVisibility(View.VISIBLE);
            } else if (Integer.parseInt(strRate) == 2) {
                viewHolder.ivStar1.setVisibility(View.VISIBLE);
                viewHolder.ivStar1Blank.setVisibility(View.GONE);
                viewHolder.ivStar2.setVisibility(View.VISIBLE);
                viewHolder.ivStar2Blank.setVisibility(View.GONE);
                viewHolder.ivStar3.setVisibility(View.GONE);
                viewHolder.ivStar3Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar4.setVisibility(View.GONE);
                viewHolder.ivStar4Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar5.setVisibility(View.GONE);
                viewHolder.ivStar5Blank.setVisibility(View.VISIBLE);
            } else if (Integer.parseInt(strRate) == 3) {
                viewHolder.ivStar1.setVisibility(View.VISIBLE);
                viewHolder.ivStar1Blank.setVisibility(View.GONE);
                viewHolder.ivStar2.setVisibility(View.VISIBLE);
                viewHolder.ivStar2Blank.setVisibility(View.GONE);
                viewHolder.ivStar3.setVisibility(View.VISIBLE);
                viewHolder.ivStar3Blank.setVisibility(View.GONE);
                viewHolder.ivStar4.setVisibility(View.GONE);
                viewHolder.ivStar4Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar5.setVisibility(View.GONE);
                viewHolder.ivStar5Blank.setVisibility(View.VISIBLE);
            } else if (Integer.parseInt(strRate) == 4) {
                viewHolder.ivStar1.setVisibility(View.VISIBLE);
                viewHolder.ivStar1Blank.setVisibility(View.GONE);
                viewHolder.ivStar2.setVisibility(View.VISIBLE);
                viewHolder.ivStar2Blank.setVisibility(View.GONE);
                viewHolder.ivStar3.setVisibility(View.VISIBLE);
                viewHolder.ivStar3Blank.setVisibility(View.GONE);
                viewHolder.ivStar4.setVisibility(View.VISIBLE);
                viewHolder.ivStar4Blank.setVisibility(View.GONE);
                viewHolder.ivStar5.setVisibility(View.GONE);
                viewHolder.ivStar5Blank.setVisibility(View.VISIBLE);
            } else if (Integer.parseInt(strRate) == 5) {
                viewHolder.ivStar1.setVisibility(View.VISIBLE);
                viewHolder.ivStar1Blank.setVisibility(View.GONE);
                viewHolder.ivStar2.setVisibility(View.VISIBLE);
                viewHolder.ivStar2Blank.setVisibility(View.GONE);
                viewHolder.ivStar3.setVisibility(View.VISIBLE);
                viewHolder.ivStar3Blank.setVisibility(View.GONE);
                viewHolder.ivStar4.setVisibility(View.VISIBLE);
                viewHolder.ivStar4Blank.setVisibility(View.GONE);
                viewHolder.ivStar5.setVisibility(View.VISIBLE);
                viewHolder.ivStar5Blank.setVisibility(View.GONE);
            } else {
                // Any other number, such as 0, 6 or -1, shows all five blank stars.
                viewHolder.ivStar1.setVisibility(View.GONE);
                viewHolder.ivStar1Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar2.setVisibility(View.GONE);
                viewHolder.ivStar2Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar3.setVisibility(View.GONE);
                viewHolder.ivStar3Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar4.setVisibility(View.GONE);
                viewHolder.ivStar4Blank.setVisibility(View.VISIBLE);
                viewHolder.ivStar5.setVisibility(View.GONE);
                viewHolder.ivStar5Blank.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getViewTypeCount() {
        // All rows share one layout, so any recycled view can be rebound to any page.
        return 1;
    }

    /**
     * Update lại danh sách trang nhóm
     */
    public void updateAdapter(List<ModelGroupPage> mListGroup) {
        // After the list is replaced, notifyDataSetChanged makes the list view call getCount and
        // getView again over the new pages.
        this.mListGroup = mListGroup;
        notifyDataSetChanged();
    }

    /**
     * ViewHolder đối tượng chứa các view item trang nhóm
     */
    private static class Holder {
        ViewCircleImageView ivAvatar;
        ImageView ivOn;
        ImageView ivOwner;
        TextView tvName;
        RelativeLayout rlDashline;
        /**
         * Each filled star view is paired with the blank view at the same index, and
         * setStarForGroup always sets both views of a pair together.
         */
        ImageView ivStar1;
        ImageView ivStar2;
        ImageView ivStar3;
        ImageView ivStar4;
        ImageView ivStar5;
        ImageView ivStar1Blank;
        ImageView ivStar2Blank;
        ImageView ivStar3Blank;
        ImageView ivStar4Blank;
        ImageView ivStar5Blank;
    }

}
