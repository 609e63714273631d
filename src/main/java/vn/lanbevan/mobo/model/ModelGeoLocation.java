/*
 * Network location data (ip, locate, telco, telco id, location), filled through setters or through
 * Gson keys of the same names. The class has setters but no getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelGeoLocation {

	/**
	 * The ModelGeoLocation information
	 */

	static ModelGeoLocation instance = null;

	@SerializedName("ip") private String ip;
	@SerializedName("locate") private String locate;
	@SerializedName("telco") private String telco;
	@SerializedName("telco_id") private String telcoId;
	@SerializedName("location") private String location;

    public static ModelGeoLocation getInstance() {
        if (instance == null) {
            instance = new ModelGeoLocation();
        }

        return instance;
    }

    /**
     * Setters
     */
    public void setLocate(String loc) {
        locate = loc;
    }

    public void setIp(String ipStr) {
        ip = ipStr;
    }

    public void setTelco(String telcoStr) {
        telco = telcoStr;
    }

    public void setTelcoId(String telcoIdStr) {
        telcoId = telcoIdStr;
    }

    public void setLocation(String loc) {
        location = loc;
    }
}
