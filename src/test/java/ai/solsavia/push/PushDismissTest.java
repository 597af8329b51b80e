/*
 * Checks that swiping a shown push away reports it in two ways: as a "#notification_dismissed"
 * analytics event carrying the campaign and journey ids, and as a listener callback. The SDK is
 * started first so that events are recorded, and the notification is awaited before its delete
 * intent is sent.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class PushDismissTest {

    @Test
    public void swipingANotificationAwayReportsItDismissed() throws Exception {
        SdkTestEnv.startSdk();
        PushTestEnv.RecordingListener listener = new PushTestEnv.RecordingListener();
        EmPush.registerMessageListener(listener);
        EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("campaign_id", 9).put("title", "Bye")
                .put("journey_id", 3).put("trigger_id", 0)));
        Notification notification = PushTestEnv.awaitNotification();

        // The system sends the delete intent when the user swipes the notification away.
        notification.deleteIntent.send();

        JSONObject props = SdkTestEnv.awaitEvent("#notification_dismissed").getJSONObject("props");
        assertEquals("9", props.getString("#campaign_id"));
        assertEquals("3", props.getString("#journey_id"));
        // The trigger_id of 0 is expected to be left out of the event, while the non-zero ids
        // arrive as strings.
        assertTrue(!props.has("#trigger_id"));
        SdkTestEnv.await("listeners", () -> listener.calls.size() == 2);
        // The receive callback comes first, and then the dismiss callback with isClearAll false,
        // since only a single notification was swiped.
        assertEquals(List.of("received", "dismissed false"), listener.calls);
        assertEquals("Bye", listener.payloads.get(1).get("title"));
    }
}
