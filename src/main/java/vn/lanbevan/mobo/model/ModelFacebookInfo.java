/*
 * Gson target for a Facebook profile's id, first and last name, display name, link, username,
 * gender and locale. Only name has a getter; toString lists all eight fields.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelFacebookInfo {
	@SerializedName("id") private String id;
	@SerializedName("first_name") private String firstName;
	@SerializedName("last_name") private String lastName;
	@SerializedName("name") private String name;
	@SerializedName("link") private String link;
	@SerializedName("username") private String userName;
	@SerializedName("gender") private String gender;
	@SerializedName("locale") private String locale;
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return "ModelFacebookInfo [id=" + id + ", firstName=" + firstName
				+ ", lastName=" + lastName + ", name=" + name + ", link="
				+ link + ", userName=" + userName + ", gender=" + gender
				+ ", locale=" + locale + "]";
	}
}
