/*
 * Builds one payment entry from a JSON object string by reading keys from the inherited jObj into
 * string fields that the getters return. message and description are required. icon, type, code,
 * card, confirm, keyboard_state and input stay null when their key is absent.
 */
package com.me.model;

import org.json.JSONException;

public class ItemModel extends BaseModel {
	private String icon, type, code, message, description, card,confirm,keyboard_state,input;

	public ItemModel(String json) throws JSONException {
		super(json);
		// With null input no key is read, so every field stays null and this constructor raises no
		// JSONException.
		if(json == null) return;
		
		if(jObj.has("icon"))
			icon = jObj.getString("icon");
		if(jObj.has("type"))
			type = jObj.getString("type");
		if(jObj.has("code"))
			code = jObj.getString("code");
		
		if(jObj.has("card"))
			card = jObj.getString("card");
		
		// Unlike the guarded keys, a missing message or description makes getString throw
		// JSONException and aborts construction.
		message = jObj.getString("message");
		description = jObj.getString("description");
		if(jObj.has("confirm"))
			confirm = jObj.getString("confirm");
		
		if(jObj.has("keyboard_state"))
			keyboard_state = jObj.getString("keyboard_state");
		
		if(jObj.has("input"))
			input = jObj.getString("input");
		
	}

	/**
	 * Returns the inherited imageLogoID; this class's constructor never assigns it.
	 */
	@Override
	public int getImageLogoID() {
		return imageLogoID;
	}
	public String getIcon() {
		return icon;
	}

	public String getType() {
		return type;
	}
	
	public String getCard() {
		return card;
	}

	public String getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}

	public String getDescription() {
		return description;
	}
	
	public String getConfirm() {
		return confirm;
	}
	
	public String getKeyboardState() {
		return keyboard_state;
	}
	
	public String getInput() {
		return input;
	}
	/**
	 * The setters overwrite the values parsed in the constructor.
	 */
	public void setMessage(String _message){
		message = _message;
	}
	public void setDescription(String _des){
		description = _des;
	}
}
