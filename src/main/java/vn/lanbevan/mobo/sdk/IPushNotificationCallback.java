/*
 * onFail takes an untyped Object, so implementers must check its type before using it.
 */
package vn.lanbevan.mobo.sdk;

/**
 * Result of the push registration: the device token, or the failure.
 */
public interface IPushNotificationCallback {
	public void onOK(String token);

	public void onFail(Object data);
}
