/*
 * Static helpers around the Facebook SDK Session API for login and logout. login makes a fresh
 * Session the active one, wraps the caller's LoginCallback in a StatusCallbackAdapter kept in a
 * static field, and opens the session for publish when the facebook_permissions string resource
 * lists permissions, else for read; openSession does the same through Session.Builder. The host
 * activity must pass its results to onActivityResult2 so the active session can finish opening, at
 * which point the adapter reports the access token.
 */
package vn.lanbevan.mobo.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.SessionState;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;

public class FacebookHelper {
	
	/**
	 * Replaced by every login call, so only the latest LoginCallback is notified.
	 */
	private static StatusCallbackAdapter statusCallback;
	/**
	 * Without an active session the result is dropped; otherwise every result is handed to the
	 * session to match against its own request.
	 */
	public static void onActivityResult2(Activity activity, int requestCode, int resultCode, Intent data){
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		}
	}
	
	
	public static void login(Activity activity, LoginCallback loginCallback){
		statusCallback = new StatusCallbackAdapter(loginCallback);
		Session session = new Session(activity.getApplicationContext());
		Session.setActiveSession(session);

	  	// Token information is cleared before opening, so a login never reuses token data saved by
	  	// an earlier session.
	  	session.closeAndClearTokenInformation();

		// Three branches: an already open session reports its token at once, one neither opened
		// nor closed is opened with the configured permissions, and a closed one is replaced
		// through openSession.
		if(session.isOpened()){
			if(loginCallback != null)
				loginCallback.onSuccess(session.getAccessToken());
		}else if(!session.isOpened() && !session.isClosed()){
			String permissions = MoboSDK.getInstance().getActivity().getResources().getString(R.string.facebook_permissions);
			if(permissions != null && !permissions.isEmpty()){
				// The resource is a comma-separated list; for example "a,b" opens for publish with
				// permissions a and b, while an empty resource opens for read with no extra
				// permissions.
				String[] permsArray = permissions.split(",");
				if(permsArray != null && permsArray.length > 0)
					session.openForPublish(new Session.OpenRequest(activity).setCallback(statusCallback).setPermissions(permsArray));
				else
					session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
			}else{
				session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
			}
		}else {
		    openSession(activity, statusCallback);
		}
	}
	
	/**
	 * Builds a new session bound to the activity and falls back to Session.openActiveSession with
	 * login UI allowed when no permissions are configured; exceptions are printed and swallowed,
	 * so the callback never fires on failure.
	 */
	private static void openSession(Activity activity, StatusCallbackAdapter callback){
		try{
			Session session = new Session.Builder(activity).build();
			Session.setActiveSession(session);
			
			String permissions = MoboSDK.getInstance().getActivity().getResources().getString(R.string.facebook_permissions);
			if(permissions != null && !permissions.isEmpty()){
				String[] permsArray = permissions.split(",");
				if(permsArray != null && permsArray.length > 0)
					session.openForPublish(new Session.OpenRequest(activity).setCallback(callback).setPermissions(permsArray));
				else
					Session.openActiveSession(activity, true, callback);
			}else{
				Session.openActiveSession(activity, true, callback);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The callback gets onSuccess(null) as the logout signal, both after closing an open session
	 * and when nobody was logged in.
	 */
	public static void logout(LoginCallback loginCallback){
		if(isLoggedIn()){
			Session session = Session.getActiveSession();
			if (session != null && !session.isClosed()) {
				session.closeAndClearTokenInformation();
				if(loginCallback != null)
					loginCallback.onSuccess(null);
			}
		}else{
			if(loginCallback != null)
				loginCallback.onSuccess(null);
		}
	}
	
	/**
	 * Logged in means an active session exists and is open.
	 */
	public static boolean isLoggedIn(){
		return Session.getActiveSession()!=null && Session.getActiveSession().isOpened();
	}
	
	public interface LoginCallback{
		void onSuccess(Object object);
	}
	
	private static class StatusCallbackAdapter implements Session.StatusCallback{
		
		public LoginCallback listener;
		
		public StatusCallbackAdapter(LoginCallback loginCallback) {
			listener = loginCallback;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only an open active session is reported, with its access token; the state and
			// exception arguments are ignored, so failed or cancelled logins produce no callback.
			if (Session.getActiveSession().isOpened()) {
				if(listener != null ){
					listener.onSuccess(Session.getActiveSession().getAccessToken());
				}
		    }
		}
		
	}
}
