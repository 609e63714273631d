/*
 * Gson-mapped account record whose fields are filled from the JSON keys mobo_id, access_token and
 * fullname and are read back only through the three getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class AccountData {

    @SerializedName("mobo_id")
    private String moboId;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("fullname")
    private String fullname;

    public String getAccessToken() {
        return accessToken;
    }

    public String getFullname() {
        return fullname;
    }

    public String getMoboId() {
        return moboId;
    }
}
