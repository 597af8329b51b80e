/*
 * Takes one silent push and one shown push through the started SDK. The small icon and accent
 * colour come from manifest meta-data, and the channel, texts and images come from the payload.
 * The silent push, with content_available "1", posts nothing and reaches listeners only as
 * "silent", yet both pushes send "#notification_received". After that come the shown push's tap
 * and dismiss intents, and a later event is expected to carry only the shown campaign in
 * "#push_cids".
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.push.components.PushActionActivity;
import ai.solsavia.push.components.PushActionReceiver;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void aPushIsPostedAsTheAppConfiguredItAndASilentOneOnlyTellsListeners() throws Exception {
        // The meta-data must be in place before the first notification, because the manifest is
        // read at that point.
        PushTestEnv.putMetaData("ai.solsavia.sdk.SMALL_ICON", android.R.drawable.star_on);
        PushTestEnv.putMetaData("ai.solsavia.sdk.ACCENT_COLOR", "FF336699");
        SdkTestEnv.startSdk();
        PushTestEnv.RecordingListener listener = new PushTestEnv.RecordingListener();
        EmPush.registerMessageListener(listener);
        // Expiry is in seconds and lies an hour ahead, so both campaigns are live.
        long expire = System.currentTimeMillis() / 1000 + 3600;

        EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("campaign_id", 6)
                .put("campaign_expire", expire).put("content_available", "1").put("title", "Sync")));
        // Waiting for the silent push's event first keeps it ahead of the shown push in the event
        // and listener order checked below.
        SdkTestEnv.awaitEvent("#notification_received");
        JSONObject push = new JSONObject().put("campaign_id", 5).put("campaign_expire", expire)
                .put("title", "<b>Hello</b>").put("alert", "A gift waits").put("summary", "Gifts")
                .put("channel_id", "offers").put("channel_name", "Offers")
                .put("big_image", "ic_dialog_info").put("large_icon", "ic_dialog_alert");
        EmPush.handleRemoteMessage(PushTestEnv.message(push));

        Notification notification = PushTestEnv.awaitNotification();
        assertEquals("offers", notification.getChannelId());
        assertEquals("Offers", PushTestEnv.notificationManager().getNotificationChannel("offers").getName());
        // The "<b>" tags are gone from the title extra, while listeners get the raw string, as
        // checked further down.
        assertEquals("Hello", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertEquals("A gift waits", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals("A gift waits", notification.tickerText.toString());
        assertEquals("Gifts", notification.extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT).toString());
        // big_image and large_icon name platform drawables, which are expected to become the
        // picture and the large icon.
        assertNotNull(notification.extras.getParcelable(NotificationCompat.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        // The hex text "FF336699" from the meta-data is read as an ARGB colour.
        assertEquals(0xFF336699, notification.color);

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushActionActivity.class.getName(), open.getComponent().getClassName());
        // A tap opens PushActionActivity with the raw payload text and an id that matches the
        // posted notification.
        assertEquals(push.toString(), open.getStringExtra("payload_data"));
        assertEquals(shadowOf(PushTestEnv.notificationManager()).getAllNotifications().get(0),
                shadowOf(PushTestEnv.notificationManager()).getNotification(open.getIntExtra("notification_id", 0)));
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        // A swipe broadcasts "em_dismiss_action" to PushActionReceiver with the same payload text.
        assertTrue(shadowOf(notification.deleteIntent).isBroadcast());
        assertEquals(PushActionReceiver.class.getName(), dismiss.getComponent().getClassName());
        assertEquals("em_dismiss_action", dismiss.getAction());
        assertEquals(push.toString(), dismiss.getStringExtra("payload_data"));

        List<JSONObject> received = SdkTestEnv.awaitEvents("#notification_received", 2);
        assertEquals("6", received.get(0).getJSONObject("props").getString("#campaign_id"));
        assertEquals("5", received.get(1).getJSONObject("props").getString("#campaign_id"));
        SdkTestEnv.await("listeners", () -> listener.calls.size() == 2);
        assertEquals(List.of("silent", "received"), listener.calls);
        assertEquals("Sync", listener.payloads.get(0).get("title"));
        assertEquals("<b>Hello</b>", listener.payloads.get(1).get("title"));
        // The shown push's campaign is recorded, so later events carry it; a silent one's is not.
        EmAnalytics.track("level_up", new JSONObject());
        JSONArray cids = SdkTestEnv.awaitEvent("level_up").getJSONObject("props").getJSONArray("#push_cids");
        assertEquals("[\"5\"]", cids.toString());
    }
}
