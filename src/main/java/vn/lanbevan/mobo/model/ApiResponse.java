/*
 * Gson-mapped reply envelope holding a code, a message, a last-page flag and a data payload.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {
	@SerializedName("code")
	private String code;
	/**
	 * Typed as String, so Gson accepts only a JSON string or primitive under data; a nested object
	 * there would fail to parse.
	 */
	@SerializedName("data")
	private String data;
	@SerializedName("msg")
	private String message;
	/**
	 * A primitive, so an absent last_page key leaves it false.
	 */
	@SerializedName("last_page")
	private boolean lastPage;

	public String getCode() {
		return code;
	}

	public String getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public boolean isLastPage() {
		return lastPage;
	}

	@Override
	public String toString() {
		return "ModelGameMessage [code=" + code + ", message=" + message
				+ ", lastPage=" + lastPage + ", data=" + data + "]";
	}

}
