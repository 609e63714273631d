/*
 * Callback that receives a Bundle of result values or an Exception, with constants naming the
 * Bundle keys.
 */
package vn.lanbevan.sdk.event.mtsdk;

import android.os.Bundle;

public interface OnCompleteListener {
	String GAME_ACCESS_TOKEN = "access_token";
	String MOBO_ACCESS_TOKEN = "mobo_access_token";
	String SERVER_ID = "server_id";
	String HOST = "ip";
	String PORT = "port";
	String VALID_TYPE = "";
	void onComplete(Bundle values, Exception e);
}
