/*
 * Worker-thread storage contract for events grouped by TransportContext: count, find, list
 * contexts, load, delete or mark events failed, and keep a next call time for each context.
 * findEvent may return null, and the store is Closeable.
 */
package app.persistence;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.Closeable;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

@WorkerThread
public interface EventStore extends Closeable {

    int getEventCount();

    @Nullable
    PersistedEvent findEvent(TransportContext transportContext, EventInternal event);

    Iterable<TransportContext> getAllTransportContexts();

    boolean hasEvents(TransportContext transportContext);

    Iterable<PersistedEvent> loadEvents(TransportContext transportContext);

    void recordNextCallTime(TransportContext transportContext, long nextCallTime);

    long getNextCallTime(TransportContext transportContext);

    void deleteEvents(Iterable<PersistedEvent> events);

    void markEventsFailed(Iterable<PersistedEvent> events);

}
