/*
 * Flattens the app data entries returned by the server into one string map for an
 * Appdata.OnGetEntriesComplete listener. onResult walks the object under "entry", whose values are
 * themselves objects, and merges every key and value of those inner objects into one HashMap.
 * Transport failures and API errors are logged and passed to onError.
 */
package app.social;

import android.util.Log;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.utils.ErrorMap;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEntriesResponseHandler extends ApiCallback
{
    public final Appdata.OnGetEntriesComplete listener;
    
    public GetEntriesResponseHandler(Appdata.OnGetEntriesComplete listener)
    {
        super(listener);
        this.listener = listener;
    }

    @Override
    public void onFailure(Throwable error, String cause)
    {
        ThrowableLogger.logThrowable(error, MessageBuilder.build("getEntries - request failure due to not connecting to the server: "), "JPAppdata");
        listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void onResult(JSONObject responseObject)
    {
        try
        {
            // extract inner entry map
            final JSONObject entryMap = responseObject.getJSONObject("entry");
            final HashMap<String, String> result = new HashMap<String, String>();
            // The outer keys only select the inner objects and never appear in the result.
            final Iterator<String> entryMapKeys = entryMap.keys();
            
            while (entryMapKeys.hasNext())
            {
                // each entry is another map
                // take all pairs from all entries and add them to a big map
                final JSONObject entry = entryMap.getJSONObject(entryMapKeys.next());
                final Iterator<String> entryKeys = entry.keys();
                
                while (entryKeys.hasNext())
                {
                    final String entryKey = entryKeys.next();
                    // A key found in more than one inner object keeps whichever value is put last,
                    // which depends on the JSONObject's key iteration order; for
                    // {"u1":{"score":"5"},"u2":{"score":"7"}} the result holds a single score of
                    // either 5 or 7.
                    result.put(entryKey, entry.getString(entryKey));
                }
            }

            listener.onSuccess(result);
        }
        catch (JSONException e)
        {
            // A missing entry object or an inner value that is not an object stops parsing, and
            // the listener gets INVALID_DATA with no partial map.
            Log.e("JPAppdata", "getEntries - response from server had invalid data: " + responseObject, e);
            listener.onError(new Error(ErrorMap.INVALID_DATA));
        }
    }
    
    @Override
    public void onApiError(Error error, JSONObject responseObject)
    {
        final StringBuilder message = MessageBuilder.build("getEntries - request failure").append(error.getCode()).append(" - ");
        ErrorLogger.logError(error, message, "JPAppdata");
        listener.onError(error);
    }
}
