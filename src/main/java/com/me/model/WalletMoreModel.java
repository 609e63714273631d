/*
 * Reads required website, store and package_name strings from one JSON object string; the
 * empty-string defaults are overwritten on success, and any missing key throws JSONException.
 */
package com.me.model;

import org.json.JSONException;

public class WalletMoreModel extends BaseModel {

	private String website = "", store = "", package_name = "";

	public WalletMoreModel(String json) throws JSONException {
		super(json);
		website = jObj.getString("website");
		store = jObj.getString("store");
		package_name = jObj.getString("package_name");
	}

	public String getWebsite() {
		return website;
	}

	public String getStore() {
		return store;
	}

	public String getPackage_name() {
		return package_name;
	}

}
