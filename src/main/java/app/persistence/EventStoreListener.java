/*
 * Callback contract exposing a backend, recording an event's timestamp, priority and name, and
 * clearing.
 */
package app.persistence;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.backends.TransportBackend;

public interface EventStoreListener {
    TransportBackend getBackend();

    void recordEvent(
            long eventTimestamp,
            Priority priority,
            String eventName);

    void clear();

}
