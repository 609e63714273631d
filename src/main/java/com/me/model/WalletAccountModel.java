/*
 * Holds a wallet account's fullname and avatar, both required; the empty-string defaults are
 * replaced, or construction throws if either key is missing.
 */
package com.me.model;

import org.json.JSONException;

public class WalletAccountModel extends BaseModel {
	private String fullname = "", avatar = "";
	
	public WalletAccountModel(String json) throws JSONException {	
		super(json);
		fullname = jObj.getString("fullname");
		avatar = jObj.getString("avatar");
	}

	public String getFullname() {
		return fullname;
	}

	public String getAvatar() {
		return avatar;
	}

}
