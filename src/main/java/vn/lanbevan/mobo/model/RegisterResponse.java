/*
 * Gson-mapped registration reply carrying the new account's id, access token, full name and phone,
 * exposed read-only through getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse {
    @SerializedName("mobo_id")
    private String moboId;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("fullname")
    private String fullname;
    @SerializedName("phone")
    private String phone;

    public String getFullname() {
        return fullname;
    }

    public String getPhone() {
        return phone;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getMoboId() {
        return moboId;
    }

    /**
     * Includes all four fields in the returned text, the access token among them, so anything that
     * prints this object carries the token too.
     */
    @Override
    public String toString() {
        return "ModelRegisterQuickly [moboId=" + moboId
                + ", acccessToken=" + accessToken + ", fullname=" + fullname
                + ", phone=" + phone + "]";
    }
}
