/*
 * Holds string settings in a thread-safe map behind a single instance created on first use.
 */
package vn.lanbevan.sdk.lib.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory settings of the SDK library (such as the "secret" key of SecurityUtils). A setting
 * nobody stored reads as null.
 */
public class SettingsStore {
    private static SettingsStore instance = null;
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();

    private SettingsStore() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    public String getString(String key) {
        // ConcurrentHashMap rejects null keys, so getString(null) throws NullPointerException
        // instead of returning null.
        return values.get(key);
    }
}
