/*
 * Broadcasts each EventMessage to every registered observer on the caller's thread, in
 * registration order, and each observer filters by name. The listeners map lets code that
 * registered an observer under an id remove it again by that id through unregister. addObserver
 * never writes to that map.
 */
package sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every message to every observer; each observer picks the names it wants.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    public final Map<String, EventListener> listeners = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list lets dispatch iterate a snapshot, so an observer may add or delete
     * observers inside onEvent without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<EventListener> observers = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void addObserver(EventListener listener) {
        if (listener != null) {
            // addIfAbsent ignores a listener that is already registered, so it still receives each
            // message only once.
            observers.addIfAbsent(listener);
        }
    }

    public void deleteObserver(EventListener listener) {
        observers.remove(listener);
    }

    public void dispatch(EventMessage message) {
        for (EventListener listener : observers) {
            listener.onEvent(message);
        }
    }

    /** Drops the observer registered under id. */
    public void unregister(String id) {
        EventListener listener = listeners.remove(id);
        if (listener != null) {
            deleteObserver(listener);
        }
    }
}
