/*
 * Read-only Gson target for the mobo_id and fullname keys. Both fields stay null when their keys
 * are missing.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelCheckPhone {
	
	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("fullname")
	private String fullname;

	public String getFullname() {
		return fullname;
	}

	public String getMoboId() {
		return moboId;
	}
	
	@Override
	public String toString() {
		return "ModelChekPhone [moboId=" + moboId + ", fullname=" + fullname
				+ "]";
	}
}
