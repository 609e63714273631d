/*
 * Stand-in for com.facebook.FacebookRequestError of the Facebook Android SDK 3.x: the error of
 * a Graph request answered by the stand-in Request.
 */
package com.facebook;

public class FacebookRequestError {

	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		// HttpStatus is always 400 in this stub, whereas the SDK's error prints the status code
		// the server really returned.
		return "{HttpStatus: 400, errorCode: " + errorCode + ", errorType: " + errorType + ", errorMessage: "
				+ errorMessage + "}";
	}
}
