/*
 * Gson-mapped profile record for one account, combining its id, the linked Facebook id and name,
 * avatar, full name, email, device id, birthday and gender. Each field is set only by
 * deserialization and read through a getter, except deviceId, which has no getter.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class AvatarInfo {

    @SerializedName("mobo_id")
    private String moboId;
    @SerializedName("facebook_id")
    private String facebookId;
    @SerializedName("facebook_name")
    private String facebookName;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("fullname")
    private String fullname;
    @SerializedName("email")
    private String email;
    /**
     * No getter exists for this field, so its value shows up only in the toString output.
     */
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("birthday")
    private String birthday;
    @SerializedName("gender")
    private String gender;

    public String getAvatar() {
        return avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }

    public String getFullname() {
        return fullname;
    }

    public String getGender() {
        return gender;
    }

    public String getMoboId() {
        return moboId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookName() {
        return facebookName;
    }

    /**
     * Builds a one-line dump of all nine fields in a fixed order, so personal values such as
     * email, birthday and gender appear wherever this object is printed.
     */
    @Override
    public String toString() {
        return "ModelGetInfo [moboId=" + moboId + ", facebookId=" + facebookId
                + ", facebookName=" + facebookName + ", deviceId=" + deviceId
                + ", fullname=" + fullname + ", avatar=" + avatar
                + ", birthday=" + birthday + ", gender=" + gender + ", email="
                + email + "]";
    }
}
