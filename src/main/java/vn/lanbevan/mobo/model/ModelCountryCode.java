/*
 * Gson target for one country entry, as in the sample above. It exposes the country code, dialing
 * prefix, display name and flag icon through getters, and toString lists all four.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

/* Example:
 * "FR":{"icon":"fr.png","country":"FR","name":"France","phone":"33"}
 */

public class ModelCountryCode {

	@SerializedName("country") private String country;
	/**
	 * The JSON key phone holds the dialing prefix, for example "33" in the France sample, not a
	 * phone number.
	 */
	@SerializedName("phone") private String countryCode;
	@SerializedName("name") private String countryName;
	/**
	 * icon holds a file name such as "fr.png", not image data.
	 */
	@SerializedName("icon") private String countryFlag;
	
	public String getCountry() {
		return country;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public String getCountryName() {
		return countryName;
	}
	
	public String getCountryFlag() {
		return countryFlag;
	}
	
	@Override
	public String toString() {
		return "ModelCountryCode{" +
				"country='" + country + '\'' +
				", countryCode='" + countryCode + '\'' +
				", countryFlag='" + countryFlag + '\'' +
				", countryName='" + countryName + '\'' +
				'}';
	}
}
