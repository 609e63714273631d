/*
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x: the answer of a
 * stand-in Request (a Graph object, or an error), with the raw JSON text.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;
	private final String rawResponse;

	Response(GraphObject graphObject, FacebookRequestError error, String rawResponse) {
		this.graphObject = graphObject;
		this.error = error;
		this.rawResponse = rawResponse;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	public final String getRawResponse() {
		return rawResponse;
	}

	@Override
	public String toString() {
		// The responseCode 200 is fixed in this stub, while the SDK's Response prints the code of
		// the real connection.
		return "{Response: " + (error != null ? "error: " + error : "responseCode: 200, graphObject: " + rawResponse) + "}";
	}
}
