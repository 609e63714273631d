/*
 * Shows the floating log window through the SDK's current activity. startLogService starts
 * ShowLogService with a "show" extra, sendLogMessage broadcasts a message to that service's
 * receiver, and stopLogService stops it. The shared serviceIntent field also acts as a started
 * flag: messages are broadcast only after a start and before the next stop.
 */
package vn.lanbevan.mobo.showlogwindown;

import android.content.Intent;
import android.os.Bundle;

import vn.lanbevan.mobo.sdk.MoboSDK;

public class LogWindowManager {

	private static LogWindowManager instance;

	public static LogWindowManager getInstance() {
		if (LogWindowManager.instance == null) {
			LogWindowManager.instance = new LogWindowManager();
		}
		return instance;
	}

	private Intent serviceIntent;

	private void ensureIntent() {
		if (serviceIntent == null) {
			serviceIntent = new Intent(MoboSDK.getInstance().getActivity(), ShowLogService.class);
		}
	}

	public int codeShow = 1000;
	public int codeHide = 1001;
	public int codeClear = 1002;
	/**
	 * Same action string that ShowLogService filters on and checks in its receiver. setPackage in
	 * sendLogMessage keeps the broadcast inside the activity's own package.
	 */
	public String logAction = "me_mdk_show_log_windown";

	public void sendLogMessage(String message) {
		if (serviceIntent != null) {
			Intent intent = new Intent();
			intent.setAction(logAction);
			intent.setPackage(MoboSDK.getInstance().getActivity().getPackageName());
			intent.putExtra("message", message);
			MoboSDK.getInstance().getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * Does nothing when no activity is set, so serviceIntent stays null and sendLogMessage stays
	 * silent.
	 */
	public void startLogService() {
		if (MoboSDK.getInstance().getActivity() != null) {
			Bundle bundle = new Bundle();
			bundle.putString("logWindown", "show");
			ensureIntent();
			serviceIntent.putExtras(bundle);
			MoboSDK.getInstance().getActivity().startService(serviceIntent);
		}
	}

	public void stopLogService() {
		ensureIntent();
		MoboSDK.getInstance().getActivity().stopService(serviceIntent);
		// Clearing the intent here turns message broadcasting off until the next startLogService.
		serviceIntent = null;
	}

}
