/*
 * Base class for the callbacks that EventBus.dispatch invokes.
 */
package sdk;

public abstract class EventListener {
    public abstract void onEvent(EventMessage message);
}
