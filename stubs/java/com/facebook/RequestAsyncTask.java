/*
 * Stand-in for com.facebook.RequestAsyncTask of the Facebook Android SDK 3.x: runs stand-in
 * Requests and delivers their callbacks on the main thread.
 */
package com.facebook;

public class RequestAsyncTask {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public RequestAsyncTask execute() {
		// Unlike the SDK's RequestAsyncTask, an AsyncTask that runs the requests on a worker
		// thread, this stub computes the answers on the main thread too.
		Request.answerOnMainThread(requests);
		return this;
	}
}
