/*
 * Abstract value type for a stored event: id, transport context and event. create() returns a
 * PersistedEventImpl, which rejects a null context or event.
 */
package app.persistence;

import com.google.auto.value.AutoValue;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

@AutoValue
public abstract class PersistedEvent {

    public abstract long getEventId();

    public abstract TransportContext getTransportContext();

    public abstract EventInternal getEvent();

    public static PersistedEvent create(
            long id, TransportContext transportContext, EventInternal event) {
        return new PersistedEventImpl(id, transportContext, event);
    }
}
