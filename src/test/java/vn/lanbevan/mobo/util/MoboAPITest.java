package vn.lanbevan.mobo.util;

import static org.junit.Assert.assertEquals;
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

import stub.server.Accounts;
import stub.server.StubServer;
import vn.lanbevan.mobo.model.ModelAuthorize;
import vn.lanbevan.mobo.model.ModelNTP;
import vn.lanbevan.mobo.model.RegisterResponse;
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
        params.putString("device_id", "test-device-" + (++devices) + "-" + System.nanoTime());
        params.putString("lang", "en");
        params.putString("platform", "android");
        MoboAPI.getInstance().setParams(params);
    }

    /** Runs one call and turns the main looper until its listener has the reply. */
    private static Message call(Consumer<ResultListener<String>> request) throws InterruptedException {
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
        assertNotNull("no reply: " + reply[1], reply[0]);
        return Message.fromJson(reply[0], Message.class);
    }

    private static String newPhone() {
        return "09" + String.valueOf(10000000 + (System.nanoTime() % 89999999));
    }

    @Test
    public void newPhoneIsRegisteredAndActivatedPhoneAsksForPassword() throws Exception {
        final String phone = newPhone();
        Message first = call(l -> MoboAPI.getInstance().registerQuickly(phone, l));
        assertEquals("500020", first.getCode());
        final RegisterResponse account = first.getDataObject(RegisterResponse.class);
        assertTrue(account.getAccessToken() != null && !account.getAccessToken().isEmpty());

        assertEquals("500031", call(l -> MoboAPI.getInstance().sendActiveCode(phone, account.getAccessToken(), l)).getCode());
        final String pin = Accounts.activationPin(phone, "84");
        assertEquals("500070", call(l -> MoboAPI.getInstance().activateAccount(account.getMoboId(), pin, "secret1",
                account.getAccessToken(), l)).getCode());

        Message again = call(l -> MoboAPI.getInstance().registerQuickly(phone, l));
        assertEquals("100", again.getCode());
        assertEquals(account.getMoboId(), again.getDataObject(RegisterResponse.class).getMoboId());
    }

    @Test
    public void activationTakesOnlyTheTextedPinAndLoginOnlyThePassword() throws Exception {
        final String phone = newPhone();
        final RegisterResponse account = call(l -> MoboAPI.getInstance().registerQuickly(phone, l))
                .getDataObject(RegisterResponse.class);
        call(l -> MoboAPI.getInstance().sendActiveCode(phone, account.getAccessToken(), l));
        final String pin = Accounts.activationPin(phone, "84");
        final String wrongPin = pin.equals("0000") ? "1111" : "0000";

        Message refused = call(l -> MoboAPI.getInstance().activateAccount(account.getMoboId(), wrongPin, "secret1",
                account.getAccessToken(), l));
        assertEquals("500071", refused.getCode());
        assertTrue(refused.getMessage() != null && !refused.getMessage().isEmpty());
        assertEquals("500070", call(l -> MoboAPI.getInstance().activateAccount(account.getMoboId(), pin, "secret1",
                account.getAccessToken(), l)).getCode());

        Message wrong = call(l -> MoboAPI.getInstance().authorize(phone, "secret2", l));
        assertEquals("500012", wrong.getCode());
        Message right = call(l -> MoboAPI.getInstance().authorize(phone, "secret1", l));
        assertEquals("500010", right.getCode());
        assertEquals(account.getMoboId(), right.getDataObject(ModelAuthorize.class).getMoboId());
    }

    @Test
    public void ntpAnswersServerTime() throws Exception {
        Message ntp = call(l -> MoboAPI.getInstance().getNtp(l));
        assertEquals("103", ntp.getCode());
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(ntp.getDataObject(ModelNTP.class).getTimestamps() - now) < 60);
    }

    @Test
    public void registeredDeviceIdDecryptsWithTheOtpAndTheAppSecret() throws Exception {
        final String di = "{\"did1\":\"abc-" + System.nanoTime() + "\",\"deviceKey\":\"482913\"}";
        Message info = call(l -> MoboAPI.getInstance().sendInformation("info", "production", "1", di, "{}",
                System.currentTimeMillis() / 1000, l));
        String encrypted = info.getDataObject(ServerInitData.class).getDeviceId();
        String secret = RuntimeEnvironment.getApplication().getString(R.string.secretkey_id);
        assertTrue(SecurityUtils.decryptDeviceId(encrypted, "482913", secret).startsWith("identify-"));
    }
}
