/*
 * Read-only Gson target for one room. The three kind flags stay strings, so checking one is a
 * string comparison, and a missing key leaves its flag null rather than a zero value.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * C_GET_ROOM_INFO: a room's name and avatar and its kind as numeric strings.
 */
public class ModelGroupInfo {

    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("is_group")
    private String isGroup;
    @SerializedName("is_page")
    private String isPage;
    @SerializedName("is_support")
    private String isSupport;

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public String getIsPage() {
        return isPage;
    }

    public String getIsSupport() {
        return isSupport;
    }
}
