/*
 * Callback contract exposing a backend, recording an event's timestamp, priority and name, and
 * clearing.
 */
package app.persistence;

import backend.Priorities.Priority;
import backend.TransportBackend;

public interface EventStoreListener {
    TransportBackend getBackend();

    void recordEvent(
            long eventTimestamp,
            Priority priority,
            String eventName);

    void clear();

}
