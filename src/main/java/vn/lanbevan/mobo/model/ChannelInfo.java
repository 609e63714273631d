/*
 * Holds one shared set of request context: app name, account and Facebook ids, secret key, access
 * token, time, device, platform, network, locale and SDK details. Callers fill it through setters
 * on the object from getInstance, and each field maps to the snake_case JSON key in its
 * annotation. getChannel is the only getter, so the other values leave the object only through
 * serialization or reflection.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ChannelInfo {
	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("facebook_id")
	private String facebookId;
	@SerializedName("app")
	private String appName;
	@SerializedName("secret_key")
	private String secretKey;
	@SerializedName("access_token")
	private String accessToken;
	/**
	 * The only non-String field, so it is written as a JSON number while every other value is a
	 * string.
	 */
	@SerializedName("dtime")
	private long time;
	@SerializedName("device_id")
	private String deviceId;
	@SerializedName("platform")
	private String platform;
	@SerializedName("version")
	private String version;
	@SerializedName("ip_user")
	private String ipUser;
	@SerializedName("location")
	private String location;
	@SerializedName("telco")
	private String telco;
	@SerializedName("user_agent")
	private String userAgent;
	@SerializedName("lang")
	private String language;
	@SerializedName("phone")
	private String phone;
	@SerializedName("channel")
	private String channel;
	@SerializedName("sdk_version")
	private String sdkVersion;
	@SerializedName("package_name")
	private String packageName;
	/**
	 * Static, so Gson skips it by default and the singleton reference never appears in the JSON.
	 */
	private static ChannelInfo instance = null;

	/**
	 * Private, so code outside the class can reach an instance only through getInstance.
	 */
	private ChannelInfo() {
	}

	/**
	 * Creates the instance on first call and then returns that same object, so a value set
	 * anywhere is seen by every later reader.
	 */
	public static ChannelInfo getInstance() {
		if (instance == null) {
			instance = new ChannelInfo();
		}
		return instance;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTelco(String telco) {
		this.telco = telco;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setIpUser(String ipUser) {
		this.ipUser = ipUser;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public void setMoboId(String moboId) {
		this.moboId = moboId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getChannel() {
		return channel;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
