/*
 * Read-only Gson target for mobo_id, access_token and fullname. Deserialization is the only thing
 * that sets them, so any absent key leaves its field null.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelForgetPass {
	
	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("fullname")
	private String fullname;

	public String getFullname() {
		return fullname;
	}
	
	public String getMoboId() {
		return moboId;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	@Override
	public String toString() {
		return "ModelForgetPass [mobo_id=" + moboId + ", access_token="
				+ accessToken + ", fullname=" + fullname + "]";
	}

}
