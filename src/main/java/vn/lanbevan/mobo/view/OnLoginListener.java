/*
 * Login hands the host the access token; logout carries no data.
 */
package vn.lanbevan.mobo.view;

/**
 * Implemented by the host activity; the layers reach it by casting MoboSDK's activity.
 */
public interface OnLoginListener {
	void onLoginListener(String accessToken);

	void onLogoutListener();
}
