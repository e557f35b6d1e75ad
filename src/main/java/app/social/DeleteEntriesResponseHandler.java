/*
 * Reports the outcome of a request that deletes app data entries to an
 * Appdata.OnDeleteEntriesComplete listener. The keys the request was made for are kept in the
 * handler so that success can echo them back without reading the response.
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
import java.util.List;

import org.json.JSONObject;

public class DeleteEntriesResponseHandler extends ApiCallback
{
    public final Appdata.OnDeleteEntriesComplete listener;
    /**
     * Keys named in the delete request; they are used only to build the success result.
     */
    public final List<String> entryKeys;

    public DeleteEntriesResponseHandler(final Appdata.OnDeleteEntriesComplete listener,
                                        final List<String> entryKeys)
    {
        super(listener);
        this.listener = listener;
        this.entryKeys = entryKeys;
    }
    
    @Override
    public void onFailure(Throwable error, String cause)
    {
        ThrowableLogger.logThrowable(error, MessageBuilder.build("deleteEntries request failure due to not connecting to the server: "), "JPAppdata");
        listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void onResult(JSONObject responseObject)
    {
        // A copy of the requested keys is what the listener receives, so with keys ["a", "b"] any
        // successful reply yields ["a", "b"] whatever its body holds.
        final ArrayList<String> resultKeys = new ArrayList<String>(entryKeys);
        listener.onSuccess(resultKeys);
    }
    
    @Override
    public void onApiError(Error error, JSONObject responseObject)
    {
        final StringBuilder message = MessageBuilder.build("deleteEntries request failure").append(error.getCode()).append(" - ");
        ErrorLogger.logError(error, message, "JPAppdata");
        listener.onError(error);
    }
}
