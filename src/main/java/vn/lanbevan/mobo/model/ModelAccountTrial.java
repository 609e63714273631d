/*
 * Gson-mapped trial account data, read only through getters. The JSON keys mobo_id, is_active,
 * phone and temporary fill the fields, and a missing is_active leaves active false.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelAccountTrial {

	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("is_active")
	private boolean active;
	@SerializedName("phone")
	private String phone;
	@SerializedName("temporary")
	private String temporary;
	
	public String getPhone() {
		return phone;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public String getMoboId() {
		return moboId;
	}
	
	public String getTemporary() {
		return temporary;
	}

	/**
	 * The label mPhone in this output stands for the phone field.
	 */
	@Override
	public String toString() {
		return "ModelAccountTrial [moboId=" + moboId + ", temporary="
				+ temporary + ", isActive=" + active + ", mPhone=" + phone
				+ "]";
	}
}
