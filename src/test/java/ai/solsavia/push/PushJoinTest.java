/*
 * Checks the shortest path from a push service's payload to a posted notification. The SDK's
 * message is JSON text nested as a string under the "SolsaVia" key, and its title and alert become
 * the notification's title and text.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class PushJoinTest {

    @Test
    public void aPushPayloadPostsANotificationWithItsTitleAndText() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String push = new JSONObject().put("campaign_id", 5).put("title", "Hello").put("alert", "A gift waits").toString();

        EmPush.handleRemoteMessage(new JSONObject().put("SolsaVia", push).toString());

        // The notification may be posted after handleRemoteMessage returns, so the count is polled
        // until it reaches one rather than read once.
        SdkTestEnv.await("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertEquals("A gift waits", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
    }
}
