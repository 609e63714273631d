/*
 * Gson fills both fields from the JSON keys of the same name. They are Integer, so an absent key
 * leaves null rather than 0.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

/**
 * Log switch of a device from the log host: status 1 turns the local log on, upload 1 sends
 * every log line to the host.
 */
public class ModelLog {
	@SerializedName("status")
	private Integer status;

	@SerializedName("upload")
	private Integer upload;

	public Integer getStatus() {
		return status;
	}

	public Integer getUpload() {
		return upload;
	}
}
