/*
 * Parses wallet data: required balance and last_update strings plus exchange, account and more
 * values, each handed to its own model constructor. A missing key in this object or in any nested
 * one throws, so no partially built WalletModel is returned.
 */
package com.me.model;

import org.json.JSONException;

public class WalletModel extends BaseModel {

	private String balance, last_update;
	public WalletExchangeModel exchangeModel;
	public WalletAccountModel accountModel;
	public WalletMoreModel moreModel;

	public WalletModel(String json) throws JSONException {
		super(json);
		balance = jObj.getString("balance");
		last_update = jObj.getString("last_update");
		exchangeModel = new WalletExchangeModel(jObj.getString("exchange"));
		accountModel = new WalletAccountModel(jObj.getString("account"));
		moreModel = new WalletMoreModel(jObj.getString("more"));
	}

	public String getBalance() {
		return balance;
	}

	public String getLast_update() {
		return last_update;
	}

}
