/*
 * Holds an error as a numeric code and a description. It can be copied from an ErrorMap and
 * converted to and from a JSON object with "code" and "description" keys.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.ErrorMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {
  public int code;
  public String description;

  public Error() {}

  public int getCode() {
    return this.code;
  }

  public String getDescription() {
    return this.description;
  }

  public void setCode(int value) {
    this.code = value;
  }

  public void setDescription(String value) {
    this.description = value;
  }

  public Error(int code, String description) {
    this.code = code;
    this.description = description;
  }

  public Error(ErrorMap other) {
    this.code = other.getCode();
    this.description = other.getDescription();
  }

  public void setFromJson(JSONObject json) {
    // optDouble yields NaN for a missing key, and casting NaN to int gives 0. A value such as
    // 404.7 is truncated to 404.
    this.setCode((int) json.optDouble("code"));
    // A missing description becomes an empty string, not null.
    this.setDescription(json.optString("description"));
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    try {
      json.put("code", this.getCode());
      json.put("description", this.getDescription());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  @Override
  public String toString() {
    return getCode() + ":" + getDescription();
  }
}
