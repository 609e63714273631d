/*
 * Collects device and account identifiers into one shared object: IMEI, MAC address, serial
 * number, SIM id, account, Android id, advertising id, three device ids, a device key, OS info and
 * a device token. Callers fill it through setters on the instance from getInstance, and every
 * field maps to a JSON key. Only deviceKey and secondaryDeviceId can be read back through getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class DeviceIdentity {
	@SerializedName("imei")
	private String imei;
	@SerializedName("mac_address")
	private String macAddress;
	@SerializedName("serial_no")
	private String serialNo;
	@SerializedName("sim_id")
	private String simId;
	@SerializedName("account")
	private String account;
	@SerializedName("android_id")
	private String androidId;
	@SerializedName("adv_id")
	private String advId;
	@SerializedName("did1")
	private String primaryDeviceId;
	@SerializedName("did2")
	private String secondaryDeviceId;
	@SerializedName("did_current")
	private String currentDeviceId;
	private String deviceKey;
	@SerializedName("os_info")
	private String osInfo;
	@SerializedName("device_token")
	private String deviceToken;

	/**
	 * Package-private, so classes in this package can read or replace the shared object directly;
	 * static, so Gson skips it.
	 */
	static DeviceIdentity instance = null;

	/**
	 * Creates the instance on first call. The constructor is the implicit public one, so unlike
	 * ChannelInfo, separate instances can also be made with new.
	 */
	public static DeviceIdentity getInstance() {
		if (instance == null) {
			instance = new DeviceIdentity();
		}
		return instance;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAdvId(String advId) {
		this.advId = advId;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public void setSimId(String simId) {
		this.simId = simId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public void setPrimaryDeviceId(String primaryDeviceId) {
		this.primaryDeviceId = primaryDeviceId;
	}

	public void setSecondaryDeviceId(String secondaryDeviceId) {
		this.secondaryDeviceId = secondaryDeviceId;
	}

	public void setCurrentDeviceId(String currentDeviceId) {
		this.currentDeviceId = currentDeviceId;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setOsInfo(String osInfo) {
		this.osInfo = osInfo;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public String getSecondaryDeviceId() {
		return secondaryDeviceId;
	}

}
