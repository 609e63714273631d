/*
 * Runs each HTTP request on its own new thread using blocking HttpURLConnection calls.
 * sendHttpRequest and sendLog both go through sendHttpRequestRetry, which loops over the private
 * request method and stops at the first attempt that returns a body. request sets timeouts,
 * method, an optional header and a form body, then reads the whole reply as UTF-8. logUrl is
 * static state set by setLogUrl and read by sendLog on the caller's thread.
 */
package vn.lanbevan.sdk.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP requests on a background thread. The listener is called on that thread, so
 * callers post to their own Handler before touching views. A reply with a status of 400 or
 * more, or a connection error, reaches onFail; any other reply passes its body to onSuccess.
 */
public class HTTPUtils {
    private static final String TAG = "HTTPUtils";
    /**
     * Timeouts are in milliseconds and apply to each attempt: 15 s to connect and 30 s for each
     * read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Shared by all callers; null or empty turns remote logging off.
     */
    private static String logUrl = null;

    /**
     * Sends a request with no body; a POST carries its parameters in the URL's query.
     */
    public static void sendHttpRequest(final String url, final String method,
                                       final ResultListener<String> listener) {
        // tries of 1 means a single attempt with no retry.
        sendHttpRequestRetry(null, null, url, null, method, listener, 1);
    }

    /**
     * Sends the request with one extra header and a form body, trying up to {@code tries} times
     * before onFail reports the last error.
     */
    public static void sendHttpRequestRetry(final String headerName, final String headerValue,
                                            final String url, final String body, final String method,
                                            final ResultListener<String> listener, final int tries) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                // Math.max turns a tries of zero or less into one attempt.
                for (int i = 0; i < Math.max(tries, 1); i++) {
                    try {
                        String result = request(headerName, headerValue, url, body, method);
                        if (listener != null) {
                            listener.onSuccess(result);
                        }
                        // The first success returns at once, skipping the remaining tries and
                        // onFail.
                        return;
                    } catch (Exception e) {
                        // Only the last error is kept; with tries 3 and all attempts failing,
                        // onFail receives the third error.
                        error = e.toString();
                        Log.w(TAG, "Request " + url + " failed (" + (i + 1) + "/" + tries + "): " + error);
                    }
                }
                // A null listener makes the call fire-and-forget.
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        }).start();
    }

    /**
     * Posts one log line to the log host given by setLogUrl; without a host it only goes to the
     * local log.
     */
    public static void sendLog(String title, String text) {
        Log.d(TAG, title + ": " + text);
        if (logUrl == null || logUrl.isEmpty()) {
            return;
        }
        try {
            // The whole message travels as one encoded query parameter; title "A" and text "b"
            // send "Tag:A Msg:b", URL-encoded.
            String url = logUrl + "/sdk-web-api/api/log/data/?android="
                    + URLEncoder.encode("Tag:" + title + " Msg:" + text, "UTF-8");
            // With a null body, request posts an empty form body, and with no listener the reply
            // is ignored.
            sendHttpRequest(url, "POST", null);
        } catch (Exception e) {
            // Only failures in building the URL land here; network errors happen on the request
            // thread and are only logged there.
            Log.e(TAG, "sendLog error: " + e.getMessage());
        }
    }

    public static void setLogUrl(String url) {
        logUrl = url;
    }

    private static String request(String headerName, String headerValue, String url, String body,
                                  String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // A null method means GET; any other value is upper-cased before use.
            connection.setRequestMethod(method == null ? "GET" : method.toUpperCase());
            // The extra header is set only when both name and value are given.
            if (headerName != null && headerValue != null) {
                connection.setRequestProperty(headerName, headerValue);
            }
            // Only POST writes a body, and it always writes one, empty if body is null.
            if ("POST".equalsIgnoreCase(method)) {
                byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends the exact Content-Length without the connection
                // buffering the whole body first.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // A status of 400 or more becomes an IOException, so it counts as a failed attempt and
            // is retried like a connection error.
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the reply declares.
                return buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Disconnect runs in finally, so the connection is released on failure as well as
            // success.
            connection.disconnect();
        }
    }
}
