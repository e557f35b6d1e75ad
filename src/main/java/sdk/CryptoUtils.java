/*
 * Two string helpers that encode text as UTF-8 and return "" instead of throwing when input is
 * missing or the algorithm cannot be loaded. Callers therefore receive "" both for bad input and
 * for failure.
 */
package sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    private CryptoUtils() {}

    /** Lower-case hex SHA-1 of the UTF-8 text; "" for null. */
    public static String sha1Hex(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0–255, so -1 prints "ff", and %02x pads 10
                // to "0a"; a 20-byte digest gives 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /** Base64 HMAC-SHA1 of data keyed by key; "" when either is missing. */
    public static String hmacSha1Base64(String key, String data) {
        // An empty key is turned away here because SecretKeySpec rejects it with
        // IllegalArgumentException, which the catch below would not handle.
        if (key == null || key.isEmpty() || data == null) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // NO_WRAP keeps the 20-byte MAC as one 28-character line, with one '=' of padding and
            // no newline.
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }
}
