/*
 * Process-wide table that hands out string ids for callback objects, so dialogs can find them
 * later by id. push stores an object under the next counter value, get looks one up, and pop
 * removes it. createInstance must run before getInstance, which otherwise logs a warning and
 * returns null. Calling createInstance again replaces the table and restarts ids from 1.
 */
package com.ralnevan.android.utils;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CallbackRegistry {

    public static CallbackRegistry instance = null;

    public int lastId;
    
    public final Map<String, Object> callbacks;

    private CallbackRegistry() {
        super();
        lastId = 0;
        callbacks = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    public static void createInstance() {
        instance = new CallbackRegistry();
    }

    public static CallbackRegistry getInstance() {
        if (instance == null)
            Log.w("CallbackRegistry", "CallbackRegistry's instance is not created yet.", new IllegalStateException());
        return instance;
    }

    /**
     * The counter is bumped and the entry stored under one lock. The first push returns 1 and the
     * second returns 2, and popping "1" does not make id 1 available again.
     */
    public synchronized int push(Object callback) {
        lastId++;
        callbacks.put(Integer.toString(lastId), callback);

        return lastId;
    }

    public synchronized Object get(String id) {
        return callbacks.get(id);
    }

    public synchronized void pop(String id) {
        callbacks.remove(id);
    }
}
