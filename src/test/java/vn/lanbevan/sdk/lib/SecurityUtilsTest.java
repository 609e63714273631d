/*
 * Checks SecurityUtils: text decrypted with a key other than the one it was encrypted with must
 * not come back, and RC4 must round-trip JSON that holds non-ASCII letters.
 */
package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {

    @Test
    public void tripleDesWithWrongKeyGivesNoText() {
        String enc = SecurityUtils.encrypt("key-1", "identify-0001");
        // Passes whether decrypt gives null or garbage; it fails only if the original text comes
        // back.
        assertNotEquals("identify-0001", SecurityUtils.decrypt("key-2", enc));
    }

    @Test
    public void storedSecretMissingGivesNull() {
        // nothing stores the "secret" setting, so the one-argument form cannot decode
        assertNull(SecurityUtils.decrypt(SecurityUtils.encrypt("k", "text")));
    }

    @Test
    public void rc4RoundTrip() throws Exception {
        // The key is the first ten characters of getMD5's result for the joined token and id.
        String key = SecurityUtils.getMD5("token" + "42").substring(0, 10);
        String enc = SecurityUtils.encryptRC4(key, "{\"id\":42,\"name\":\"Nguyễn\"}");
        assertEquals("{\"id\":42,\"name\":\"Nguyễn\"}", SecurityUtils.decryptRC4(key, enc));
    }
}
