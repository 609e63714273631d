/*
 * Read-only Gson target; either field is null when its key is missing, so callers should check
 * before iterating friends.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * F_GET_FRIEND_ID_LIST: the user's friend ids and the GM support user.
 */
public class ModelFriendIdList {

    @SerializedName("friends")
    private String[] friends;
    @SerializedName("support_user")
    private ModelSupportUser modelSupportUser;

    public String[] getFriends() {
        return friends;
    }

    public ModelSupportUser getModelSupportUser() {
        return modelSupportUser;
    }
}
