/*
 * Checks the rules for registering listeners. The same listener registered twice is told once,
 * null is ignored on register and unregister, every callback runs on the main thread, and an
 * unregistered listener misses later pushes while the others still get them.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushListenerTest {

    @Test
    public void aRegisteredListenerIsToldOnceOnTheMainThreadUntilItIsUnregistered() throws Exception {
        PushTestEnv.RecordingListener listener = new PushTestEnv.RecordingListener();
        PushTestEnv.RecordingListener other = new PushTestEnv.RecordingListener();
        EmPush.registerMessageListener(listener);
        EmPush.registerMessageListener(listener);
        EmPush.registerMessageListener(other);
        EmPush.registerMessageListener(null);

        EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("title", "First")));
        PushTestEnv.awaitNotification();
        // The first notification is cleared because awaitNotification requires exactly one on
        // show.
        PushTestEnv.notificationManager().cancelAll();
        EmPush.unregisterMessageListener(listener);
        EmPush.unregisterMessageListener(null);
        EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("title", "Second")));
        PushTestEnv.awaitNotification();

        // Despite two registrations, listener gets one call for the first push and none for the
        // second.
        assertEquals(List.of("received"), listener.calls);
        assertEquals("First", listener.payloads.get(0).get("title"));
        assertTrue(listener.allOnMainThread);
        assertEquals(List.of("received", "received"), other.calls);
        assertTrue(other.allOnMainThread);
    }
}
