/*
 * Checks that HTTPUtils.sendHttpRequest reports an HTTP error status through onFail rather than
 * onSuccess. A JDK HttpServer on a free local port answers /down with 503 and a short body. call
 * blocks on a latch until the listener answers, so the asynchronous reply is seen before any
 * assert.
 */
package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HTTPUtilsTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/down", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 503, "busy");
            }
        });
        server.start();
        // The base URL uses the port actually bound, which is only known after create.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) shuts down at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void errorStatusReachesOnFail() throws Exception {
        String[] r = call(base + "/down", "GET");
        assertNull(r[0]);
        // The error text is used as the failure message and must mention the status code.
        assertTrue(r[1], r[1].contains("503"));
    }

    private static String[] call(String url, String method) throws InterruptedException {
        // Slot 0 holds success data and slot 1 the error, so whichever callback never fires leaves
        // its slot null.
        final String[] result = new String[2];
        final CountDownLatch done = new CountDownLatch(1);
        ResultListener<String> listener = new ResultListener<String>() {
            public void onSuccess(String data) {
                result[0] = data;
                done.countDown();
            }

            public void onFail(String error) {
                result[1] = error;
                done.countDown();
            }
        };
        HTTPUtils.sendHttpRequest(url, method, listener);
        // After 10 seconds without a callback the test fails with "no answer" instead of hanging.
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return result;
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // The declared length is the exact byte count, so closing the body completes the response.
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
