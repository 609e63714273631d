/*
 * Callback through which a module reports a notice to its host as a module name, an integer code
 * and a text.
 */
package vn.lanbevan.sdk.lib;

/**
 * Notice from a module of the SDK (login, payment, event) to its host:
 * module name such as "LoginSDK" or "PaymentSDK", a code and a free text.
 */
public interface OnSdkNotify {
    public void onSdkNotify(String module, int code, String content);
}
