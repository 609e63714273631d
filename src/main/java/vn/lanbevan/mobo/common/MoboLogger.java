/*
 * Singleton wrapper that passes debug and error messages to an SDK Logger built with the SDK
 * version and also to the on-screen log window as "tag: msg". Warnings reach only the Logger.
 */
package vn.lanbevan.mobo.common;

import vn.lanbevan.mobo.showlogwindown.LogWindowManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Logger;

public class MoboLogger {
	private static MoboLogger instance = null;
	private Logger mLogger = new Logger(SdkUtils.getSdkVersion());
	
	private MoboLogger() {
		
	}
	
	public static MoboLogger getInstance() {
		if(instance == null) {
			instance = new MoboLogger();
		}
		
		return instance;
	}

	public void debug(String tag, String msg) {
		mLogger.d(tag, msg);
		LogWindowManager.getInstance().sendLogMessage(tag + ": " + msg);
	}

	public void error(String tag, String msg) {
		mLogger.e(tag, msg);
		LogWindowManager.getInstance().sendLogMessage(tag + ": " + msg);
	}

	public void setDomainURL(String domainURL) {
		mLogger.setDomainURL(domainURL);
	}
	
	/**
	 * Unlike debug and error, warnings are not copied to the log window.
	 */
	public void warning(String tag, String msg) {
		mLogger.w(tag, msg);
	}
}
