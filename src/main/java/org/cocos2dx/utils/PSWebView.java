/*
 * Places an Android WebView over a cocos2d-x activity at a given pixel rectangle and lets callers
 * show, hide, move, load and destroy it. Every public method posts its work to the UI thread with
 * runOnUiThread, so calls made from one thread run in the order they were made: construct, then
 * init, then addToView(true), then loadUrl. All instances share one static full-screen FrameLayout
 * overlay, which the constructor creates per activity, and each instance's WebView is attached to
 * and detached from that overlay. Methods that run before init has created the WebView do nothing.
 */
package org.cocos2dx.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PSWebView {
	private WebView   					 mWebView    = null;
	private Cocos2dxActivity    		 mContext    = null;
	/**
	 * Shared by every instance, so all web views of one activity sit in a single overlay; being
	 * static, it outlives the activity that made it.
	 */
	private static FrameLayout     frameLayout = null;
	public PSWebView(final Cocos2dxActivity context)
	{
		mContext = context;
        ((Activity)mContext).runOnUiThread(new Runnable() {
    		@Override
            public void run() {
    			// A layout left over from an earlier activity is emptied and dropped, because it
    			// belongs to another activity's window.
    			if(null!=frameLayout && frameLayout.getContext()!=context)
    			{
    				frameLayout.removeAllViews();
    				frameLayout.destroyDrawingCache();
    				frameLayout = null;
    			}
    			// The overlay fills the whole content area, so margins given to its children are
    			// measured from its top-left corner.
    			if(null==frameLayout) {
    				frameLayout = new FrameLayout(context);
    	    		ViewGroup.LayoutParams framelayout_params =
    	                     new ViewGroup.LayoutParams(
    	                     ViewGroup.LayoutParams.MATCH_PARENT,
    	                     ViewGroup.LayoutParams.MATCH_PARENT);
    	             context.addContentView(frameLayout, framelayout_params);
    			}
            }
    	});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void init(final int pPosX, final int pPosY, final int pWidth, final int pHeight) 
	{
        ((Activity)mContext).runOnUiThread(new Runnable() {
    		@Override
            public void run() {
               // Only the first init builds the WebView; later calls leave its size and position
               // unchanged, so setFrame is the way to move it.
               if(null == mWebView) 
               {
            	   mWebView = new WebView(mContext) {
						@Override
						public boolean onKeyDown(int keyCode, KeyEvent event) {
					        // Back presses go to the game's GL view and are reported as handled,
					        // so the WebView never steps back through its own history on that key.
					        if (keyCode == KeyEvent.KEYCODE_BACK) {
								Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);
								return true;
					        } else {
					            return super.onKeyDown(keyCode, event);
					        }
					    }
					};
				   
				   // A transparent background lets the game scene show through wherever the page
				   // draws nothing.
				   mWebView.setBackgroundColor(Color.TRANSPARENT);
				   mWebView.setHorizontalScrollBarEnabled(false);
				   mWebView.getSettings().setJavaScriptEnabled(true);
				   mWebView.setWebViewClient(new WebViewClient(){
						@Override
					    public boolean shouldOverrideUrlLoading(WebView webView, String url)
					    {
					        // Returning false keeps every link loading inside this WebView instead
					        // of handing it to another app.
					        return false;
					    }
						@Override
					    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					    {
					        // Load failures surface only as a short toast with the WebView's error
					        // description; callers get no other signal.
					        Toast.makeText(mContext, description, Toast.LENGTH_SHORT).show(); 
					    }

					});
				   // Sizes and margins are in pixels: init(100, 50, 400, 300) gives a 400 by 300
				   // view whose top-left corner sits 100 pixels from the left and 50 from the top
				   // of the overlay.
				   FrameLayout.LayoutParams parMarginParams = new FrameLayout.LayoutParams(pWidth, pHeight);
				   parMarginParams.leftMargin = pPosX;
                   parMarginParams.topMargin =  pPosY;
                   parMarginParams.gravity = Gravity.TOP | Gravity.LEFT;
                   mWebView.setLayoutParams(parMarginParams);
               }
            }
    	});
	}
	
	public void addToView(final boolean isAdd)
	{
		 ((Activity)mContext).runOnUiThread(new Runnable() {
	     	@Override
	         public void run() {
	     		if(null!=mWebView)
	     		{
	     			if(isAdd)
	     			{
	     				// Checking the parent makes a repeated add or remove a no-op; adding a
	     				// view that already has a parent would throw IllegalStateException.
	     				if(null == mWebView.getParent())
	     				{
	     					frameLayout.addView(mWebView);
	     				}
	     			}
	     			else 
	     			{
	     				if(null != mWebView.getParent())
	     				{
	     					frameLayout.removeView(mWebView);
	     				}
	     			}
	     		}
	     	}
	     });
	}
	
	public void setVisible(final boolean visible) {
		
		((Activity)mContext).runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		if(null!=mWebView)
        		{
        			// INVISIBLE rather than GONE keeps the view attached and laid out at its
        			// frame; only its drawing stops.
        			mWebView.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        		}
            }
    	});
	}
	
	/**
	 * Replaces the layout params wholesale using the same pixel rules as init; it has no effect
	 * until init has created the view.
	 */
	public void setFrame(final int pPosX, final int pPosY, final int pWidth, final int pHeight) 
	{
		((Activity)mContext).runOnUiThread(new Runnable() {
	     	@Override
	         public void run() {
	     		if(null!=mWebView) 
	     		{
	     			FrameLayout.LayoutParams parMarginParams = new FrameLayout.LayoutParams(pWidth, pHeight);
					parMarginParams.leftMargin = pPosX;
	                parMarginParams.topMargin =  pPosY;
	                parMarginParams.gravity = Gravity.TOP | Gravity.LEFT;
	                mWebView.setLayoutParams(parMarginParams);
	     		}
	     	}
		});
	}
	
	public void destroy()
	{
		((Activity)mContext).runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		if(null!=mWebView)
        		{
        			// Android expects a WebView to be out of the view hierarchy before destroy is
        			// called, so it is detached from the overlay first.
        			if(null != mWebView.getParent())
         				{
         					frameLayout.removeView(mWebView);
         				}
        				mWebView.removeAllViews();
        				mWebView.destroy();
        				// Clearing the field turns later calls into no-ops and lets a later init
        				// build a fresh WebView.
        				mWebView = null;
        		}
            }
    	});
	}
	
	/**
	 * Because this work is queued behind earlier posted work, calling it right after init still
	 * loads into the newly created view.
	 */
	public void loadUrl(final String url)
	{
		((Activity)mContext).runOnUiThread(new Runnable() {
        	@Override
            public void run() {
        		if(null!=mWebView)
        		{
        			mWebView.loadUrl(url);
        		}
            }
    	});
	}
}
