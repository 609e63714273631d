/*
 * Symmetric encryption helpers that turn a passphrase into a cipher key and exchange ciphertext as
 * unwrapped Base64 text. The Triple DES pair hashes the passphrase with getMD5 and uses the first
 * 24 hex characters as the key, so encrypt and decrypt interoperate when given the same
 * passphrase. Their one-argument forms read that passphrase from the secret setting of
 * SettingsStore. The RC4 pair uses the key string's bytes directly and, unlike the Triple DES
 * methods, throws exceptions instead of returning null.
 */
package vn.lanbevan.sdk.lib;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import vn.lanbevan.sdk.lib.util.SettingsStore;
import vn.lanbevan.sdk.lib.util.ValueEncoder;

public class SecurityUtils {
    // Uses the stored secret as key
    public static String decrypt(final String encrypt){
        String secret = SettingsStore.getInstance().getString("secret");

        return decrypt(secret, encrypt);
    }

    public static String decrypt(final String key, final String encrypt) {
        String unencrypt = null;
        try {
            Cipher cipher = Cipher.getInstance("DESede"); // cipher is not thread safe
            String keyString = getMD5(key);
            // Hex characters are ASCII, so 24 of them give exactly the 24 bytes a DESede key
            // needs, taken from 96 of the digest's 128 bits.
            keyString = keyString.substring(0, 24);
            SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(),
                    "TripleDES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] plainTextPwdBytes = cipher.doFinal(Base64.decode(encrypt, Base64.NO_WRAP));
            unencrypt = new String(plainTextPwdBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unencrypt;
    }

    public static String decryptDeviceId(String encrypt, String publicKey, String deviceId) {
        // The key is the public key followed by the encoded device id, so decrypting needs the
        // same public key and device id that were used at encryption time.
        String key = publicKey + ValueEncoder.encode(deviceId);
        return decrypt(key, encrypt);
    }

    public static String decryptRC4(String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RC4");
        SecretKeySpec rc4Key = new SecretKeySpec(key.getBytes(), "RC4");
        cipher.init(Cipher.DECRYPT_MODE, rc4Key);
        byte[] input = Base64.decode(data, Base64.NO_WRAP);
        byte[] output = cipher.doFinal(input);
        // Output is decoded as UTF-8 to match encryptRC4, which encodes its input as UTF-8 before
        // encrypting.
        return new String(output, "UTF-8");
    }

    public static String encrypt(final String unencryptToken) {
        String secret = SettingsStore.getInstance().getString("secret");

        return encrypt(secret, unencryptToken);
    }

    public static String encrypt(final String key, final String unencryptToken) {
        String encryptedToken = null;
        try {
            // A null token skips encryption and returns null. A null key still fails inside getMD5
            // and is caught below, which also returns null.
            if (unencryptToken != null) {
                Cipher cipher = Cipher.getInstance("DESede"); // cipher is not thread safe
                String keyString = getMD5(key);
                keyString = keyString.substring(0, 24);
                SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(),
                        "TripleDES");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                // The plaintext uses the platform default charset, matching decrypt, which
                // rebuilds the string with the default charset.
                byte[] plainTextBytes = cipher.doFinal(unencryptToken.getBytes());
                encryptedToken = Base64.encodeToString(plainTextBytes,
                        Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedToken;
    }

    public static String encryptRC4(String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RC4");
        SecretKeySpec rc4Key = new SecretKeySpec(key.getBytes(), "RC4");
        cipher.init(Cipher.ENCRYPT_MODE, rc4Key);
        byte[] input = data.getBytes("UTF-8");
        byte[] output = cipher.doFinal(input);
        return Base64.encodeToString(output, Base64.NO_WRAP);
    }

    public static String getMD5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger bigInt = new BigInteger(1, messageDigest);
            String h = bigInt.toString(16);
            // BigInteger drops leading zero digits, so the hex string is left-padded to MD5's 32
            // characters. A digest whose first byte is 0x0a prints 31 digits and gets one zero
            // added in front.
            while (h.length() < 32) {
                h = "0" + h;
            }
            return h;
        } catch (NoSuchAlgorithmException e) {
            // Wrapping in an unchecked exception means callers of getMD5 and the Triple DES
            // methods need not declare NoSuchAlgorithmException.
            throw new RuntimeException(e);
        }
    }
}
