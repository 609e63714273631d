/*
 * Fetches JSON from a settable URL and turns it into an NTPModel on BaseProvider's worker thread.
 * _doGetData downloads through getStringJsonFromUrl and records code and desc. It builds the model
 * from the data field only when code equals NTP_SUCCESS. Otherwise it returns null, and the
 * listener gets onNetworkError.
 */
package com.me.provider;

import vn.lanbevan.sdk.event.model.NTPModel;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNTPProvider extends BaseProvider {
    /**
     * Any other server code, e.g. 11, still leaves code and desc stored but yields a null model.
     */
    private static final int NTP_SUCCESS = 10;
    
    /**
     * Starts empty; setUrl must be called before getData or updateData.
     */
    String url = "";
    
    private String getUrl() {
        return this.url;
    }
    
    public void setUrl(String newVal) {
        this.url = newVal;
    }
    
    @Override
    protected NTPModel _doGetData() {
        return getData();
    }
    
    @Override
    protected void _doUpdateData() {
        updateData();
    }
    
    private NTPModel getData() {
        String jObjstr = getStringJsonFromUrl(getUrl());
        if (null != jObjstr) {
            try {
                JSONObject jObj = new JSONObject(jObjstr);
                // code and desc are stored before the success check, so getCode and getDesc report
                // the server's values even when no model is returned. A missing key throws and
                // ends parsing with null.
                code = jObj.getInt("code");
                desc = jObj.getString("desc");
                
                if (code == NTP_SUCCESS) {
                    NTPModel resultModel = new NTPModel(jObj.getString("data"));
                    return resultModel;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Issues a GET to the same URL with a default client. The status code is read but not used,
     * and protocol or IO errors are printed and swallowed.
     */
    private void updateData() {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(getUrl());
        try {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine status = response.getStatusLine();
            status.getStatusCode();
            
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
}
