/*
 * Turns a string into Base64 text without line breaks; for example, "ab" becomes "YWI=".
 */
package vn.lanbevan.sdk.lib.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes a value for use inside a key: Base64 (no wrap) of its UTF-8 bytes; null gives "".
 */
public class ValueEncoder {
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
