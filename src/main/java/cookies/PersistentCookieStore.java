/*
 * Keeps HTTP cookies in a map keyed by host-only http URIs and mirrors that map into private
 * SharedPreferences as hex-encoded Java serialization. The constructor calls load, which reads the
 * comma-joined URI index, deserializes each URI's cookie list, re-inserts the cookies through
 * putCookie and rewrites entries via save. add persists only the touched URI's entry, plus the
 * index when the key is new, while remove and removeAll rewrite everything. get and getCookies
 * drop expired cookies from the map while scanning but do not persist that change.
 */
package cookies;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.obtarel.android.http.util.SerializableCookie;

/**
 * This class implements a {@link java.net.CookieStore}.
 * <p/>
 * Note: All cookies will be re-added to the store when it is restarting.
 */
public class PersistentCookieStore implements CookieStore
{
	public final SharedPreferences prefs;
	/**
	 * Keys come from toHostUri; the null key holds cookies added without a URI and is written to
	 * preferences as "dena_uri_null".
	 */
	public final Map<URI, List<HttpCookie>> cookieMap;

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences("com.dena.android.httpclient.cookie", Context.MODE_PRIVATE);
		cookieMap = new HashMap<>();
		load();
	}

	/**
	 * takes care of putting the cookie into the storage and into index.
	 */
	public final void putCookie(URI uri, HttpCookie cookie) {
		Objects.requireNonNull(cookie, "cookie == null");
		uri = toHostUri(uri); // Use the URI which corresponds to host as key
		List<HttpCookie> cookies = cookieMap.get(uri);
		if (cookies == null) {
			cookies = new ArrayList<>();
			cookieMap.put(uri, cookies);
		} else {
			// Remove existing equal cookie; doesn't matter if it's not present
			cookies.remove(cookie);
		}
		// Removing first and then appending makes a re-added cookie replace an equal older one and
		// move to the end of the list.
		cookies.add(cookie);
	}

	@Override
	synchronized public void add(URI uri, HttpCookie cookie) {
		uri = toHostUri(uri);
		// Checked before putCookie, because afterwards the key always exists; the index is
		// rewritten only when a new key appears.
		boolean isNewUri = cookieMap.get(uri) == null;
		putCookie(uri, cookie);
		SharedPreferences.Editor editor = prefs.edit();
		if (isNewUri) {
			Set<URI> uris = cookieMap.keySet();
			ArrayList<String> urisString = new ArrayList<>();
			for (URI u : uris) {
				urisString.add(u == null ? "dena_uri_null" : u.toString());
			}
			editor.putString("dena_uris", TextUtils.join(",", urisString));
		}
		// Only this URI's list is rewritten; entries for other URIs stay as they are in
		// preferences.
		editor.putString(StringUtils.concat("dena_cookie_", uri == null ? "dena_uri_null" : uri.toString()),
				serializeCookies(cookieMap.get(uri)));
		editor.commit();
	}

	public final void save(){
		Set<URI> uris = cookieMap.keySet();
		SharedPreferences.Editor editor = prefs.edit();
		ArrayList<String> urisString = new ArrayList<>();
		for (URI u : uris) {
			String uriStr = u == null ? "dena_uri_null" : u.toString();
			urisString.add(uriStr);
			editor.putString("dena_cookie_" + uriStr, serializeCookies(cookieMap.get(u)));
		}
		editor.putString("dena_uris", TextUtils.join(",", urisString));
		editor.commit();
	}

	@Override
	synchronized public List<HttpCookie> get(URI uri) {
		// The uri is not passed through toHostUri here, so the direct lookup hits only for a
		// host-only http URI; other cookies are found by the domain scan below.
		Objects.requireNonNull(uri, "uri == null");
		List<HttpCookie> result = new ArrayList<>();
		// First add cookies stored under this URI, removing the ones that expired.
		List<HttpCookie> cookies = cookieMap.get(uri);
		if (cookies != null) {
			for (Iterator<HttpCookie> i = cookies.iterator(); i.hasNext();) {
				HttpCookie cookie = i.next();
				if (cookie.hasExpired()) {
					i.remove(); // Clean up while we're here
				} else {
					result.add(cookie);
				}
			}
		}
		// Then add cookies of other URIs whose domain matches the host. Ignore the rest.
		for (Map.Entry<URI, List<HttpCookie>> entry : cookieMap.entrySet()) {
			if (uri.equals(entry.getKey())) {
				// Ignore same uri we already checked
				continue;
			}
			for (Iterator<HttpCookie> i = entry.getValue().iterator(); i.hasNext();) {
				HttpCookie cookie = i.next();
				if (!HttpCookie.domainMatches(cookie.getDomain(), uri.getHost())) {
					continue;
				}
				if (cookie.hasExpired()) {
					i.remove(); // Clean up while we're here
				} else if (!result.contains(cookie)) {
					result.add(cookie);
				}
			}
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	synchronized public List<HttpCookie> getCookies() {
		List<HttpCookie> result = new ArrayList<>();
		for (List<HttpCookie> cookies : cookieMap.values()) {
			for (Iterator<HttpCookie> i = cookies.iterator(); i.hasNext();) {
				HttpCookie cookie = i.next();
				if (cookie.hasExpired()) {
					i.remove(); // Clean up while we're here
				} else if (!result.contains(cookie)) {
					result.add(cookie);
				}
			}
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	synchronized public List<URI> getURIs() {
		List<URI> uris = new ArrayList<URI>(cookieMap.keySet());
		uris.remove(null); // Remove the key used for cookies added without a URI
		return Collections.unmodifiableList(uris);
	}

	@Override
	synchronized public boolean remove(URI uri, HttpCookie cookie) {
		Objects.requireNonNull(cookie, "cookie == null");
		boolean modified = false;
		List<HttpCookie> cookies = cookieMap.get(toHostUri(uri));
		if (cookies != null) {
			modified = cookies.remove(cookie);
		}
		// Emptied lists stay in the map, so save still writes their keys with an empty serialized
		// list.
		if (modified) save();
		return modified;
	}

	@Override
	public boolean removeAll() {
		boolean result = !cookieMap.isEmpty();
		cookieMap.clear();
		// After clear, save writes an empty index, so the next load finds no URIs.
		if (result) save();
		return result;
	}


	public final void load(){
		String uriList = prefs.getString("dena_uris", null);
		// One try covers the whole loop, so a bad URI or entry stops loading of every URI after
		// it.
		if (uriList != null) try {
			String[] uris = TextUtils.split(uriList, ",");
			for (String uri : uris) {
				String name = "dena_cookie_" + uri;
				String cookieStrings = prefs.getString(name, null);
				if (cookieStrings != null) {
					List<HttpCookie> cookies = deserializeCookies(cookieStrings);
					// Maps the null-key marker written by add and save back to the null key.
					URI u = "dena_uri_null".equalsIgnoreCase(uri) ? null : new URI(uri);
					for (HttpCookie cookie : cookies) {
						putCookie(u, cookie);
					}
					// Each save writes the index from the URIs loaded so far; a URI whose cookie
					// entry is missing is left out of the final index.
					save();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	// Serializes the cookies and encodes the bytes as an upper-case hex string
	public String serializeCookies(List<HttpCookie> cookies) {
		List<SerializableCookie> out = new ArrayList<>();
		for (HttpCookie cookie : cookies) {
			out.add(new SerializableCookie(cookie));
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			new ObjectOutputStream(bos).writeObject(out);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		byte[] data = bos.toByteArray();
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// Masking gives 0 to 255 and short values get a leading zero, so byte 0x0A becomes
			// "0a", then "0A" after upper-casing.
			int b = data[i] & 0xFF;
			if (b < 0x10) sb.append('0');
			sb.append(Integer.toHexString(b));
		}
		return sb.toString().toUpperCase();
	}

	public List<HttpCookie> deserializeCookies(String hexString) {
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Two hex digits form one byte, e.g. "3F" gives (3 << 4) + 15 = 63; an odd-length
			// string fails at charAt(i + 1) before the try.
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
					+ Character.digit(hexString.charAt(i + 1), 16));
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		try {
			List<SerializableCookie> serialCookies = (List<SerializableCookie>) new ObjectInputStream(
					bis).readObject();
			for (SerializableCookie c : serialCookies) {
				result.add(c.getCookie());
			}
		} catch (Exception e) {
			// On failure the cookies converted so far, possibly none, are returned instead of an
			// error.
			e.printStackTrace();
		}
		return result;
	}

	// http URI that keeps only the host of the given URI
	public final URI toHostUri(URI uri) {
		if (uri == null) {
			return null;
		}
		try {
			return new URI("http", uri.getHost(), null, null);
		} catch (URISyntaxException e) {
			// If the host-only URI cannot be built, the given URI is used as the key unchanged.
			return uri;
		}
	}
}
