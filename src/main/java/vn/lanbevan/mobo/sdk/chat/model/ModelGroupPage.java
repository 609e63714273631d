/*
 * Read-only Gson target for one group page. rate is kept as a string, so drawing stars needs a
 * parse. Nothing here checks that the value is numeric or within 1-5, so the caller must handle
 * that.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * A group page from C_GET_GROUP_PAGES; rate is the star count 1-5.
 */
public class ModelGroupPage {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("admin_id")
    private String adminId;
    @SerializedName("rate")
    private String rate;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAdminId() {
        return adminId;
    }

    public String getRate() {
        return rate;
    }
}
