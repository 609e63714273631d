/*
 * Fetches the server URL configuration by POSTing to up to five backup domains in turn, and falls
 * back to URLs bundled as string resources when all of them fail. fetchDomain builds the query and
 * requestDomain sends it to domainBackups[index]. HTTP results are posted to a Handler, which
 * either parses the reply in handleResponse or advances index and calls fetchDomain again. The
 * static isRunning flag and the shared index and callback fields tie these calls into one
 * sequence. Each path that ends the sequence resets index to 0, clears isRunning and calls
 * onExhausted, on success as well as after the fallback.
 */
package vn.lanbevan.mobo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;

public class ConfigManager {
    public static interface ConfigCallback{
        /**
         * Called once the domain sequence ends, whether the fetched URLs or the bundled ones were
         * applied.
         */
        public void onExhausted();
    }
    private ConfigManager() {}
    private static ConfigManager instance = null;
    /**
     * Static guard allowing one fetch at a time. A fetchDomain call made while one is running
     * joins it: its callback is called after the running one's.
     */
    private static boolean isRunning = false;
    private final int successWhat = 1000;
    private final int failWhat = 1001;

    /**
     * Read when getInstance first creates the instance, so MoboSDK must already hold an activity
     * at that point. The five entries match the index < 5 bounds used below.
     */
    private String[] domainBackups = new String[]{
            MoboSDK.getInstance().getActivity().getString(R.string.domain_bk_1),
            MoboSDK.getInstance().getActivity().getString(R.string.domain_bk_2),
            MoboSDK.getInstance().getActivity().getString(R.string.domain_bk_3),
            MoboSDK.getInstance().getActivity().getString(R.string.domain_bk_4),
            MoboSDK.getInstance().getActivity().getString(R.string.domain_bk_5)
    };
    /**
     * Position in domainBackups of the domain currently being tried.
     */
    private int index = 0;
    private static String requestTag;
    private String extraParams = "";
    private ConfigCallback callback;

