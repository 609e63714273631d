/*
 * Read-only Gson target for mobo_id, access_token, fullname, phone and is_active. The string
 * fields stay null when their keys are absent.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelAuthorizeDevice {
	
	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("fullname")
	private String fullName;
	@SerializedName("phone")
	private String phone;
	/**
	 * is_active maps to a primitive, so an absent key yields false rather than null.
	 */
	@SerializedName("is_active")
	private boolean active;

	public String getFullName() {
		return fullName;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public String getMoboId() {
		return moboId;
	}
	
	@Override
	public String toString() {
		return "ModelAuthorizeDevice [moboId=" + moboId + ", acccessToken="
				+ accessToken + ", fullName=" + fullName + ", phone=" + phone
				+ ", isActive=" + active + "]";
	}
}
