package sdk;

import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install's UUID, kept in preferences by Platform.getPersistentUuid.
 */
public class PersistentUuid {
    public static final PersistentUuid instance = new PersistentUuid();

    public UUID uuid;

    /** The stored {"uuid": ...} object, or null when none was stored. */
    public JSONObject readStoredData(Context context) throws JSONException {
        // A null context answers like no stored data.
        if (context == null) {
            return null;
        }
        // Changing either the preferences name or the key leaves values stored under the old names
        // unread. A malformed stored string throws JSONException.
        String stored = context.getSharedPreferences("com.ralnevan.android.utils.persistentuuid", Context.MODE_PRIVATE)
                .getString("com.ralnevan.android.utils.persistentuuid.uuid", null);
        return stored == null ? null : new JSONObject(stored);
    }
}
