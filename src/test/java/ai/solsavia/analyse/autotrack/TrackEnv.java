package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Reads what the server stand-in received, for the auto-tracking job tests: events by name, the
 * batch an event came in, and a marker event that proves everything tracked before it was sent.
 */
final class TrackEnv {
    private TrackEnv() {
    }

    /** Every event the server received with this name, in order. */
    static List<JSONObject> all(String eid) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : SdkTestEnv.received()) {
            if (eid.equals(event.optString("eid"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** The props of every event with this name, in order. */
    static List<JSONObject> props(String eid) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : all(eid)) {
            found.add(event.optJSONObject("props") == null ? new JSONObject() : event.getJSONObject("props"));
        }
        return found;
    }

    /** The props of the last event with this name whose property has this value, or null. */
    static JSONObject withProp(String eid, String key, Object value) throws Exception {
        JSONObject found = null;
        for (JSONObject props : props(eid)) {
            if (String.valueOf(value).equals(String.valueOf(props.opt(key)))) {
                found = props;
            }
        }
        return found;
    }

    /** The batch (with its base fields) that carried the given event. */
    static JSONObject batchOf(JSONObject event) throws Exception {
        for (JSONObject batch : SdkTestEnv.server().getReceived()) {
            JSONArray events = batch.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).toString().equals(event.toString())) {
                    return batch;
                }
            }
        }
        fail("no batch has " + event);
        return null;
    }

    /**
     * Tracks a custom event after whatever the test did and waits until the server has it: the
     * SDK saves events in order on one thread, so everything tracked before has been stored too.
     */
    static void sync(String marker) throws Exception {
        EmAnalytics.track(marker);
        SdkTestEnv.awaitEvent(marker);
    }

    /** Waits until the server has as many events of this name. */
    static List<JSONObject> awaitCount(String eid, int count) throws Exception {
        SdkTestEnv.await(count + " x " + eid, () -> {
            EmAnalytics.flush();
            return all(eid).size() >= count;
        });
        return props(eid);
    }

    /** Moves the clock (SystemClock and the main looper) on. */
    static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
