package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;
import app.analytics.ABTestManager;
import app.analytics.TaskExecutor;

/**
 * Job 14: A/B values come from the stand-in's /abtest for the app key, getABTestValue gives them
 * by type or the default, reads are recorded as exposures and sent, listeners are told on the main
 * thread, and the fetch repeats every ab.ci seconds of the init config (300 at the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class ABTestTest {

    /** The queued repeat fetch: the one task of the SDK's executor due in (200, 300] seconds. */
    private static RunnableScheduledFuture<?> repeatFetch() {
        RunnableScheduledFuture<?> found = null;
        for (Runnable task : TaskExecutor.executor.getQueue()) {
            RunnableScheduledFuture<?> scheduled = (RunnableScheduledFuture<?>) task;
            long delay = scheduled.getDelay(TimeUnit.SECONDS);
            if (delay > 200 && delay <= 300) {
                assertNull("one repeat fetch queued", found);
                found = scheduled;
            }
        }
        return found;
    }

    /** Runs the queued repeat fetch now, as the executor would when it is due. */
    private static void runRepeatFetch() {
        RunnableScheduledFuture<?> fetch = repeatFetch();
        assertNotNull(fetch);
        TaskExecutor.executor.remove(fetch);
        fetch.run();
    }

    @Test
    public void valuesComeFromTheServerAndExposuresAreSent() throws Exception {
        List<Boolean> toldOnMainThread = new CopyOnWriteArrayList<>();
        ABTestListener listener = () -> toldOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        EmAnalytics.registerABTestListener(listener);
        EmAnalytics.registerABTestListener(listener);
        // Nothing fetched yet: the default, and no exposure.
        assertEquals("blue", EmAnalytics.getABTestValue("button_color", "blue"));

        SdkTestEnv.startSdk();
        SdkTestEnv.await("A/B config and its repeat", () -> !toldOnMainThread.isEmpty() && repeatFetch() != null);
        assertFalse(toldOnMainThread.contains(false));

        assertEquals("green", EmAnalytics.getABTestValue("button_color", "blue"));
        assertEquals(Integer.valueOf(50), EmAnalytics.getABTestValue("daily_bonus", 0, Integer.class));
        assertEquals(Long.valueOf(50), EmAnalytics.getABTestValue("daily_bonus", 0L, Long.class));
        assertEquals(50.0, EmAnalytics.getABTestValue("daily_bonus", 0.0, Double.class), 0);
        assertEquals("50", EmAnalytics.getABTestValue("daily_bonus", "", String.class));
        assertEquals(50, (int) EmAnalytics.getABTestValue("daily_bonus", 0));
        assertEquals("fallback", EmAnalytics.getABTestValue("no_such_test", "fallback", String.class));
        assertEquals("fallback", EmAnalytics.getABTestValue(null, "fallback"));

        // Each read that finds its test is an exposure: one of button_color, five of daily_bonus.
        SdkTestEnv.await("six exposures", () -> {
            EmAnalytics.flush();
            return Events.all("#abtest_exposure").size() == 6;
        });
        JSONObject first = Events.all("#abtest_exposure").get(0).getJSONObject("props");
        assertEquals("101", first.getString("#ab_vid"));
        assertEquals("11", first.getString("#ab_id"));
        JSONObject last = Events.all("#abtest_exposure").get(5).getJSONObject("props");
        assertEquals("202", last.getString("#ab_vid"));
        assertEquals("12", last.getString("#ab_id"));

        // Later events carry the exposed versions and ids; profile operations do not.
        EmAnalytics.track("after_ab");
        EmAnalytics.userSet(new JSONObject().put("name", "Ann"));
        JSONObject after = SdkTestEnv.awaitEvent("after_ab").getJSONObject("props");
        assertEquals(new JSONArray().put("101").put("202").toString(), after.getJSONArray("#ab_vids").toString());
        assertEquals(new JSONArray().put("11").put("12").toString(), after.getJSONArray("#ab_ids").toString());
        assertFalse(SdkTestEnv.awaitEvent("#user_set").getJSONObject("props").has("#ab_vids"));

        // The repeat fetch asks the server again, tells the listener (once, though registered
        // twice) and queues the next one.
        ABTestManager.getInstance().saveConfig(null);
        assertEquals("blue", EmAnalytics.getABTestValue("button_color", "blue"));
        int told = toldOnMainThread.size();
        runRepeatFetch();
        SdkTestEnv.await("listener", () -> toldOnMainThread.size() == told + 1);
        assertEquals("green", EmAnalytics.getABTestValue("button_color", "blue"));
        assertNotNull(repeatFetch());

        EmAnalytics.unregisterABTestListener(listener);
        runRepeatFetch();
        SdkTestEnv.await("next repeat", () -> repeatFetch() != null);
        assertEquals(told + 1, toldOnMainThread.size());
        assertTrue(toldOnMainThread.stream().allMatch(Boolean::booleanValue));
    }
}
