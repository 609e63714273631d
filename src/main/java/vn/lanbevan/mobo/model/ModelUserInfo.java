/*
 * Read-only Gson target for user and server details: full name, media URL, smartfox host and port,
 * link, ping, bluebox port, service id and package name. Ports are held as strings. Full name,
 * smartfox host and bluebox port have no getters and show only in toString.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelUserInfo {
	@SerializedName("full_name") private String fullName;
	@SerializedName("media_url") private String mediaUrl;
	@SerializedName("smartfox_ip") private String smartfoxIp;
	@SerializedName("smartfox_port") private String smartfoxPort;
	@SerializedName("link") private String link;
	/**
	 * A primitive long, so an absent key reads 0, while a non-numeric value makes Gson's parse
	 * fail rather than default to 0.
	 */
	@SerializedName("ping") private long ping;
	@SerializedName("bluebox_port") private String blueboxPort;
	@SerializedName("mobo_service_id") private String moboServiceId;
	@SerializedName("package_name") private String packageName;
	
	
	public String getLink() {
		return link;
	}
	
	public String getMoboServiceId() {
		return moboServiceId;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getSmartfoxPort() {
		return smartfoxPort;
	}
	
	public String getMediaUrl(){
		return mediaUrl;
	}
	
	public long getPing(){
		return ping;
	}
	
	@Override
	public String toString() {
		return "ModelUserInfo{" +
				"fullName='" + fullName + '\'' +
				", mediaUrl='" + mediaUrl + '\'' +
				", smartfoxIp='" + smartfoxIp + '\'' +
				", smartfoxPort='" + smartfoxPort + '\'' +
				", link='" + link + '\'' +
				", ping=" + ping +
				", blueboxPort='" + blueboxPort + '\'' +
				", moboServiceId='" + moboServiceId + '\'' +
				", packageName='" + packageName + '\'' +
				'}';
	}
}
