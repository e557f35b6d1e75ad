/*
 * Passes the server's reply to a get-item request on to an Inventory.OnGetItemComplete listener as
 * an ItemData object. Unreachable-server failures become NETWORK_UNAVAILABLE, and API errors are
 * logged with their code before being forwarded.
 */
package debit;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.utils.ErrorMap;

import java.util.Objects;

import org.json.JSONObject;

public class ItemResponseHandler extends ApiCallback
{
    public final Inventory.OnGetItemComplete listener;
    
    public ItemResponseHandler(Inventory.OnGetItemComplete listener)
    {
        super(listener);
        this.listener = listener;
    }
    
    @Override
    public void onFailure(Throwable error, String errorResponse)
    {
        ThrowableLogger.logThrowable(error, MessageBuilder.build("getItem - request failure due to not connecting to the server: "), "JPInventory");
        listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void onResult(JSONObject response)
    {
        Objects.toString(response);
        // Building the item is left entirely to ItemData.createFromJson, and this handler catches
        // nothing, so whatever that method returns goes straight to onSuccess.
        final ItemData result = ItemData.createFromJson(response);
        listener.onSuccess(result);
    }
    
    @Override
    public void onApiError(Error error, JSONObject errorResponse)
    {
        // The log message is built inline with the error code appended, and the error reaches the
        // listener unchanged.
        ErrorLogger.logError(error, MessageBuilder.build("getItem - request failure").append(error.getCode()), "JPInventory");
        listener.onError(error);
    }
}
