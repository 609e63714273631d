/*
 * Reads and writes string settings in one private SharedPreferences file through a lazily created
 * single instance. Only a getInstance call that passes a Context binds the file. Every other call
 * shares whatever binding was made last.
 */
package vn.lanbevan.sdk.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store of the SDK over SharedPreferences. getInstance(Context) binds it to the app's
 * preferences and must come before the no-argument getInstance is used. Unlike mobo.util.PreferenceStore, a missing key
 * reads as null.
 */
public class Preference {
    private static final String PREF_NAME = "mobo_sdk_preference";
    private static Preference instance = null;
    private SharedPreferences sharedPref = null;

    private Preference() {
    }

    public static Preference getInstance(Context context) {
        if (instance == null) {
            instance = new Preference();
        }
        // Each call with a context rebinds the store to the application context, so no activity is
        // held. A null context keeps the earlier binding.
        if (context != null) {
            instance.sharedPref = context.getApplicationContext()
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        return instance;
    }

    public static Preference getInstance() {
        return getInstance(null);
    }

    /**
     * The stored value, or null when the key was never saved (or no context was given yet).
     */
    public String get(String key) {
        if (sharedPref == null) {
            return null;
        }
        return sharedPref.getString(key, null);
    }

    public void save(String key, String value) {
        if (sharedPref == null) {
            return;
        }
        // commit writes synchronously, so the value is stored when save returns. Putting a null
        // value removes the key, so a later get reads null.
        sharedPref.edit().putString(key, value).commit();
    }
}
