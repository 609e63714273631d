/*
 * Shared init data, a link, a message, a multi flag, a device id and a location, mapped from JSON
 * and reached through getInstance.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ServerInitData {
	private static ServerInitData instance;
	@SerializedName("link")
	private String link;
	@SerializedName("message")
	private String message;
	/**
	 * Package-private and primitive, so an absent is_multi key leaves it false.
	 */
	@SerializedName("is_multi")
	boolean multi;
	@SerializedName("device_id")
	private String deviceId;
	@SerializedName("location")
	private String location;

	public static ServerInitData getInstance() {
		if (instance == null) {
			instance = new ServerInitData();
		}
		return instance;
	}

	/**
	 * An instance method that writes the static field, so it needs some object to be called on.
	 * Afterwards getInstance returns the object passed in, for example one just parsed by Gson.
	 */
	public void setInstance(ServerInitData instance) {
		ServerInitData.instance = instance;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getLink() {
		return link;
	}

	public String getLocation() {
		return location;
	}

	public String getMessage() {
		return message;
	}

	public boolean isMulti() {
		return multi;
	}

	/**
	 * Leaves location out of the returned text.
	 */
	@Override
	public String toString() {
		return "ModelInformation [link=" + link + ", message=" + message
				+ ", isMulti=" + multi + ", deviceId=" + deviceId + "]";
	}
}
