package ai.solsavia.testing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ai.solsavia.analyse.util.SingleThreadUtils;

/** What the server stand-in received, looked up by event, and a wait on the SDK's serial thread. */
public final class Events {
    private Events() {
    }

    /** Every event with the name that the server has received so far, in order. */
    public static List<JSONObject> all(String eid) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : SdkTestEnv.received()) {
            if (eid.equals(event.optString("eid"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** The last batch (base request fields and events) that carried an event with the name. */
    public static JSONObject batchOf(String eid) {
        JSONObject found = null;
        for (JSONObject batch : SdkTestEnv.server().getReceived()) {
            JSONArray events = batch.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                if (eid.equals(events.optJSONObject(i).optString("eid"))) {
                    found = batch;
                }
            }
        }
        return found;
    }

    /** Waits until the tasks queued on SingleThreadUtils so far have run. */
    public static void awaitSdkThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        SingleThreadUtils.execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("SingleThreadUtils did not drain");
        }
    }
}
