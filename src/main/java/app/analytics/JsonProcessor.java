/*
 * Contract for steps that change an analytics JSON event in place.
 */
package app.analytics;

import org.json.JSONObject;

public interface JsonProcessor {
  public void process(JSONObject jsonEvent) throws Exception;
}
