/*
 * Runs ConfigManager.fetchDomain against a local JDK HttpServer whose reply depends on the request
 * path: /down answers 500, /other answers code "-1", and any other path answers code "1" with
 * url_graph_mobo echoing the path. setUp resets the ConfigManager, PreferenceStore and ModelDomain
 * singletons by reflection, and points MoboSDK at a Robolectric activity, so every test starts
 * with nothing cached. fetch injects the host list into domainBackups, starts the callers, then
 * turns the main looper until each callback has fired. The tests then check the request count in
 * hits and the values in ModelDomain, and reload ModelDomain to see what was saved.
 */
package vn.lanbevan.mobo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;

/**
 * The domain-config chain: hosts are asked in order; the first reply with code "1" sets the
 * domains, and when every host fails the bundled url_* strings apply.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private HttpServer server;
    private String base;
    private Activity activity;
    /**
     * Paths in the order received; synchronized because server handler threads add to it while the
     * test thread reads it.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // Reflection writes private statics; nulling the instances makes getInstance build new
        // ones, so no test sees another's state.
        setStatic(MoboSDK.class, "mActivity", activity);
        setStatic(ConfigManager.class, "instance", null);
        setStatic(PreferenceStore.class, "instance", null);
        ModelDomain.setInstance(null);
        // Port 0 lets the OS pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                hits.add(path);
                if (path.startsWith("/down")) {
                    reply(ex, 500, "error");
                } else if (path.startsWith("/other")) {
                    reply(ex, 200, "{\"code\":\"-1\",\"message\":\"maintenance\"}");
                } else {
                    reply(ex, 200, "{\"code\":\"1\",\"data\":{\"url_graph_mobo\":\"http://graph.test" + path
                            + "\",\"url_log_sdk\":\"http://log.test\"}}");
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void allHostsFailingAppliesTheBundledUrls() throws Exception {
        // A 500, a code -1 reply and three more 500s: each host is asked once, five requests in
        // all, and the single callback fires once.
        assertEquals(1, fetch(1, "/down1", "/down2", "/other", "/down4", "/down5"));
        assertEquals(5, hits.size());
        String bundled = activity.getString(R.string.url_graph_mobo);
        // With every host failing, the bundled url_graph_mobo string applies; rebuilding
        // ModelDomain and calling loadUrls gives the same value afterwards.
        assertEquals(bundled, ModelDomain.getInstance().getUrlGraphMobo());
        ModelDomain.setInstance(null);
        ModelDomain.getInstance().loadUrls();
        assertEquals(bundled, ModelDomain.getInstance().getUrlGraphMobo());
    }

    @Test
    public void firstHostAnsweringCodeOneSetsAndSavesTheDomains() throws Exception {
        // /down1 fails, /other answers -1 and /ok3 answers 1, so the chain stops after 3 requests
        // and /ok4 and /down5 are never asked.
        fetch(1, "/down1", "/other", "/ok3", "/ok4", "/down5");
        assertEquals(3, hits.size());
        assertEquals("http://graph.test/ok3", ModelDomain.getInstance().getUrlGraphMobo());
        assertEquals("http://log.test", ModelDomain.getInstance().getUrlLogSdk());
        // Dropping the instance and calling loadUrls reads the saved values, showing that the code
        // 1 reply was stored and not only held in memory.
        ModelDomain.setInstance(null);
        ModelDomain.getInstance().loadUrls();
        assertEquals("http://graph.test/ok3", ModelDomain.getInstance().getUrlGraphMobo());
    }

    @Test
    public void secondFetchWhileRunningIsAnsweredToo() throws Exception {
        // /down1 then /ok2 ends the chain after 2 requests, yet both callers are answered, so the
        // second call joins the running chain instead of starting its own.
        assertEquals(2, fetch(2, "/down1", "/ok2", "/ok3", "/ok4", "/ok5"));
        assertEquals(2, hits.size());
    }

    /** Runs fetchDomain `callers` times at once over the given hosts; answers the callback count. */
    private int fetch(int callers, String... hosts) throws Exception {
        String[] urls = new String[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            urls[i] = base + hosts[i];
        }
        // domainBackups is private, so reflection replaces the host list on the live instance
        // before fetchDomain reads it.
        Field backups = ConfigManager.class.getDeclaredField("domainBackups");
        backups.setAccessible(true);
        backups.set(ConfigManager.getInstance(), urls);
        final AtomicInteger calls = new AtomicInteger();
        for (int i = 0; i < callers; i++) {
            // The callback fires when the chain ends, whether or not a host succeeded, as the runs
            // with a code 1 host show.
            ConfigManager.getInstance().fetchDomain(new ConfigManager.ConfigCallback() {
                public void onExhausted() {
                    calls.incrementAndGet();
                }
            });
        }
        // Anything posted to Robolectric's paused main looper runs only when idled, so the loop
        // idles it every 5 ms, for up to 20 s, while the requests run on server threads.
        long end = System.currentTimeMillis() + 20000;
        while (calls.get() < callers && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("config chain never ended", calls.get() >= callers);
        // The extra 100 ms lets any late extra callback or request land, so the returned count and
        // hits also catch calls beyond the expected ones.
        Thread.sleep(100);
        return calls.get();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The header carries the exact byte length, and closing the body ends the exchange.
     */
    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
