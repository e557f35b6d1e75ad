/*
 * Reports the outcome of a request that writes app data entries to an
 * Appdata.OnUpdateEntriesComplete listener. The key/value map sent with the request is stored so
 * that success can report which keys were written without parsing the reply.
 */
package app.social;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.utils.ErrorMap;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class UpdateEntriesResponseHandler extends ApiCallback
{
    public final Appdata.OnUpdateEntriesComplete listener;
    /**
     * Entries sent in the update; only their keys are used, to build the success result.
     */
    public final Map<String, String> entries;

    public UpdateEntriesResponseHandler(final Appdata.OnUpdateEntriesComplete listener,
                                        final Map<String, String> entries)
    {
        super(listener);
        this.listener = listener;
        this.entries = entries;
    }
    
    @Override
    public void onFailure(Throwable error, String cause)
    {
        ThrowableLogger.logThrowable(error, MessageBuilder.build("updateEntries request failure due to not connecting to the server: "), "JPAppdata");
        listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void onResult(JSONObject responseObject)
    {
        // Success returns the keys in the map's own iteration order and no values, so
        // {"level":"3","coins":"40"} yields the two keys level and coins.
        final ArrayList<String> resultKeys = new ArrayList<String>(entries.keySet());
        listener.onSuccess(resultKeys);
    }
    
    @Override
    public void onApiError(Error error, JSONObject responseObject)
    {
        final StringBuilder message = MessageBuilder.build("updateEntries request failure").append(error.getCode()).append(" - ");
        ErrorLogger.logError(error, message, "JPAppdata");
        listener.onError(error);
    }
}
