/*
 * Turns raw HTTP response text into calls on two abstract hooks: onResult for a JSON object that
 * does not mark itself as an error, and onApiError, with an Error and a JSON object, for
 * everything else. onSuccess parses the body and checks it with isErrorResponse. Arrays go to
 * onUnexpectedArray. A parse failure falls through to onFailure, which tells a missing body
 * (network unavailable) apart from a server error body. onComplete is passed on to the wrapped
 * callback only when it is a ResponseCallback.
 */
package network;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.utils.ErrorMap;

import http.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import storage2.ResponseCallback;

public abstract class ApiCallback extends ResponseHandler {

  /**
   * Whatever the caller passed in; only onComplete reads it. It stays null when the no-argument
   * constructor is used.
   */
  public Object callback;

  public ApiCallback(Object callback) {
    this.callback = callback;
  }

  public ApiCallback() {}

  public abstract void onResult(JSONObject jsonData);

  public abstract void onApiError(Error error, JSONObject jsonObject);

  public void onUnexpectedArray(JSONArray jsonArray) {
    Log.e("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
    try {
      // The array is wrapped under the "array" key so the error hook still gets an object; if the
      // put throws, an empty object is sent instead.
      this.onApiError(new Error(ErrorMap.INVALID_DATA), new JSONObject().put("array", jsonArray));
    } catch (JSONException e) {
      this.onApiError(new Error(ErrorMap.INVALID_DATA), new JSONObject());
    }
  }

  /**
   * Reports the failure through onApiError, passing the server's JSON body when there is one.
   */
  @Override
  public void onFailure(Throwable t, String response) {
    Log.e("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: " + response, t);

    // A null body is taken as no response at all and reported as NETWORK_UNAVAILABLE, while any
    // body, even one that is not JSON, counts as SERVER_ERROR.
    if(response != null) {
      try {
        // nextValue reads only the first JSON value, so a body like [1] gives a non-object and
        // lands in the else branch with an empty object.
        Object data = new JSONTokener(response).nextValue();
        if (data instanceof JSONObject) {
          JSONObject jsonData = (JSONObject) data;
          this.onApiError(new Error(ErrorMap.SERVER_ERROR), jsonData);
        }
        else {
          this.onApiError(new Error(ErrorMap.SERVER_ERROR), new JSONObject());
        }
      } catch (JSONException e) {
        Log.e("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + response);
        this.onApiError(new Error(ErrorMap.SERVER_ERROR), new JSONObject());
      }
    }
    else {
      this.onApiError(new Error(ErrorMap.NETWORK_UNAVAILABLE), new JSONObject());
      
    }
  }


  @Override
  public void onComplete() {
    if (callback instanceof ResponseCallback) {
      ((ResponseCallback) callback).onComplete();
    }
  }

  /**
   * Keys are checked in this order: "success" wins and is negated, so {"success":false} is an
   * error; then "error" is read as a boolean; then any "Error" key counts as an error. If
   * getBoolean throws, the response is treated as not an error.
   */
  public final boolean isErrorResponse(JSONObject jsonData) {
    try {
      if (jsonData.has("success")) {
        return !jsonData.getBoolean("success");
      } else if (jsonData.has("error")) {
        return jsonData.getBoolean("error");
      } else if (jsonData.has("Error")) {
        return true;
      } else {
        return false;
      }
    } catch (JSONException jEx) {
      return false;
    }
  }

  @Override
  public void onSuccess(String response) {
    try {
      Object data = new JSONTokener(response).nextValue();
      if (data instanceof JSONObject) {
        JSONObject jsonData = (JSONObject)data;
        if (isErrorResponse(jsonData)) {
          // Code 0 and an empty message are the defaults. The last branch keeps code 0 and uses
          // the whole JSON text as the message, so {"success":false} gives Error(0,
          // "{\"success\":false}").
          int code = 0;
          String message = "";
          if (jsonData.has("error")) {
            code = jsonData.getInt("error");
            message = jsonData.getString("error_msg");
            this.onApiError(new Error(code, message), jsonData);
          } else if (jsonData.has("Error")) {
            JSONObject err = jsonData.getJSONObject("Error");
            code = err.getInt("Code");
            message = err.getString("Message");
            this.onApiError(new Error(code, message), jsonData);
          } else {
            this.onApiError(new Error(code, jsonData.toString()), jsonData);
          }
        } else {
          this.onResult(jsonData);
        }
      } else if (data instanceof JSONArray) {
        onUnexpectedArray((JSONArray) data);
      } else {
        // A bare string, number or null is no result either.
        this.onApiError(new Error(ErrorMap.INVALID_DATA), new JSONObject());
      }
    } catch (JSONException e) {
      // A JSONException thrown by a missing "error_msg", "Code" or "Message" also lands here, so
      // it is passed on as a server error with the original text.
      Log.e("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: " + response);
      this.onFailure(e, response);
    }
  }
}
