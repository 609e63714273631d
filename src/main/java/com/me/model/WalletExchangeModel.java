/*
 * Holds a required rate and unit pair read from one JSON object string; a missing key throws
 * JSONException.
 */
package com.me.model;

import org.json.JSONException;

public class WalletExchangeModel extends BaseModel {
	private String rate = "", unit = "";
	
	public WalletExchangeModel(String json) throws JSONException {	
		super(json);
		rate = jObj.getString("rate");
		unit = jObj.getString("unit");
	}

	public String getRate() {
		return rate;
	}

	public String getUnit() {
		return unit;
	}

}
