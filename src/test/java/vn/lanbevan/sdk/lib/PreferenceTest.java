package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    @Test
    public void absentKeyIsNullAndSavedValueReadsBack() {
        Preference.getInstance(RuntimeEnvironment.getApplication());
        Preference pref = Preference.getInstance();
        assertNull(pref.get("isFirstTimeInstall"));
        pref.save("isFirstTimeInstall", "0");
        assertEquals("0", Preference.getInstance().get("isFirstTimeInstall"));
    }
}
