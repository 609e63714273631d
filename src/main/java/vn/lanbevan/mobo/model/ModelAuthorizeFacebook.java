/*
 * Read-only Gson target for a Facebook-based authorization: mobo_id, access_token, fullname,
 * phone, is_active and level. Absent string keys leave their fields null, and an absent is_active
 * leaves active false.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelAuthorizeFacebook {

	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("fullname")
	private String fullname;
	@SerializedName("phone")
	private String phone;
	@SerializedName("is_active")
	private boolean active;
	@SerializedName("level")
	private String level;
	/**
	 * Starts true through the implicit no-argument constructor, so it stays true unless the JSON
	 * carries remind. No getter reads it.
	 */
	@SerializedName("remind")
	private boolean remind = true;

	public String getAccessToken() {
		return accessToken;
	}
	
	public String getFullname() {
		return fullname;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public String getLevel() {
		return level;
	}
	
	public String getMoboId() {
		return moboId;
	}
	
	@Override
	public String toString() {
		return "ModelAuthorizeFacebook [moboId=" + moboId + ", accessToken="
				+ accessToken + ", fullname=" + fullname + ", phone=" + phone
				+ ", isActive=" + active + ", accessToken=" + level + "]";
	}
}
