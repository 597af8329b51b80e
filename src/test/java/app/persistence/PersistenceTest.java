/*
 * Checks PersistedEvent's equality, hashing and null rejection, and checks that the factories give
 * the same values as ProvidersModule. Robolectric supplies the application context, and event
 * builds minimal events that differ only in event time.
 */
package app.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    /**
     * Every field but the event time is fixed, so two calls with the same millis give equal
     * events.
     */
    private static EventInternal event(long millis) {
        return EventInternal.builder().setTransportName("t").setEventMillis(millis).setUptimeMillis(0)
                .setEncodedPayload(new EncodedPayload(Encoding.of("json"), new byte[] {1})).build();
    }

    @Test
    public void persistedEventsAreValuesOfIdContextAndEvent() {
        TransportContext backend = TransportContext.builder().setBackendName("b").build();
        // The id 1L << 32 has its only set bit above the low 32 bits, so the comparison with id 1
        // shows that equality compares the whole long.
        PersistedEvent stored = PersistedEvent.create(1L << 32, backend, event(5));
        PersistedEvent same = PersistedEvent.create(1L << 32, TransportContext.builder().setBackendName("b").build(), event(5));
        assertEquals(stored, same);
        assertEquals(stored.hashCode(), same.hashCode());
        assertNotEquals(stored, PersistedEvent.create(1, backend, event(5)));
        assertNotEquals(stored, PersistedEvent.create(1L << 32, TransportContext.builder().setBackendName("c").build(), event(5)));
        assertNotEquals(stored, PersistedEvent.create(1L << 32, backend, event(6)));

        // A null transport context or a null event is rejected with a NullPointerException whose
        // message names the field.
        assertEquals("Null transportContext", assertThrows(NullPointerException.class,
                () -> PersistedEvent.create(1, null, event(5))).getMessage());
        assertEquals("Null event", assertThrows(NullPointerException.class,
                () -> PersistedEvent.create(1, backend, null)).getMessage());
    }

    @Test
    public void factoriesHandOutTheModulesValuesAndRefuseNull() {
        Context context = RuntimeEnvironment.getApplication();
        PackageNameFactory packageName = PackageNameFactory.create(() -> context);
        assertEquals(context.getPackageName(), packageName.get());
        // Each create call gives a new PackageNameFactory, while the factories without arguments
        // below give back one shared instance.
        assertNotSame(packageName, PackageNameFactory.create(() -> context));
        assertSame(SchemaVersionFactory.create(), SchemaVersionFactory.create());
        // The factory's value matches what the module's provider method returns.
        assertEquals(Integer.valueOf(ProvidersModule.provideSchemaVersion()), SchemaVersionFactory.create().get());
        assertSame(SchemaEntityFactory.create(), SchemaEntityFactory.create());
        assertSame(ProvidersModule.provideSchemaEntity(), SchemaEntityFactory.create().get());
        assertSame(DbNameFactory.create(), DbNameFactory.create());
        assertEquals(ProvidersModule.provideDbName(), DbNameFactory.create().get());

        // The wrapper reports a null package name, so get throws a NullPointerException instead of
        // returning null.
        Context nameless = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return null;
            }
        };
        assertEquals("Cannot return null from a non-@Nullable @Provides method", assertThrows(NullPointerException.class,
                () -> PackageNameFactory.create(() -> nameless).get()).getMessage());
    }
}
