/*
 * Checks DeviceIdsManager.prepareIds, which reads the advertising id and the OAID and then calls a
 * Kotlin callback, and the getters that read what it stored. Each call is made on its own thread
 * and joined, so the checks run after prepareIds has returned. A second call shows that its own
 * callback runs once and the first callback is not called again. A last test calls
 * GaidHelper.GaidFetcher.getAdvertisingInfoReflect on the test's main thread and expects null.
 */
package ai.solsavia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsManagerTest {

    @Test
    public void preparedIdsComeFromTheServicesAndWaitingCallbacksRunOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger calls = new AtomicInteger();
        // The ids are read off the main thread, as the SDK's start does.
        Thread worker = new Thread(() -> DeviceIdsManager.prepareIds(context, () -> {
            calls.incrementAndGet();
            return Unit.INSTANCE;
        }));
        worker.start();
        // join makes the worker's call finish before any check reads the counter or the ids.
        worker.join();

        assertTrue(DeviceIdsManager.isReady());
        assertEquals(1, calls.get());
        // The GAID must equal what the Play services AdvertisingIdClient reports for the same
        // context.
        assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId(),
                DeviceIdsManager.getGaid(context));
        assertFalse(DeviceIdsManager.isLimitAdTrackingEnabled(context));
        // Only the OAID's length of 36 characters is checked, not its value.
        assertEquals(36, DeviceIdsManager.getOaid().length());

        // A repeated start waits for both ids again before it runs its callback.
        AtomicInteger again = new AtomicInteger();
        Thread second = new Thread(() -> DeviceIdsManager.prepareIds(context, () -> {
            again.incrementAndGet();
            return Unit.INSTANCE;
        }));
        second.start();
        second.join();
        assertEquals(1, again.get());
        // The first callback still counts 1, so a finished wait does not run it a second time.
        assertEquals(1, calls.get());
    }

    @Test
    public void theAdIdIsNotReadOnTheMainThread() {
        // Called from the Robolectric main thread, the reader gives null instead of the ad info.
        assertNull(app.analytics.GaidHelper.GaidFetcher.getAdvertisingInfoReflect(RuntimeEnvironment.getApplication()));
    }
}
