/*
 * Gson-mapped dialog payload of message, content and phone strings; the fields are
 * package-private, so same-package code can also read them directly.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class DialogData {
	@SerializedName("message")
	String message;
	@SerializedName("content")
	String content;
	@SerializedName("phone")
	String phone;

	public String getContent() {
		return content;
	}

	public String getMessage() {
		return message;
	}

	public String getPhone() {
		return phone;
	}

}
