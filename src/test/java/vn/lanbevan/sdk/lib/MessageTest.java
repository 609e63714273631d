/*
 * Checks that Message.fromJson gives null instead of throwing when the text is an HTML error page,
 * cut-off JSON or an empty string.
 */
package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void badInputGivesNull() {
        assertNull(Message.fromJson("<html>502 Bad Gateway</html>", Message.class));
        assertNull(Message.fromJson("{\"code\":", Message.class));
        assertNull(Message.fromJson("", Message.class));
    }
}
