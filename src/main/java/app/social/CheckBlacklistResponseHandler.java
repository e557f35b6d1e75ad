/*
 * Parses the server's answer to a blacklist check into a list of plain user ids plus paging data
 * for a Blacklist.OnCheckBlacklistComplete listener. The response comes in two shapes, an object
 * holding an entry array or a single bare entry, and onResult handles both before filling a
 * PagingResult. Network failures and API errors are logged and reported through the listener's
 * onError instead.
 */
package app.social;

import android.util.Log;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.utils.ErrorMap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckBlacklistResponseHandler extends ApiCallback {
    public final Blacklist.OnCheckBlacklistComplete listener;
    /**
     * Paging the request was made with; only the single-entry shape reads it, to fill page bounds
     * that such a response does not list.
     */
    public final PagingOption pagingOption;

    public CheckBlacklistResponseHandler(final Blacklist.OnCheckBlacklistComplete listener,
                                         final PagingOption pagingOption)
    {
        super(listener);
        this.listener = listener;
        this.pagingOption = pagingOption;
    }

    @Override
    public void onFailure(Throwable error, String cause) {
        ThrowableLogger.logThrowable(error, MessageBuilder.build("get blacklist request failure due to not connecting to the server: "), "RalnevanJsonHttpResponseHandler");
        listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void onResult(JSONObject responseObject) {
        try {
            final ArrayList<String> result = new ArrayList<String>();
            final PagingResult pageResult = new PagingResult();


            // An entry array yields one stripped id per element, in array order, and a missing
            // targetId in any element aborts the whole result.
            if (responseObject.has("entry")) {
                final JSONArray entryJsonArray = responseObject.getJSONArray("entry");
                for (int i = 0; i < entryJsonArray.length(); ++i) {
                    final JSONObject entryJson = entryJsonArray.getJSONObject(i);
                    final String targetId = entryJson.getString("targetId");
                    result.add(User.stripUserId(targetId));
                }
            } else {
                // A single-object reply counts as one match: with a request of start 0 and count
                // 20, the page becomes start 0, count 20, total 1.
                final String targetId = responseObject.getString("targetId");
                result.add(User.stripUserId(targetId));
                pageResult.start = pagingOption.start;
                pageResult.count = pagingOption.count;
                pageResult.total = 1;
            }

            // Runs for both shapes and after the single-object defaults, so any paging values it
            // reads from the response are applied over them.
            pageResult.setFromResponseJson(responseObject);

            listener.onSuccess(result, pageResult);
        } catch (JSONException e) {
            Log.e("JPBlacklist", "checkBlacklist - response from server had invalid data: " + responseObject, e);
            listener.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
        }
    }

    @Override
    public void onApiError(Error error, JSONObject responseObject) {
        final StringBuilder message = MessageBuilder.build("get blacklist request failure").append(error.getCode());
        ErrorLogger.logError(error, message, "RalnevanJsonHttpResponseHandler");
        listener.onError(error);
    }

}
