/*
 * Holds one linked account from the service list reply, filled by Gson, which maps each JSON key
 * onto a private field through @SerializedName. Read-only getters expose the fields, and there are
 * no setters, so values come only from parsing.
 */
package vn.lanbevan.mobo.switchaccount;

import com.google.gson.annotations.SerializedName;

public class SwitchAccountItem {

	@SerializedName("is_current")
	private Boolean current;
	
	@SerializedName("fullname")
	private String fullname;
	
	@SerializedName("mobo_service_id")
	private String moboServiceId;
	
	@SerializedName("mobo_id")
	private String moboId;
	
	@SerializedName("token_login")
	private String tokenLogin;

    public String getFullname() { return fullname; }

    public String getMoboServiceId() { return moboServiceId; }

    public String getMoboId() { return moboId; }

    public String getTokenLogin() { return tokenLogin; }

    /**
     * A Boolean rather than a boolean, so it is null when the reply has no is_current key.
     */
    public Boolean getCurrent() { return current; }

}
