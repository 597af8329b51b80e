/*
 * Checks which payload forms the SDK takes as its own, and that each accepted form is handled end
 * to end. Accepted forms are JSON text, a JSONObject, a Map, a Firebase RemoteMessage and a Huawei
 * RemoteMessage, each holding a non-empty string under "SolsaVia". Everything else is rejected,
 * including empty values, invalid JSON, null, other types and lists. The second test feeds foreign
 * payloads first, then expects exactly one notification for each accepted form.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The payload forms a push service hands over, and which of them carry the SDK's message. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageFormsTest {

    /**
     * Builds a Firebase message with a single data entry, so that its key alone decides whether
     * the message is the SDK's.
     */
    private static com.google.firebase.messaging.RemoteMessage firebase(String key, String value) {
        return new com.google.firebase.messaging.RemoteMessage.Builder("sender@fcm.googleapis.com").addData(key, value).build();
    }

    @Test
    public void isEmPushMessageAcceptsEachFormThatCarriesTheMessage() throws Exception {
        String push = new JSONObject().put("title", "Hi").toString();
        String message = new JSONObject().put("SolsaVia", push).toString();

        assertTrue(EmPush.isEmPushMessage(message));
        assertTrue(EmPush.isEmPushMessage(new JSONObject(message)));
        assertTrue(EmPush.isEmPushMessage(Map.of("SolsaVia", push)));
        assertTrue(EmPush.isEmPushMessage(firebase("SolsaVia", push)));
        // The Huawei form wraps the whole outer JSON text, unlike the Firebase form, which holds
        // the key as a data entry.
        assertTrue(EmPush.isEmPushMessage(new com.huawei.hms.push.RemoteMessage(message)));

        String other = new JSONObject().put("title", "Hi").toString();
        assertFalse(EmPush.isEmPushMessage(other));
        // An empty string under the key does not count as a message.
        assertFalse(EmPush.isEmPushMessage(new JSONObject().put("SolsaVia", "").toString()));
        assertFalse(EmPush.isEmPushMessage("{}"));
        assertFalse(EmPush.isEmPushMessage("not json"));
        assertFalse(EmPush.isEmPushMessage(""));
        assertFalse(EmPush.isEmPushMessage(null));
        assertFalse(EmPush.isEmPushMessage(new JSONObject(other)));
        assertFalse(EmPush.isEmPushMessage(Map.of("title", "Hi")));
        assertFalse(EmPush.isEmPushMessage(Map.of("SolsaVia", "")));
        assertFalse(EmPush.isEmPushMessage(firebase("title", "Hi")));
        assertFalse(EmPush.isEmPushMessage(new com.huawei.hms.push.RemoteMessage(other)));
        // A Huawei message built from null is rejected rather than throwing.
        assertFalse(EmPush.isEmPushMessage(new com.huawei.hms.push.RemoteMessage(null)));
        assertFalse(EmPush.isEmPushMessage(42));
        assertFalse(EmPush.isEmPushMessage(List.of(message)));
    }

    @Test
    public void eachAcceptedFormPostsItsNotificationAndOtherPayloadsPostNone() throws Exception {
        List<Object> forms = new ArrayList<>();
        forms.add(PushTestEnv.message(new JSONObject().put("title", "String")));
        forms.add(new JSONObject(PushTestEnv.message(new JSONObject().put("title", "JSONObject"))));
        forms.add(Map.of("SolsaVia", new JSONObject().put("title", "Map").toString()));
        forms.add(firebase("SolsaVia", new JSONObject().put("title", "Firebase").toString()));
        forms.add(new com.huawei.hms.push.RemoteMessage(PushTestEnv.message(new JSONObject().put("title", "Huawei"))));

        // Neither of these is the SDK's message; had either posted, awaitNotification would find
        // two notifications and fail.
        EmPush.handleRemoteMessage(new JSONObject().put("title", "not ours").toString());
        EmPush.handleRemoteMessage(42);
        List<String> titles = new ArrayList<>();
        for (Object form : forms) {
            EmPush.handleRemoteMessage(form);
            Notification notification = PushTestEnv.awaitNotification();
            titles.add(notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
            // Cleared on each round so that the next wait sees only the next form's notification.
            PushTestEnv.notificationManager().cancelAll();
        }
        assertEquals(List.of("String", "JSONObject", "Map", "Firebase", "Huawei"), titles);
    }
}
