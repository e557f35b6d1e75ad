/*
 * Normalizes the values of known event keys: each present value is upper-cased, then stripped of
 * everything but letters and digits, so "ab-c_1" becomes "ABC1".
 */
package app.analytics;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UpperCaseKeySanitizer implements JsonProcessor {

  public final Set<String> keys = new HashSet<String>();

  public UpperCaseKeySanitizer() {
    keys.add("afam");
    keys.add("asku");
    keys.add("srcty");
    keys.add("evcl");
    keys.add("evid");
    keys.add("pltfmsku");
    keys.add("carr");
    keys.add("srv");
  }
  
  @Override
  public void process(JSONObject jsonEvent) throws JSONException {
    
    for (String key : keys) {
      if (jsonEvent.has(key)) {
        String val = jsonEvent.getString(key);
        // Locale.ROOT keeps the case mapping the same whatever the device language is.
        val = val.toUpperCase(Locale.ROOT);
        // \W alone keeps underscores, so they are listed separately.
        val = val.replaceAll("[\\W_]+", "");
        jsonEvent.put(key, val);
      }
    }
  }
}
