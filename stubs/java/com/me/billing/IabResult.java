package com.me.billing;

/**
 * Stand-in for the Play in-app billing v3 helper's result (the app-side billing library is not
 * served by any registry). A response code with its message; 0 is success.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	/**
	 * The message is kept as given, while the sample class appends the response's description to
	 * it.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
