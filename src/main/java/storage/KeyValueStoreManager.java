/*
 * Routes key-value reads and writes to the registered stores that claim a key; the constructor
 * registers only the remember-me token store.
 */
package storage;

import android.content.Context;

import auth.RememberMeTokenStore;

import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import java.util.ArrayList;
import java.util.List;

public class KeyValueStoreManager {
    /**
     * Because the lock is static, all manager instances share it, including the one built for each
     * put transaction.
     */
    public static final Object lock = new Object();

    public final List<KeyValueStore> stores = new ArrayList<>();

    public KeyValueStoreManager(Context context) {
        stores.add(new RememberMeTokenStore(context));
    }

    public void put(String key, Value value)  {
        synchronized (lock) {
            // A put reaches every store that handles the key, while get returns the first match,
            // or null if none.
            for (KeyValueStore valueStore : stores) {
                if (valueStore.handles(key)) valueStore.put(key, value);
            }
        }
    }

    public Value get(String key) {
        synchronized (lock) {
            for (KeyValueStore valueStore : stores) {
                if (valueStore.handles(key)) return valueStore.get(key);
            }
        }
        return null;
    }
}
