/*
 * Calls MoboAPI against the StubServer, which is started once for the class, using the bundled
 * url_graph_mobo string as the API address. Each test sends a new device_id built from a counter
 * and nanoTime, so device records on the server never collide. call turns MoboAPI's listener style
 * into a blocking step: it idles the main looper until onSuccess or onFail fills a slot, then
 * parses the success body as a Message.
 */
package vn.lanbevan.mobo.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

import stub.server.StubServer;
import vn.lanbevan.mobo.model.ServerInitData;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

@RunWith(RobolectricTestRunner.class)
public class MoboAPITest {
    private static int devices = 0;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        MoboAPI.setUrl(RuntimeEnvironment.getApplication().getString(R.string.url_graph_mobo));
        MoboAPI.setPrefix("(+84)");
        Bundle params = new Bundle();
        // Counter plus nanoTime keeps the id unique across the tests in a run and across runs.
        params.putString("device_id", "test-device-" + (++devices) + "-" + System.nanoTime());
        params.putString("lang", "en");
        params.putString("platform", "android");
        MoboAPI.getInstance().setParams(params);
    }

    /** Runs one call and turns the main looper until its listener has the reply. */
    private static Message call(Consumer<ResultListener<String>> request) throws InterruptedException {
        // Slot 0 holds the success body and slot 1 the error; a null error is stored as "fail" so
        // the wait loop still ends.
        final String[] reply = new String[2];
        request.accept(new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFail(String error) {
                reply[1] = error == null ? "fail" : error;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (reply[0] == null && reply[1] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // A timeout and a failure both stop here, and the error text, when there is one, goes into
        // the message.
        assertNotNull("no reply: " + reply[1], reply[0]);
        return Message.fromJson(reply[0], Message.class);
    }

    @Test
    public void registeredDeviceIdDecryptsWithTheOtpAndTheAppSecret() throws Exception {
        // deviceKey carries the value later passed to decryptDeviceId as the OTP, and did1 gets
        // nanoTime so the device is new to the server.
        final String di = "{\"did1\":\"abc-" + System.nanoTime() + "\",\"deviceKey\":\"482913\"}";
        Message info = call(l -> MoboAPI.getInstance().sendInformation("info", "production", "1", di, "{}",
                System.currentTimeMillis() / 1000, l));
        String encrypted = info.getDataObject(ServerInitData.class).getDeviceId();
        String secret = RuntimeEnvironment.getApplication().getString(R.string.secretkey_id);
        // The device id in the reply must decrypt, with that OTP and the app's secretkey_id
        // string, to a value starting with identify-.
        assertTrue(SecurityUtils.decryptDeviceId(encrypted, "482913", secret).startsWith("identify-"));
    }
}
