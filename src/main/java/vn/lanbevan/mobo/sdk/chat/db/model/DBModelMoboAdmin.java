/*
 * Describes a system conversation both as a local record and as JSON. The SerializedName keys let
 * Gson fill it from the server, and the no-arg constructor is there for that. Only isRead and
 * isShown have setters, so the read and shown state is the only part that changes after
 * construction. Everything else comes from the server or from the full constructor.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

import com.google.gson.annotations.SerializedName;

/**
 * A system conversation: "1" the assistant (friend requests), "2" the admin notices. Also read by
 * Gson from C_GET_SYSTEM_CONVERSATIONS. The three text flags are kept as the server sends them;
 * nothing in the SDK reads them.
 */
public class DBModelMoboAdmin {

    @SerializedName("admin_id")
    private String adminId;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("flag1")
    private String flag1;
    @SerializedName("flag2")
    private String flag2;
    @SerializedName("flag3")
    private String flag3;
    /**
     * An int flag taken from the is_read key; after construction, setIsRead is the only way to
     * change it.
     */
    @SerializedName("is_read")
    private int isRead;
    /**
     * Same form as isRead, read from the is_shown key and changed only through setIsShown.
     */
    @SerializedName("is_shown")
    private int isShown;

    public DBModelMoboAdmin() {
    }

    public DBModelMoboAdmin(String adminId, String name, String avatar, String flag1, String flag2,
                            String flag3, int isRead, int isShown) {
        this.adminId = adminId;
        this.name = name;
        this.avatar = avatar;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.isRead = isRead;
        this.isShown = isShown;
    }

    public String getAdminId() {
        return adminId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFlag1() {
        return flag1;
    }

    public String getFlag2() {
        return flag2;
    }

    public String getFlag3() {
        return flag3;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getIsShown() {
        return isShown;
    }

    public void setIsShown(int isShown) {
        this.isShown = isShown;
    }
}
