/*
 * Pins down how a payload becomes a notification. PushNotification is built straight from JSON to
 * check its defaults and parsing. A run of pushes is then handled in strict order to check which
 * are posted, which channel and style they get, and which campaigns stay valid. Last, ManifestInfo
 * is built by reflection to check how meta-data names the icon and colour.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.List;

import ai.solsavia.analyse.core.db.CampaignManager;
import ai.solsavia.sdk.code.R;
import ai.solsavia.testing.SdkTestEnv;
import app.analytics.ApplicationRef;
import app.analytics.ManifestInfo;
import app.analytics.PushNotification;

/** How a payload is read, and which channel, style and icons its notification gets. */
@RunWith(RobolectricTestRunner.class)
public class PushPayloadRulesTest {

    @Before
    public void forgetTheLastTestsApplication() {
        // Cleared so that nothing from the previous test's application is reused in this one.
        ApplicationRef.applicationRef = null;
    }

    @Test
    public void aPayloadIsReadWithDefaultsForWhatItLacks() throws Exception {
        // A payload with no keys falls back to the "SolsaVia" channel named "General", campaign 0,
        // an empty title and no silent flag.
        PushNotification bare = new PushNotification(new JSONObject());
        assertEquals("SolsaVia", bare.getChannelId());
        assertEquals("General", bare.getChannelName());
        assertEquals(Long.valueOf(0), bare.getCampaignId());
        assertEquals("", bare.getTitle());
        assertFalse(bare.getContentAvailable());

        PushNotification full = new PushNotification(new JSONObject().put("campaign_id", "77")
                .put("campaign_expire", 1900000000L).put("channel_id", "news").put("channel_name", "News")
                .put("title", "T").put("alert", "A").put("summary", "S").put("big_image", "b").put("large_icon", "l"));
        // The campaign_id given as the string "77" still reads as the number 77.
        assertEquals(Long.valueOf(77), full.getCampaignId());
        assertEquals(Long.valueOf(1900000000L), full.getCampaignExpire());
        assertEquals("news", full.getChannelId());
        assertEquals("News", full.getChannelName());
        assertEquals(List.of("T", "A", "S", "b", "l"),
                List.of(full.getTitle(), full.getAlert(), full.getSummary(), full.getBigImage(), full.getLargeIcon()));

        // content_available counts only as "1" or the number 1; "true" and 0 do not.
        assertTrue(new PushNotification(new JSONObject().put("content_available", "1")).getContentAvailable());
        assertTrue(new PushNotification(new JSONObject().put("content_available", 1)).getContentAvailable());
        assertFalse(new PushNotification(new JSONObject().put("content_available", "true")).getContentAvailable());
        assertFalse(new PushNotification(new JSONObject().put("content_available", 0)).getContentAvailable());
        // Even two empty payloads get different ids, so one push does not replace another that is
        // on show.
        assertTrue(bare.getNotificationId() != new PushNotification(new JSONObject()).getNotificationId());
    }

