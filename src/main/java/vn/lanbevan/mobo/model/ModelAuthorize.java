/*
 * Read-only Gson target for the JSON keys mobo_id, access_token and fullname. Only deserialization
 * sets the fields, so any absent key leaves its field null.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelAuthorize {
	
	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("fullname")
	private String fullName;

	public String getFullName() {
		return fullName;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public String getMoboId() {
		return moboId;
	}
	
	@Override
	public String toString() {
		return "ModelAuthorize [moboId=" + moboId + ", acccessToken="
				+ accessToken + ", fullName=" + fullName + "]";
	}

}
