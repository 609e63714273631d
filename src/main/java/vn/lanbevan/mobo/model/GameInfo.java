/*
 * Gson-mapped entry for one game, holding store data such as name, icon, rate, url, version,
 * package name and download, plus a nested mutual-friends block. Only some fields have getters.
 * id, identifier, urlScheme and createdDate appear only in toString.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;

public class GameInfo {

	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("icon_image")
	private String iconImage;
	@SerializedName("rate")
	private String rate;
	@SerializedName("url")
	private String url;
	@SerializedName("version")
	private String version;
	@SerializedName("identifier")
	private String identifier;
	@SerializedName("url_scheme")
	private String urlScheme;
	@SerializedName("package_name")
	private String packageName;
	@SerializedName("created_date")
	private String createdDate;
	/**
	 * Maps the nested mutual_friends JSON object onto the inner MutualFriends type and stays null
	 * when that key is absent.
	 */
	@SerializedName("mutual_friends")
	private MutualFriends mutualFriends;
	@SerializedName("download")
	private String download;

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getRate() {
		return rate;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public MutualFriends getMutualFriends() {
		return mutualFriends;
	}

	public String getIconImage() {
		return iconImage;
	}

	public String getDownload() {
		return download;
	}

	/**
	 * Covers id, identifier, urlScheme and createdDate, which have no getters, but leaves out
	 * rate, mutualFriends and download.
	 */
	@Override
	public String toString() {
		return "ModelGame [id=" + id + ", name=" + name + ", iconImage="
				+ iconImage + ", url=" + url + ", version=" + version
				+ ", identifier=" + identifier + ", urlScheme=" + urlScheme
				+ ", packageName=" + packageName + ", createdDate="
				+ createdDate + "]";
	}

	/**
	 * total arrives as a string rather than a number, and items is a list of friend models from
	 * the chat package.
	 */
	public class MutualFriends {
		@SerializedName("total")
		private String total;
		@SerializedName("items")
		private List<ModelFriend> items;

		public String getTotal() {
			return total;
		}

		public List<ModelFriend> getItems() {
			return items;
		}
	}
}
