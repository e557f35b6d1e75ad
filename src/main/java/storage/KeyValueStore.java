package storage;

import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

/**
 * An interface of key value data store
 */
public interface KeyValueStore {
    /**
     * Check whether a given key can be handled by this key value store.
     *
     * @param key The key that will be verified.
     * @return true means an expected handler that can handle the key. Otherwise, false.
     */
    boolean handles(String key);

    /**
     * Delete a key Value pair.
     * @param key Remove the key value pair by given key.
     */
    void remove(String key);

    /**
     * Retrieve a value by given key.
     * @param key The key that will be used to query related value.
     * @return A value by given key.
     */
    Value get(String key);

    /**
     * Associateive key value pair.
     * @param key Associated key
     * @param value The value associated to the key.
     */
    void put(String key, Value value);
}
