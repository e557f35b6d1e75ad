/*
 * HttpCookie is not Serializable, so its attributes are copied into final fields here and written
 * by Java serialization. getCookie builds a new HttpCookie from them on each call. That cookie
 * counts its age from when it is built, so a restored cookie's max age starts again.
 */
package jp.obtarel.android.http.util;

import java.io.Serializable;
import java.net.HttpCookie;

/**
 * A cookie in a form that Java serialization can write and read back.
 */
public class SerializableCookie implements Serializable {
  /**
   * A fixed id keeps earlier serialized forms readable as long as the fields stay the same.
   */
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String value;
  private final String domain;
  private final String path;
  private final long maxAge;
  private final boolean secure;
  private final boolean httpOnly;
  private final int version;

  public SerializableCookie(HttpCookie cookie) {
    name = cookie.getName();
    value = cookie.getValue();
    domain = cookie.getDomain();
    path = cookie.getPath();
    maxAge = cookie.getMaxAge();
    secure = cookie.getSecure();
    httpOnly = cookie.isHttpOnly();
    version = cookie.getVersion();
  }

  public HttpCookie getCookie() {
    HttpCookie cookie = new HttpCookie(name, value);
    cookie.setDomain(domain);
    cookie.setPath(path);
    cookie.setMaxAge(maxAge);
    cookie.setSecure(secure);
    cookie.setHttpOnly(httpOnly);
    cookie.setVersion(version);
    return cookie;
  }
}
