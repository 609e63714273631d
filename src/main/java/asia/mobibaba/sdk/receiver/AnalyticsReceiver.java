/*
 * Takes the "referrer" extra from a received broadcast, logs it and hands it to StringHelper to
 * store; StringHelper ignores a missing extra.
 */
package asia.mobibaba.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String partner = intent.getStringExtra("referrer");
		Log.e("myapp", "partner: " + partner);
		StringHelper.savePartnerCode(context, partner);
	}
}
