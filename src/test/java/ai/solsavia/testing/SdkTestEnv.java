package ai.solsavia.testing;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.SDKConfiguration;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.utils.ContextUtils;
import standin.SdkServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's server stand-in on a free port for this test JVM, and waits on the SDK's own threads.
 */
public final class SdkTestEnv {
    public static final String APP_KEY = "demo-app-key";
    private static SdkServer server;

    private SdkTestEnv() {
    }

    public static synchronized SdkServer server() {
        if (server == null) {
            try {
                server = new SdkServer(0, SdkServer.DATA_FILE, false);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        SDKConfiguration.setHost(server.getHost());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the SDK as an app does: lifecycle tracking, init with the stand-in's key, an activity. */
    public static ActivityController<Activity> startSdk() {
        server();
        LifecycleManager.registerLifecycleCallback(ContextUtils.getApplication());
        EmAnalytics.init(APP_KEY);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("init", () -> InitManager.getInstance().isInit());
        return activity;
    }

    /** Every event the server has received so far, in order. */
    public static List<JSONObject> received() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject batch : server().getReceived()) {
            JSONArray array = batch.getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
        }
        return events;
    }

    /** Flushes and waits until the server has an event with the name; gives its last one. */
    public static JSONObject awaitEvent(String eid) throws Exception {
        await("event " + eid, () -> {
            EmAnalytics.flush();
            return find(eid) != null;
        });
        return find(eid);
    }

    /** The events with the name that the server has received so far, in order. */
    public static List<JSONObject> events(String eid) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : received()) {
            if (eid.equals(event.optString("eid"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** Flushes and waits until the server has at least count events with the name; gives them all. */
    public static List<JSONObject> awaitEvents(String eid, int count) throws Exception {
        await(count + " events " + eid, () -> {
            EmAnalytics.flush();
            return events(eid).size() >= count;
        });
        return events(eid);
    }

    public static JSONObject find(String eid) throws Exception {
        List<JSONObject> found = events(eid);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
