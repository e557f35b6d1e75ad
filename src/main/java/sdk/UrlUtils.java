/*
 * Turns a URL's query and fragment text into a Bundle of decoded names and values, and recognises
 * file: URIs.
 */
package sdk;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UrlUtils {
    private UrlUtils() {}

    /**
     * The decoded parameters of a URL's query and fragment, or of a bare query string. Never null.
     */
    public static Bundle parseUrlParams(String url) {
        Bundle bundle = new Bundle();
        if (url == null) {
            return bundle;
        }
        // With a "?", everything after it is parsed, fragment included. With "://" and no "?",
        // only the fragment is parsed, or nothing if there is none. Any other string is parsed
        // whole as a bare query.
        String params = url;
        int question = url.indexOf('?');
        if (question >= 0) {
            params = url.substring(question + 1);
        } else if (url.contains("://")) {
            int hash = url.indexOf('#');
            params = hash >= 0 ? url.substring(hash + 1) : "";
        }
        for (String pair : params.split("[&#]")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals >= 0 ? pair.substring(0, equals) : pair;
            String value = equals >= 0 ? pair.substring(equals + 1) : "";
            bundle.putString(decode(name), decode(value));
        }
        return bundle;
    }

    public static boolean isFileUri(String url) {
        // Case-insensitive, so "FILE:/x" also matches.
        return url != null && url.regionMatches(true, 0, "file:", 0, 5);
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
