/*
 * Holds one executeSync outcome; statusCode stays -1 and body null until a response is read.
 */
package http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResult {
	public String body                     = null;
	public Integer statusCode              = -1;
	public String message                  = null;
	public Map<String, List<String>> headers = new HashMap<String, List<String>>();
}
