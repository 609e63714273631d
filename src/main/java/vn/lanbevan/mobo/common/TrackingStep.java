/*
 * Integer codes for tracking steps, numbered 0 to 4: resource loading start, download and finish,
 * then SDK init and channel success.
 */
package vn.lanbevan.mobo.common;

public class TrackingStep {
	public static final int MBStepStartLoadingResource = 0;
	public static final int MBStepDownloadingResource = 1;	
	public static final int MBStepFinishLoadingResource = 2;
	public static final int MBStepInitMoboSDK = 3;
	public static final int MBStepGetChannelSuccess = 4;
}
