/*
 * One friend entry with a name, id, picture URL and selection flag, built from a JSON record by
 * setDataFromString.
 */
package vn.lanbevan.sdk.event.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelFriendFacebook {
	private String name;
	private String id;
	private String pictureName;
	/**
	 * Starts false for every entry, including those built by setDataFromString.
	 */
	private Boolean isChoiseThisPersion = false;

	public String getId() {
		return id;
	}

	public Boolean getIsChoiseThisPersion() {
		return isChoiseThisPersion;
	}

	public String getName() {
		return name;
	}

	public String getPictureName() {
		return pictureName;
	}

	/**
	 * Returns a new object rather than filling this one. It needs name, id and picture.data.url,
	 * and returns null if any of them is missing or the text is malformed.
	 */
	public ModelFriendFacebook setDataFromString(String json) {
		ModelFriendFacebook model = null;
		try {
			JSONObject jObj = new JSONObject(json);
			String name = jObj.getString("name");
			String id = jObj.getString("id");
			JSONObject picture = jObj.getJSONObject("picture");
			JSONObject url = picture.getJSONObject("data");
			String picName = url.getString("url");

			model = new ModelFriendFacebook();
			model.setId(id);
			model.setName(name);
			model.setPictureName(picName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsChoiseThisPersion(Boolean isChoiseThisPersion) {
		this.isChoiseThisPersion = isChoiseThisPersion;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPictureName(String pictureName) {
		this.pictureName = pictureName;
	}
}
