/*
 * Callback pair receiving an untyped success value or error object.
 */
package vn.lanbevan.sdk.event.controller.facebook;

public interface IRequestCallback {
	void onSuccess( Object value );

	void onFail( Object error );
}
