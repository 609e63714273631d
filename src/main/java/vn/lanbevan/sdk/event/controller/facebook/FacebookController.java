package vn.lanbevan.sdk.event.controller.facebook;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import vn.lanbevan.sdk.event.mtsdk.MTSDK;

public class FacebookController {

	public static FacebookController facebookController;
	
	public static FacebookController getInstance(){
		if(facebookController == null) {
			facebookController = new FacebookController();
		}
		return facebookController;
	}
	

	public void likePage(String page_id) {
		try {
			// Try the Facebook app first
			String uri = "fb://page/" + page_id;
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			MTSDK.getInstance().getActivity().startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			// Open URL in browser
			String uri = "http://touch.facebook.com/pages/x/" + page_id;
			// The fallback's startActivity is not caught, so a failure here reaches the caller.
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			MTSDK.getInstance().getActivity().startActivity(myIntent);
		}	
	}

}
