/*
 * Removes every character other than ASCII letters and digits from the string value of each listed
 * key present in the event, writing the result back in place; for example an evid of "ab-12_c"
 * becomes "ab12c".
 */
package app.analytics;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AlphanumericSanitizer implements JsonProcessor {

  /**
   * Public and mutable, so callers can add keys beyond evid before events are processed.
   */
  public final Set<String> keys = new HashSet<String>();

  public AlphanumericSanitizer() {
    keys.add("evid");
  }
  
  @Override
  public void process(JSONObject jsonEvent) throws JSONException {
    
    for (String key : keys) {
      if (jsonEvent.has(key)) {
        String val = jsonEvent.getString(key);
        if (val != null) {
          val = val.replaceAll("[^a-zA-Z0-9]", "");
        }
        jsonEvent.put(key, val);
      }
    }
  }
}
