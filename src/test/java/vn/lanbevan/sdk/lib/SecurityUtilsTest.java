package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.lanbevan.sdk.lib.util.ValueEncoder;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {

    @Test
    public void tripleDesRoundTrip() {
        String enc = SecurityUtils.encrypt("key-1", "identify-0001 Tiếng Việt");
        assertNotEquals("identify-0001 Tiếng Việt", enc);
        assertEquals("identify-0001 Tiếng Việt", SecurityUtils.decrypt("key-1", enc));
    }

    @Test
    public void tripleDesWithWrongKeyGivesNoText() {
        String enc = SecurityUtils.encrypt("key-1", "identify-0001");
        assertNotEquals("identify-0001", SecurityUtils.decrypt("key-2", enc));
    }

    @Test
    public void deviceIdDecryptsWithOtpAndEncodedSecret() {
        // the server encrypts with otp + ValueEncoder.encode(secret id)
        String enc = SecurityUtils.encrypt("otp-42" + ValueEncoder.encode("secret-id"), "identify-77");
        assertEquals("identify-77", SecurityUtils.decryptDeviceId(enc, "otp-42", "secret-id"));
    }

    @Test
    public void storedSecretMissingGivesNull() {
        // nothing stores the "secret" setting, so the one-argument form cannot decode
        assertNull(SecurityUtils.decrypt(SecurityUtils.encrypt("k", "text")));
    }

    @Test
    public void rc4RoundTrip() throws Exception {
        String key = SecurityUtils.getMD5("token" + "42").substring(0, 10);
        String enc = SecurityUtils.encryptRC4(key, "{\"id\":42,\"name\":\"Nguyễn\"}");
        assertEquals("{\"id\":42,\"name\":\"Nguyễn\"}", SecurityUtils.decryptRC4(key, enc));
    }
}
