package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HTTPUtilsTest {
    private HttpServer server;
    private String base;
    private final AtomicInteger flakyCalls = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String body = read(ex.getRequestBody());
                reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + body + "|"
                        + ex.getRequestHeaders().getFirst("User-agent"));
            }
        });
        server.createContext("/down", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 503, "busy");
            }
        });
        // fails twice, then answers
        server.createContext("/flaky", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                int n = flakyCalls.incrementAndGet();
                reply(ex, n < 3 ? 500 : 200, "{\"code\":\"1\",\"data\":" + n + "}");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postWithQueryReachesOnSuccess() throws Exception {
        String[] r = call(base + "/echo?control=init&func=server", "POST", null, null, 1);
        assertNull(r[1]);
        assertTrue(r[0], r[0].startsWith("POST control=init&func=server |"));
    }

    @Test
    public void errorStatusReachesOnFail() throws Exception {
        String[] r = call(base + "/down", "GET", null, null, 1);
        assertNull(r[0]);
        assertTrue(r[1], r[1].contains("503"));
    }

    @Test
    public void refusedConnectionReachesOnFail() throws Exception {
        server.stop(0);
        String[] r = call(base + "/echo", "GET", null, null, 1);
        assertNull(r[0]);
        assertTrue(r[1] != null);
    }

    @Test
    public void retryFormSendsHeaderAndBody() throws Exception {
        String[] r = call(base + "/echo", "POST", "command=U_GET_USER_INFO&x=1", "SdkAgent/1", 1);
        assertEquals("POST null command=U_GET_USER_INFO&x=1|SdkAgent/1", r[0]);
    }

    @Test
    public void retryFormTriesAgainUntilAnswer() throws Exception {
        String[] r = call(base + "/flaky", "POST", "a=b", "ua", 3);
        assertEquals("{\"code\":\"1\",\"data\":3}", r[0]);
        assertEquals(3, flakyCalls.get());
    }

    @Test
    public void retryFormGivesUpAfterTries() throws Exception {
        String[] r = call(base + "/flaky", "POST", "a=b", "ua", 2);
        assertTrue(r[1], r[1].contains("500"));
        assertEquals(2, flakyCalls.get());
    }

    private static String[] call(String url, String method, String body, String agent, int tries)
            throws InterruptedException {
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
        if (agent == null) {
            HTTPUtils.sendHttpRequest(url, method, listener);
        } else {
            HTTPUtils.sendHttpRequestRetry("User-agent", agent, url, body, method, listener, tries);
        }
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