    @Test
    public void aPushGetsItsChannelTextStyleAndTheSdksIconAndOnlyLiveCampaignsAreRecorded() throws Exception {
        NotificationManager manager = PushTestEnv.notificationManager();
        PushTestEnv.RecordingListener listener = new PushTestEnv.RecordingListener();
        EmPush.registerMessageListener(listener);
        // A channel the user switched off.
        manager.createNotificationChannel(new NotificationChannel("muted", "Muted", NotificationManager.IMPORTANCE_NONE));
        long now = System.currentTimeMillis() / 1000;

        try (PushTestEnv.InOrder inOrder = new PushTestEnv.InOrder()) {
            // Handled one after another, so when the last is posted the others are done.
            shadowOf(manager).setNotificationsEnabled(false);
            EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("title", "Blocked")));
            // Queued behind the "Blocked" push, so notifications are switched back on only after
            // that push has found them off.
            inOrder.executor.execute(() -> shadowOf(manager).setNotificationsEnabled(true));
            // The muted channel is expected to keep this push from being posted or reaching
            // listeners.
            EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("title", "Muted").put("channel_id", "muted")));
            // An expired campaign is still shown, but its id is not kept among the valid
            // campaigns.
            EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("campaign_id", 21)
                    .put("campaign_expire", now - 10).put("title", "Expired")));
            // A campaign with no expiry is also left out; only 23, which has a future expiry, is
            // kept.
            EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("campaign_id", 22).put("title", "No expiry")));
            EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("campaign_id", 23)
                    .put("campaign_expire", now + 3600).put("title", "Plain").put("alert", "Long text").put("summary", "Sum")));
            // Five pushes give three notifications, because Blocked and Muted post nothing.
            SdkTestEnv.await("three notifications", () -> shadowOf(manager).getAllNotifications().size() == 3);
        }
        // Runs the queued main-thread listener callbacks before their count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("received", "received", "received"), listener.calls);
        Notification plain = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            assertEquals("SolsaVia", notification.getChannelId());
            if ("Plain".equals(notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())) {
                plain = notification;
            }
        }
        assertEquals("General", manager.getNotificationChannel("SolsaVia").getName());
        // With a summary present, the notification takes BigTextStyle, and its big title, big text
        // and summary text come from title, alert and summary.
        assertEquals(NotificationCompat.BigTextStyle.class.getName(), plain.extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE));
        assertEquals("Plain", plain.extras.getCharSequence(NotificationCompat.EXTRA_TITLE_BIG).toString());
        assertEquals("Long text", plain.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        assertEquals("Sum", plain.extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT).toString());
        assertNull(plain.getLargeIcon());
        // No icon or colour in the app's manifest: the SDK's own icon and the system's colour.
        assertEquals(R.mipmap.em_notification_small_icon, plain.getSmallIcon().getResId());
        assertEquals(Notification.COLOR_DEFAULT, plain.color);
        assertEquals(List.of(23L), CampaignManager.getValidCampaigns());
    }

    /** The manifest as a new ManifestInfo reads it; the SDK reads it once, at its first notification. */
    private static ManifestInfo readManifest(Object smallIcon, Object accentColor) throws Exception {
        PushTestEnv.putMetaData("ai.solsavia.sdk.SMALL_ICON", smallIcon);
        PushTestEnv.putMetaData("ai.solsavia.sdk.ACCENT_COLOR", accentColor);
        // getDeclaredConstructor with setAccessible reaches the constructor whatever its access,
        // so each call makes a fresh read of the meta-data just set.
        Constructor<ManifestInfo> constructor = ManifestInfo.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void theManifestNamesTheIconByResourceOrMipmapNameAndTheColourAsNumberOrHex() throws Exception {
        // An Integer is stored with putInt, so the icon is a resource id and the colour a plain
        // ARGB number.
        ManifestInfo byResource = readManifest(android.R.drawable.star_on, 0xFF112233);
        assertEquals(Integer.valueOf(android.R.drawable.star_on), byResource.getSmallIcon());
        assertEquals(Integer.valueOf(0xFF112233), byResource.getAccentColor());

        // Strings are stored as text: the icon name is looked up as a mipmap, and hex without "#"
        // is parsed as ARGB.
        ManifestInfo byName = readManifest("em_notification_small_icon", "FF336699");
        assertEquals(Integer.valueOf(R.mipmap.em_notification_small_icon), byName.getSmallIcon());
        assertEquals(Integer.valueOf(0xFF336699), byName.getAccentColor());

        // An unknown name gives 0 and a "#" colour none: the SDK's icon and the system's colour.
        ManifestInfo unknown = readManifest("no_such_icon", "#FF336699");
        assertEquals(Integer.valueOf(0), unknown.getSmallIcon());
        assertNull(unknown.getAccentColor());
    }
}
