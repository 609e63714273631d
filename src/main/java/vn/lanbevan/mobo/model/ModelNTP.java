/*
 * Gson reads the "timestamps" key into this field; if the key is absent, the primitive stays 0.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server time reply: the server's clock in epoch seconds.
 */
public class ModelNTP {
	@SerializedName("timestamps")
	private long timestamps;

	public long getTimestamps() {
		return timestamps;
	}
}
