/*
 * Backs a list of nearby suggested users. Each row shows an avatar, name, age, distance, gender
 * icon, first game icon and friend-request state. Rows reuse views through the Holder tag, so
 * getView resets every visibility it touches. Tapping the add button marks the suggestion as
 * requested, updates the row and sends an invite through ChatAPI. Tapping the chat area fetches
 * the user's info, saves it as a friend, then opens the existing 1-1 conversation or asks
 * SmartfoxService to create it; both taps need a network connection and a connected Smartfox
 * session.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.GameInfo;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriendSuggest;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeChat;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class AdapterMenuChatAddFriendLocation extends BaseAdapter {

    /**
     * The caller's list is kept by reference. setRequestSent changes its items, so the request
     * state survives row recycling and redraws.
     */
    private List<ModelFriendSuggest> mListFriend;
    private Context mContext;

    private static String TAG = "AdapterMenuChatAddFriendLocation";
    private static String KILOMETER = "km";
    private static String METER = "m";
    /**
     * Sex codes compared with getSex(); any other value, including null, shows the LGBT icon.
     */
    private static String MALE = "1";
    private static String FEMALE = "0";


    public AdapterMenuChatAddFriendLocation(Context context, List<ModelFriendSuggest> listFriend) {
        this.mContext = context;
        this.mListFriend = listFriend;
    }


    /**
     * Builds an ImageView on the SDK activity and appends it to llGame. When getRightImageURL
     * returns an empty string the view is still added, just without an image.
     */
    private void addIconGame(String avatarUrl, LinearLayout llGame) {
        ImageView iconGame = new ImageView(MoboSDK.getInstance().getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        iconGame.setLayoutParams(params);
        String realURL = ChatUtils.getRightImageURL(avatarUrl);
        if (!realURL.isEmpty()) {
            Picasso.with(mContext).load(realURL).into(iconGame);
        }
        llGame.addView(iconGame);
    }

    /**
     * Chat with friend if have conversation else: CreateGroup
     */
    private void chatWithFriend(String friendID) {
        // A null or empty id does nothing.
        if (friendID == null || friendID.isEmpty())
            return;

        List<String> lstMember = new ArrayList<>();
        lstMember.add(friendID);

        String curUserId = ModelMoboUserInfo.getInstance().getUserId();
        // The group id is derived from the current user and the friend, and is the key for the
        // recent-chat and group-member lookups below.
        String curGroupId = ChatUtils.genGroupId(curUserId, lstMember.get(0));

        // Gan cung mot session
        SessionManagement.getInstance().setCurChatSingleUserId(friendID);

        // Create new Group
        if (ModelManagement.getInstance().getChatRecent(curGroupId) == null) {
            Log.d(TAG,
                    "Go into chat 1-1 : create group in case not exist in recent get from DB");

            // No recent entry: Smartfox is asked to create the group, and the compose screen is
            // not opened on this path.
            SmartfoxService.createGroupChat(lstMember);
        } else {
            Log.d(TAG,
                    "Go into chat 1-1 : create group in case exist in recent get from DB");

            // get groupName
            DBModelGroupMember dbModelGroupmember = ModelManagement
                    .getInstance().getGroupMember(curGroupId);

            // Existing conversation: the session's group id and name are set, and isGroup is set
            // to 0 for this 1-1 path, all before showComposeChat is called.
            SessionManagement.getInstance().setCurGroupId(curGroupId);
            SessionManagement.getInstance().setCurGroupName(
                    dbModelGroupmember.getName());

            LayerMenuChatComposeChat.isGroup = 0;

            DialogManager.getInstance().showComposeChat();
        }

    }

    private void getInfoOfFriend(String friendID) {
        try {
            // Asynchronous; the outcome arrives later in onSuccess or onFail.
            ChatAPI.getInstance().getGeneralInfo(friendID, new ResultListener<String>() {

                @Override
                public void onSuccess(String listFriend) {
                    SdkUtils.hideWatingDialog();
                    Message message = Message.GSON.fromJson(listFriend, Message.class);

                    // Code "1" carries RC4-encrypted data, decrypted with the chat private key.
                    // Code "2" only hides the dialog again, and any other code does nothing more.
                    if ("1".equals(message.getCode())) {
                        try {
                            String jData = SecurityUtils.decryptRC4(ModelMoboChat.getInstance().getPrivateKey(), message.getData().toString());

                            ModelFriend modelFriend = Message.GSON.fromJson(jData, ModelFriend.class);
                            if (modelFriend != null) {
                                // save friends to modelFriend database
                                DBModelFriend dbModelFriend = new DBModelFriend(Long.valueOf(modelFriend.getId()), Message.GSON.toJson(modelFriend), SessionManagement.getInstance().getSessionId());
                                ModelManagement.getInstance().addOrUpdateFriend(dbModelFriend);

                                // The conversation is opened or created only after the friend has
                                // been saved.
                                chatWithFriend(modelFriend.getId());
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "friendSearch Error: " + e.getMessage());
                        }

                    } else if ("2".equals(message.getCode())) {
                        SdkUtils.hideWatingDialog();
                    }
                }

                @Override
                public void onFail(String errMsg) {
                    // Failure is only logged; the waiting dialog is not hidden on this path.
                    Log.e(TAG, "friendSearch onFail");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    private void sendFriendInvitation(String userId) {
        try {
            // The result is only logged. The row already shows the request as sent whatever the
            // outcome.
            ChatAPI.getInstance().friendInvite(userId, new ResultListener<String>() {

                @Override
                public void onSuccess(String json) {
                    MoboLogger.getInstance().debug(TAG, "Inviting friend is successful");
                }

                @Override
                public void onFail(String errMsg) {
                    MoboLogger.getInstance().error(TAG, "friendInvite onFail: " + errMsg);
                }
            });
        } catch (Exception e) {
            MoboLogger.getInstance().error(TAG, "sendFriendInvitation Error: " + e.getMessage());
        }
    }

    private void setRequestSent(ModelFriendSuggest modelFriend, final Holder holder) {
        if (modelFriend != null) {
            // The model is marked first so a redrawn or recycled row keeps the sent state. The
            // holder changes show it at once, and notifyDataSetChanged redraws the list.
            modelFriend.setIsRequest("1");

            holder.ivRequestSent.setVisibility(View.VISIBLE);
            holder.ivInvite.setVisibility(View.GONE);
            holder.llCheck.setVisibility(View.VISIBLE);
            // setAlpha(int) takes 0–255, so 127 dims requested avatars to about half opacity.
            holder.ivAvatar.setAlpha(127);
            notifyDataSetChanged();

            // The invite goes out only for a non-empty id, but the UI state changes either way.
            if (modelFriend.getId() != null && !modelFriend.getId().isEmpty()) {
                sendFriendInvitation(modelFriend.getId());
            }
        }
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
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;

        // A new row inflates its layout and looks up its children once; a recycled row gets its
        // Holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.sdk_mobo_menu_chat_friends_location_item, parent, false);

            holder = new Holder();

            holder.ivAvatar = (ViewCircleImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_iv_avatar_info);
            holder.llCheck = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_ll_avartar_check);
            holder.tvName = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_tv_name);
            holder.tvAge = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_tv_age);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_tv_distance);
            holder.llContentUncheck = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_ll_content_uncheck);
            holder.rlDashline = (RelativeLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_rl_dashline);
            holder.rlChatAction = (RelativeLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_rl_chat_action);
            holder.llButtonCheck = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_ll_add);
            holder.ivInvite = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_iv_invite);
            holder.ivRequestSent = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_iv_request_sent);
            holder.ivMale = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_iv_male);
            holder.ivFemale = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_iv_female);
            holder.ivGameAvatar = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_iv_game_avatar);
            holder.ivLgbt = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_location_iv_lgbt);

            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        final ModelFriendSuggest modelFriend = mListFriend.get(position);
        // The dashed separator is hidden when the list has fewer than two rows.
        if (mListFriend.size() < 2) {
            holder.rlDashline.setVisibility(View.GONE);
        } else {
            holder.rlDashline.setVisibility(View.VISIBLE);
        }

        if (modelFriend != null) {
            String path = modelFriend.getAvatar();
            String avatarUrl = ChatUtils.getRightImageURL(path);
            String userName = modelFriend.getFullname();
            int distance = modelFriend.getDistance();

            holder.ivAvatar.setImageUrl(avatarUrl);

            if (userName != null) {
                holder.tvName.setText(userName);
            }
            // Distance is in metres, and a negative value skips the update. For example, 850 shows
            // "850 m", while 1500 is scaled to 1.5 and shows "1.50 km".
            if (distance >= 0) {
                if (distance < 1000) {
                    holder.tvDistance.setText(String.valueOf(distance) + " " + METER);
                } else {
                    double dis = distance * 0.001;
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    holder.tvDistance.setText(String.format("%.2f", dis) + " " + KILOMETER);
                }
            }

            if (MALE.equals(modelFriend.getSex())) {
                holder.ivMale.setVisibility(View.VISIBLE);
                holder.ivFemale.setVisibility(View.GONE);
                holder.ivLgbt.setVisibility(View.GONE);
            } else if (FEMALE.equals(modelFriend.getSex())) {
                holder.ivMale.setVisibility(View.GONE);
                holder.ivFemale.setVisibility(View.VISIBLE);
                holder.ivLgbt.setVisibility(View.GONE);
            } else {
                holder.ivMale.setVisibility(View.GONE);
                holder.ivFemale.setVisibility(View.GONE);
                holder.ivLgbt.setVisibility(View.VISIBLE);
            }

            // Only the first game's icon is shown, built from the media domain plus the hdpi
            // game-icon path and the game's icon image name.
            List<GameInfo> listGames = modelFriend.getGames();

            if (listGames != null && !listGames.isEmpty()) {
                holder.ivGameAvatar.setVisibility(View.VISIBLE);

                String iconUrl = ModelDomain.getInstance()
                        .getUrlMoboMedia()
                        + "/images/games/icon_image/hdpi/"
                        + listGames.get(0).getIconImage();

                String realIconURL = ChatUtils
                        .getRightImageURL(iconUrl);
                if (!realIconURL.isEmpty()) {
                    Picasso.with(mContext).load(realIconURL).into(holder.ivGameAvatar);
                }

            } else {
                holder.ivGameAvatar.setVisibility(View.GONE);
            }

            String birthday = modelFriend.getBirthday();
            if (birthday != null) {
                // The age text is set only when birthdayCount returns a positive value.
                int age = ChatUtils.birthdayCount(birthday);
                if (age > 0) {
                    holder.tvAge.setText(String.valueOf(age));
                }
            }

            // The same request-state styling as setRequestSent. The else branch restores full
            // opacity and the invite icon, so a recycled row does not keep another user's state.
            if ("1".equals(modelFriend.getIsRequest())) {
                holder.ivRequestSent.setVisibility(View.VISIBLE);
                holder.ivInvite.setVisibility(View.GONE);
                holder.llCheck.setVisibility(View.VISIBLE);
                holder.ivAvatar.setAlpha(127);

            } else {
                holder.ivRequestSent.setVisibility(View.GONE);
                holder.ivInvite.setVisibility(View.VISIBLE);
                holder.llCheck.setVisibility(View.GONE);
                holder.ivAvatar.setAlpha(255);
            }

        }

        // The listeners are reassigned on every bind. They capture this position's modelFriend and
        // holder rather than those of the row the view was recycled from.
        holder.llButtonCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap is ignored silently when the device is offline or Smartfox is
                // disconnected.
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    setRequestSent(modelFriend, holder);
                }
            }
        });

        holder.rlChatAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    // The chat tap goes through getInfoOfFriend, which saves the friend before
                    // chatWithFriend runs.
                    getInfoOfFriend(modelFriend.getId());
                }
            }
        });

        return convertView;
    }

    /**
     * Holds each row's child views so recycled rows skip the findViewById lookups.
     */
    private static class Holder {
        ViewCircleImageView ivAvatar;
        TextView tvName, tvAge, tvDistance;
        LinearLayout llContentUncheck, llCheck, llButtonCheck;
        RelativeLayout rlDashline, rlChatAction;
        ImageView ivInvite, ivRequestSent, ivMale, ivFemale, ivGameAvatar, ivLgbt;
    }

}
