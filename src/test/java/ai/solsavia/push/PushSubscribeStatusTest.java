/*
 * Checks that "#push_subscribe_status" goes out as a "#user_set" property on the first foreground,
 * and afterwards only when the notification permission changes. Of four foregrounds, notifications
 * are off before the second and back on before the fourth, which gives three statuses; the
 * unchanged third sends none.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class PushSubscribeStatusTest {

    @Test
    public void theStatusIsSentOnTheFirstForegroundAndWhenThePermissionChanges() throws Exception {
        ActivityController<Activity> activity = SdkTestEnv.startSdk();
        PushProvider.getInstance().init();

        toForeground(activity);
        shadowOf(PushTestEnv.notificationManager()).setNotificationsEnabled(false);
        toForeground(activity);
        toForeground(activity);
        shadowOf(PushTestEnv.notificationManager()).setNotificationsEnabled(true);
        toForeground(activity);

        List<String> statuses = new ArrayList<>();
        for (JSONObject props : PushTestEnv.awaitUserSet("#push_subscribe_status", 3)) {
            statuses.add(props.getString("#push_subscribe_status"));
        }
        assertEquals(List.of("opt-in", "unsubscribe", "opt-in"), statuses);
    }

    private static void toForeground(ActivityController<Activity> activity) {
        // Pausing and stopping, then restarting and resuming, takes the activity to the background
        // and back as a new foreground.
        activity.pause().stop();
        activity.restart().resume();
    }
}
