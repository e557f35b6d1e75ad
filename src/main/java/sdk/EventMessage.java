/*
 * A named event whose parameters callers fill into the Bundle.
 */
package sdk;

import android.os.Bundle;

public class EventMessage {
    public final String name;
    public final Bundle params = new Bundle();

    public EventMessage(String name) {
        this.name = name;
    }
}
