/*
 * Runs data loading for subclasses on background threads. getData or updateData stores the
 * caller's handler and starts a new thread that runs the subclass hook _doGetData or
 * _doUpdateData. For downloads, the hook's model is kept in the result field. A runnable posted
 * through this provider's Handler then reports it as data, or as a network error when it is null.
 * While parsing, subclasses fill code, desc and msg, and use the JSON getters and the HTTP GET
 * helper here. The Handler is created in a field initializer, so it binds to the looper of the
 * thread that constructs the provider.
 */
package com.me.provider;

import android.os.Handler;
import android.util.Log;

import vn.lanbevan.sdk.event.model.BaseModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseProvider {
    
    /**
     * Data handler when return response from server
     */
    public static interface DataReceivedHandler {
        
        /**
         * Handler when receive data from server and parsed successfully
         * 
         * @param result
         */
        public void onDataReceived(BaseModel result);
        
        /**
         * Called instead of onDataReceived whenever _doGetData returns null. In the subclasses
         * shown, that covers HTTP failures, JSON errors and unaccepted server codes alike.
         */
        public void onNetworkError();
    }
    
    /**
     * Response fields that subclasses set while parsing. They are read through getCode, getDesc
     * and getMsg once the callback has fired.
     */
    protected int code;
    protected String desc;
    protected String msg;
    
    /**
     * Replaced on every getData or updateData call. The posted runnable reads it when it runs, so
     * a later call redirects the pending callback of an earlier one.
     */
    protected DataReceivedHandler onReceived;
    
    private Handler handler = new Handler();
    
    public void getData(DataReceivedHandler onHandler) {
        onReceived = onHandler;
        
        // Each call starts a fresh thread and returns at once; the outcome arrives later through
        // onReceived on the handler's thread.
        Thread th = new Thread(new DownloadBGTask());
        th.start();
        
    }
    
    /**
     * Written on the worker thread and read by the runnable posted to the handler. Holds the model
     * from the most recent download, or null.
     */
    BaseModel result = null;
    
    /**
     * Do nothing, implement by child class
     * 
     * @return
     */
    protected BaseModel _doGetData() {
        return null;
    }
    
    /**
     * Runs _doGetData in the background and posts the result to the handler.
     */
    class DownloadBGTask implements Runnable {
        
        public void run() {
            
            // The subclass download runs here on the worker thread, keeping network work off the
            // handler's looper thread.
            result = _doGetData();
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    // A non-null result means success. When onReceived is null, both outcomes are
                    // dropped without any call.
                    if (null != onReceived && result != null) {
                        onReceived.onDataReceived(result);
                    } else if (null != onReceived) {
                        onReceived.onNetworkError();
                    }
                }
            });
            
        }
    }
    
    /**
     * Do nothing, implement by child class
     */
    protected void _doUpdateData() {
        
    }
    
    /**
     * Runs _doUpdateData in the background.
     * 
     * @param onHandler
     */
    public void updateData(DataReceivedHandler onHandler) {
        onReceived = onHandler;
        
        Thread th = new Thread(new UpdateBGTask());
        th.start();
    }
    
    /**
     * Runs _doUpdateData in the background, then posts an empty task to the handler.
     */
    class UpdateBGTask implements Runnable {
        
        public void run() {
            _doUpdateData();
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                }
            });
        }
    }
    
    /**
     * Returns 0 when the object or key is null, the key is absent or JSON null, or the value can't
     * be read as an int. A returned 0 therefore can't be told apart from a real zero.
     */
    protected int getInt(JSONObject jsonObj, String key) {
        int result = 0;
        if (jsonObj != null && key != null && jsonObj.has(key) && !jsonObj.isNull(key)) {
            try {
                result = jsonObj.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Returns an empty string when the object or key is null or the key is absent or JSON null. It
     * returns null only when getString throws, so callers must handle both results.
     */
    protected String getString(JSONObject jsonObj, String key) {
        String result = "";
        if (jsonObj != null && key != null && jsonObj.has(key) && !jsonObj.isNull(key)) {
            try {
                result = jsonObj.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }
    
    /**
     * Blocking GET that returns the body as one string, or null on a non-200 status or any request
     * exception. Line breaks are lost because readLine strips them and lines are appended without
     * separators; e.g. a body of "{" newline "\"a\":1" newline "}" comes back as {"a":1}.
     */
    protected String getStringJsonFromUrl(String url) {
    	
        String result = null;
        InputStream inputStream;
        
        try {
        	// 30 * 1000 = 30000 ms, applied as both the connection timeout and the socket read
        	// timeout.
        	int timeout = 30 * 1000;// 30 seconds
        	HttpParams httpParameters = new BasicHttpParams();
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        	HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        	
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            
            HttpGet httpGet = new HttpGet(url);
            
            HttpResponse httpReponse = httpClient.execute(httpGet);
            
            StatusLine status = httpReponse.getStatusLine();
            // Only an exact 200 is read. Any other status, including other 2xx codes, returns null
            // without touching the body.
            if (status.getStatusCode() == 200) {
                HttpEntity httpEntity = httpReponse.getEntity();
                inputStream = httpEntity.getContent();
            } else {
                return null;
            }
            
            BufferedReader bReader = null;
            try {
                // No charset is passed, so the reader decodes with the platform default charset,
                // through an 8192-char buffer.
                bReader = new BufferedReader(new InputStreamReader(inputStream), 8192);
                
                StringBuilder stringBuilder = new StringBuilder();
                
                String line = "";
                while ((line = bReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                
                result = stringBuilder.toString();
            } catch (Exception e) {
                Log.e("Buffer Error", "Error converting result " + e.toString());
            }
        } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        
        return result;
    }
    
    /**
     * These getters report the most recent parse. Before any download they hold 0 and null.
     */
    public int getCode() {
        return code;
    }
    
    public String getDesc() {
        return desc;
    }
    
    public String getMsg() {
        return msg;
    }
    
}
