/*
 * Both methods run a keyed HMAC over some bytes through the shared hmac helper and turn the digest
 * into text. getCode truncates an HMAC-SHA1 of the time-step counter to a zero-padded six-digit
 * number. getToken writes the whole HMAC-MD5 of the data as lowercase hex. Any failure, including
 * a null key or null data, returns null instead of throwing.
 */
package vn.lanbevan.sdk.lib;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits) and request
 * signatures (hex HMAC-MD5 of the data) for the event links. Keys are used as their UTF-8 bytes.
 */
public class TOTPUtils {
    private static final int STEP_SECONDS = 30;
    private static final int DIGITS = 6;

    public static String getCode(String key, long unixSec) {
        try {
            // The counter is the number of whole 30-second steps since the epoch, as 8 big-endian
            // bytes. unixSec 59 gives step 1 and 60 gives step 2, so the code changes every 30
            // seconds.
            byte[] counter = ByteBuffer.allocate(8).putLong(unixSec / STEP_SECONDS).array();
            byte[] hash = hmac("HmacSHA1", key, counter);
            // The low 4 bits of the last byte pick an offset from 0 to 15. With the 20-byte SHA-1
            // digest, the four bytes read from that offset always stay inside the array.
            int offset = hash[hash.length - 1] & 0x0f;
            // Masking the first byte with 0x7f clears the sign bit, so the 31-bit value is never
            // negative.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // Keeping the last six decimal digits can leave fewer than six, so 4321 is padded to
            // "004321".
            String code = Integer.toString(binary % 1000000);
            while (code.length() < DIGITS) {
                code = "0" + code;
            }
            return code;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getToken(String key, String data) {
        try {
            byte[] hash = hmac("HmacMD5", key, data.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so the 16-byte MD5 digest gives 32
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hmac(String algorithm, String key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), algorithm));
        return mac.doFinal(data);
    }
}
