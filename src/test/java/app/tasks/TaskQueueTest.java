/*
 * Runs SendEventTask, SendOnceTask and ResetTask through a TaskQueue against three fake
 * TrackingSdk entries in SdkRegistry and a DataSource that keeps the last payload in memory. Each
 * sender logs its name, kind, JSON and timestamp to a shared list. The test idles the main looper
 * until seven entries arrive or time runs out, then checks order and content.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sdks.SdkRegistry;
import tracking.TrackingSdk;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    /**
     * The list is thread-safe because the senders may run on the queue's threads while the test
     * thread reads it.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();

    private TrackingSdk sdk(String name) {
        TrackingSdk.Sender sender = new TrackingSdk.Sender() {
            @Override
            public void sendEvent(String json, long timestamp) {
                sent.add(name + " event " + json + " " + timestamp);
            }

            @Override
            public void sendOnce(String json, long timestamp) {
                sent.add(name + " once " + json + " " + timestamp);
            }
        };
        return new TrackingSdk() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Sender getSender() {
                return sender;
            }
        };
    }

    @Test
    public void tasksRunInArrivalOrderAndOnceEventsGoOutOnlyWhenChanged() throws Exception {
        // The registry is a shared singleton, so it is cleared first to leave only a, b and c.
        List<TrackingSdk> sdks = SdkRegistry.getInstance().getSdks();
        sdks.clear();
        sdks.addAll(Arrays.asList(sdk("a"), sdk("b"), sdk("c")));
        BaseTask.DataSource store = new BaseTask.DataSource() {
            private JSONObject saved;

            @Override
            public void setPayload(JSONObject payload) {
                saved = payload;
            }

            @Override
            public JSONObject getPayload() {
                return saved;
            }
        };
        // "x" matches no registered SDK, and c is never a target, so c never appears in the log.
        HashSet<String> targets = new HashSet<>(Arrays.asList("a", "x"));
        String same = "{\"p\":[1,{\"q\":2}]}";
        TaskQueue queue = new TaskQueue();
        queue.enqueue(new SendEventTask(store, targets, new JSONObject("{\"e\":1}"), 1));
        targets.add("b");
        // The second identical payload is not sent, because it equals the one the data source
        // already holds.
        queue.enqueue(new SendOnceTask(store, targets, new JSONObject(same), 2));
        queue.enqueue(new SendOnceTask(store, targets, new JSONObject(same), 3));
        // Clearing the stored payload lets the same payload go out again at timestamp 4.
        queue.enqueue(new ResetTask(store));
        queue.enqueue(new SendOnceTask(store, targets, new JSONObject(same), 4));
        // Only the nested value changes, from 2 to 3, and that is enough for the payload to count
        // as changed and be sent.
        queue.enqueue(new SendOnceTask(store, targets, new JSONObject("{\"p\":[1,{\"q\":3}]}"), 5));
        // Polls for up to 500 × 10 ms, five seconds, idling the main looper each time so that work
        // posted to it runs.
        for (int i = 0; i < 500 && sent.size() < 7; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList(
                "a event {\"e\":1} 1",
                "a once " + same + " 2", "b once " + same + " 2",
                "a once " + same + " 4", "b once " + same + " 4",
                "a once {\"p\":[1,{\"q\":3}]} 5", "b once {\"p\":[1,{\"q\":3}]} 5"), sent);
    }
}
