/*
 * Read-only Gson target nested under the support_user key of the friend id list; any field is null
 * if the server leaves it out.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * The GM support user that the support chat talks to.
 */
public class ModelSupportUser {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("fullname")
    private String fullname;
    @SerializedName("avatar")
    private String avatar;

    public String getUserId() {
        return userId;
    }

    public String getFullname() {
        return fullname;
    }

    public String getAvatar() {
        return avatar;
    }
}
