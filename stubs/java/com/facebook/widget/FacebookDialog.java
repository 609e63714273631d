/*
 * Stand-in for com.facebook.widget.FacebookDialog of the Facebook Android SDK 3.x (native
 * share dialogs of the Facebook app). The stand-in has no Facebook app, so no call is ever
 * pending and the Callback is never reached from UiLifecycleHelper.
 */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
	}
}
