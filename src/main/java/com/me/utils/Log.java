/*
 * Static UI and logging helpers for activities. They cover a connection-error dialog and toasts
 * that hop onto the activity's UI thread via runOnUiThread, so they can be called from worker
 * threads. Debug output goes to the Android log, the Payment singleton's logger, or both depending
 * on the overload. sendLog forwards a remote log entry stamped with device time in seconds.
 */
package com.me.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import vn.lanbevan.paymentsdk.Payment;
import vn.lanbevan.sdk.lib.HTTPUtils;

public class Log {
    
    /**
     * Builds and shows the dialog on the calling thread, unlike the toast helpers, so callers must
     * already be on the UI thread.
     */
    public static void showDisconnectAlert(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Lỗi kết nối")
                .setMessage("Xin vui lòng kết nối 3G/Internet để thực hiện chức năng này.")
                .setPositiveButton("Đồng ý", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
        
    }
    
    /**
     * Resizes the text by assuming the toast's default view is a LinearLayout whose first child is
     * a TextView. Any other layout would throw a ClassCastException.
     */
    public static void makeToast(final Activity activity, final String msg,final float size) {
    	
    	activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(activity, msg,
						Toast.LENGTH_SHORT);
				LinearLayout lay = (LinearLayout) toast.getView();
				TextView tv = (TextView) lay.getChildAt(0);
				tv.setTextSize(size);
				// Consumes back-key events delivered to the toast view and lets all other keys
				// pass through.
				toast.getView().setOnKeyListener(new OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						
						return false;
					}
				});
				toast.show();
				
			}
		});
        
    }
    
    public static void makeToastShort(final Activity activity, final String s) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
            }
        });
        
    }
    
    public static void makeToastLong(final Activity activity, final String s) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Writes only to the Payment logger, under the fixed tag PaymentSDK. The tag overload below
     * writes to both the Android log and that logger.
     */
    public static void debug(String s) {
    	Payment.getInstance().getLogger().d("PaymentSDK", s);
    }
    
    public static void debug(String tag, String s) {
        android.util.Log.d(tag, s);
    	Payment.getInstance().getLogger().d(tag, s);
    }
    
    /**
     * The Throwable overloads write only to the Android log, with an empty message and the stack
     * trace.
     */
    public static void debug(Throwable s){
    	android.util.Log.d("PaymentSDK", "", s);
    }
    
    public static void debug(String tag, Throwable s){
    	android.util.Log.d(tag, "", s);
    }
    
    public static void sendLog(String title, String function){
    	// Milliseconds divided by 1000 with truncation, e.g. 1999 ms becomes 1. The result is
    	// appended to the function text as " - localTime=<seconds>".
    	long localTime = System.currentTimeMillis()/1000;
    	HTTPUtils.sendLog(title, function + " - localTime="+localTime);
    }
}