    /**
     * Created without a Looper argument, so messages are handled on the thread that first called
     * getInstance, and success replies are parsed there.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case successWhat:
                    try {
                        String ret = (String) msg.obj;
                        handleResponse(ret);
                    } catch (Exception e) {
                        MoboLogger.getInstance().error("DomainGetter", "Error: "+e.getMessage());
                    }
                    break;
                case failWhat:
                    if(callback!=null){
                        // Moves on to the next domain. isRunning must be cleared first, or
                        // fetchDomain would treat the retry as a second caller and only join it.
                        index++;
                        isRunning = false;
                        fetchDomain(callback);
                    }
                    break;
            }
            return true;
        }
    });

    private void requestDomain(Bundle data, final ConfigCallback configCallback) {
        if (index < 5) {
            final String tag = requestTag;
            callback = configCallback;
            // Example: with no extra params the URL is built as
            // domain?control=init&func=server&env=...&connect_type=wifi&, in Bundle key order,
            // before the last character is dropped.
            String path = domainBackups[index] + "?";
            for (String k : data.keySet()) {
                String value = data.getString(k);
                String encode = "";
                try {
                    encode = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                path += k + "=" + encode + "&";
            }

            path += extraParams;

            // Drops the trailing "&". fetchDomain always puts at least three keys in data, so the
            // last character is never the "?".
            path = path.substring(0, path.length() - 1);

            MoboLogger.getInstance().debug("DomainGetter", "Final URL = " + path);
            HTTPUtils.sendHttpRequest(path, "POST", new ResultListener<String>() {

                @Override
                public void onFail(String reason) {
                    MoboLogger.getInstance().error("DomainGetter", tag + " :Fail reason = "
                            + reason);
                    // With five domains, a failure at index 0 to 3 retries with the next one, and
                    // a failure at index 4 applies the bundled URLs and ends the sequence.
                    if (index < 4) {//neu la index 4 thi ko tang index len nua ==> tiep theo se xuong apply va exhausted
                        Message msg = new Message();
                        msg.what = failWhat;
                        handler.sendMessage(msg);
                    } else {
                        applyServerUrls();
                        index = 0;
                        isRunning = false;
                        callback.onExhausted();
                    }

                }

                @Override
                public void onSuccess(String ret) {
                    MoboLogger.getInstance().debug("DomainGetter", tag + " :Ret = " + ret);
                    Message msg = new Message();
                    msg.what = successWhat;
                    msg.obj = ret;
                    handler.sendMessage(msg);
                }
            });
        } else {
            applyServerUrls();
            index = 0;
            isRunning = false;
            configCallback.onExhausted();
        }
    }

    /**
     * Code "1" stores the returned ModelDomain and saves it. An unparsable reply or any other code
     * moves on to the next domain through the same index checks.
     */
    private void handleResponse(String ret) {
        if (callback != null) {
            vn.lanbevan.sdk.lib.Message msg = vn.lanbevan.sdk.lib.Message.fromJson(ret, vn.lanbevan.sdk.lib.Message.class);
            if (msg==null) {//ko get dc
                if (index < 5) {
                    Message message = new Message();
                    message.what = failWhat;
                    handler.sendMessage(message);
                } else {
                    applyServerUrls();
                    index = 0;
                    isRunning = false;
                    callback.onExhausted();
                }
                return;
            }
            if ("1".equals(msg.getCode())) {
                ModelDomain.setInstance(msg.getDataObject(ModelDomain.class));
                ModelDomain.getInstance().saveUrls();
                index = 0;
                isRunning = false;
                callback.onExhausted();
            } else {
                if (index < 5) {
                    index++;
                    isRunning = false;
                    fetchDomain(callback);
                } else {
                    applyServerUrls();
                    index = 0;
                    isRunning = false;
                    callback.onExhausted();
                }
            }
        }
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static ConfigManager getInstance() {
        if (instance == null)
            instance = new ConfigManager();
        return instance;
    }

    /**
     * While a fetch is running, a different callback is chained after the current one, so both get
     * onExhausted once the sequence ends. Passing the same callback again adds nothing.
     */
    public void fetchDomain(final ConfigCallback configCallback) {
        if (!isRunning) {
            isRunning = true;
            requestTag = "getDomain";
            Bundle data = new Bundle();
            data.putString("control", "init");
            data.putString("func", "server");
            data.putString("env", MoboSDK.getInstance().getActivity().getResources().getString(R.string.connection_type));
            ConnectivityManager cm = (ConnectivityManager) MoboSDK.getInstance().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // connect_type is added only when a network is connected and is Wi-Fi or mobile;
            // otherwise the request has no such key.
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    data.putString("connect_type", "wifi");
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    data.putString("connect_type", "3g");
                }
            }
            requestDomain(data, configCallback);
        } else if (callback != null && configCallback != callback) {
            final ConfigCallback running = callback;
            callback = new ConfigCallback() {
                public void onExhausted() {
                    running.onExhausted();
                    configCallback.onExhausted();
                }
            };
        }
    }

    /**
     * Replaces any earlier extra params with "k=v&" pairs URL-encoded as UTF-8, and a null or
     * empty Bundle clears them. requestDomain appends them, so they apply to requests sent after
     * this call.
     */
    public void setExtraParams(Bundle extraParams) {
        this.extraParams = "";
        if (extraParams != null && extraParams.keySet() != null && extraParams.keySet().size() > 0) {
            for (String k : extraParams.keySet()) {
                String value = extraParams.getString(k);
                String encode = "";
                try {
                    encode = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                this.extraParams += k + "=" + encode + "&";
            }
        }
    }

    /**
     * Fallback used when every domain fails: copies the nine bundled URL strings into ModelDomain
     * and saves them.
     */
    public void applyServerUrls() {
        ModelDomain.getInstance().setUrlGraphMobo(MoboSDK.getInstance().getActivity().getString(R.string.url_graph_mobo));
        ModelDomain.getInstance().setUrlServiceMobo(MoboSDK.getInstance().getActivity().getString(R.string.url_service_mobo));
        ModelDomain.getInstance().setUrlLogSdk(MoboSDK.getInstance().getActivity().getString(R.string.url_log_sdk));
        ModelDomain.getInstance().setUrlPaymentService(MoboSDK.getInstance().getActivity().getString(R.string.url_payment_service));
        ModelDomain.getInstance().setUrlPaymentMopay(MoboSDK.getInstance().getActivity().getString(R.string.url_payment_mopay));
        ModelDomain.getInstance().setUrlMoboApi(MoboSDK.getInstance().getActivity().getString(R.string.url_mobo_api));
        ModelDomain.getInstance().setUrlMoboMedia(MoboSDK.getInstance().getActivity().getString(R.string.url_mobo_media));
        ModelDomain.getInstance().setUrlMoboFtp(MoboSDK.getInstance().getActivity().getString(R.string.url_mobo_ftp));
        ModelDomain.getInstance().setUrlMoboSfs(MoboSDK.getInstance().getActivity().getString(R.string.url_mobo_sfs));
        ModelDomain.getInstance().saveUrls();
    }
}
