/*
 * Base of the pay-type models. A subclass passes its JSON string to this constructor, then fills
 * title and imageLogoID itself, and setPayType is called afterwards to record which reply key and
 * list slot the entry came from.
 */
package com.me.model;

import org.json.JSONException;

/**
 * Wraps one JSON object of the payment service; jObj stays null when the constructor gets a null
 * string (the list models parse a top-level array themselves). Also carries what every pay type
 * shows in the list: its title, its icon and the key and slot it was read from.
 */
public class BaseModel extends vn.lanbevan.sdk.event.model.BaseModel {
	protected String title;
	/**
	 * Holds the image id given to the subclass constructor; it stays 0 until a subclass sets it.
	 */
	protected int imageLogoID;
	protected String payType;
	protected int index;
	
	public BaseModel(String jString) throws JSONException{
		super(jString);
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getImageLogoID() {
		return imageLogoID;
	}
	
	/**
	 * key is the reply key the entry came from ("card", "sms", ...); index its slot in the list.
	 */
	public void setPayType(String key, int index) {
		this.payType = key;
		this.index = index;
	}
	
	public String getPayType() {
		return payType;
	}
	
	public int getIndex() {
		return index;
	}
}
