/*
 * Drives one tap for each push type through a tap helper that posts the notification, taps it,
 * runs the main looper and returns whatever activity was started. Types 1, 5 and 6 start an
 * activity and copy the custom JSON into its extras. Type 0 starts nothing and hands the custom
 * data to the listeners as a map. Type 7 opens the notification settings, and types the code does
 * not know start nothing. A RecordingListener is registered before each test and removed after it,
 * so its list holds only that test's calls.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.analytics.ApplicationRef;

/** What a tap does for each of the push's types, with the push's custom data as the started screen's extras. */
@RunWith(RobolectricTestRunner.class)
public class PushClickTypesTest {
    /**
     * Holds a string, an int and a boolean, so the extras checks cover each value type.
     */
    private static final String CUSTOM = "{\"coupon\":\"A1\",\"count\":3,\"vip\":true}";
    private final PushTestEnv.RecordingListener listener = new PushTestEnv.RecordingListener();
    private ComponentName launcher;

    /** An activity the push can name by class. */
    public static class OfferActivity extends Activity {
    }

    @Before
    public void appWithALauncherAndAListener() {
        // Clears the SDK's cached application so this test's own application is used.
        ApplicationRef.applicationRef = null;
        launcher = PushTestEnv.registerLauncher();
        EmPush.registerMessageListener(listener);
    }

    @After
    public void dropTheListener() {
        // Unregistered so a listener from one test records nothing in the next.
        EmPush.unregisterMessageListener(listener);
    }

    /** Taps a posted notification of the payload; gives what the tap started, if anything. */
    private static Intent tap(JSONObject push) throws Exception {
        // Every tapped push gets campaign_id 3 and a title; put changes the passed object and
        // returns it.
        EmPush.handleRemoteMessage(PushTestEnv.message(push.put("campaign_id", 3).put("title", "Tap me")));
        PushTestEnv.tap();
        // Runs the work the tap queued on the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // After any tap the notification is gone.
        assertTrue(shadowOf(PushTestEnv.notificationManager()).getAllNotifications().isEmpty());
        // Null when the tap started nothing.
        return shadowOf(PushTestEnv.app()).getNextStartedActivity();
    }

    private static void assertCustomExtras(Intent intent) {
        assertEquals("A1", intent.getStringExtra("coupon"));
        // count arrives as an int extra and vip as a boolean, not as strings.
        assertEquals(3, intent.getIntExtra("count", 0));
        assertTrue(intent.getBooleanExtra("vip", false));
    }

    @Test
    public void aCustomActionGoesToTheListenersAsAMap() throws Exception {
        // Type 0 starts nothing; instead, a "custom" call comes between clicked and dismissed.
        assertNull(tap(new JSONObject().put("type", 0).put("custom", CUSTOM)));
        assertEquals(List.of("received", "clicked", "custom", "dismissed true"), listener.calls);
        Map<String, ?> custom = listener.payloads.get(2);
        assertEquals("A1", custom.get("coupon"));
        // The JSON number 3 stays an Integer in the map.
        assertEquals(3, custom.get("count"));
    }

    @Test
    public void aDeepLinkOpensItsUrl() throws Exception {
        Intent started = tap(new JSONObject().put("type", 1).put("url", "https://shop.example/offer").put("custom", CUSTOM));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://shop.example/offer"), started.getData());
        assertCustomExtras(started);
        // A deep link with no url starts nothing.
        assertNull(tap(new JSONObject().put("type", 1)));
    }

    @Test
    public void openAppStartsTheLauncher() throws Exception {
        // Type 5 starts the registered launcher and still passes on the custom extras.
        Intent started = tap(new JSONObject().put("type", 5).put("custom", CUSTOM));
        assertEquals(launcher, started.getComponent());
        assertCustomExtras(started);
    }

    @Test
    public void anActivityIsStartedByItsClassOrElseTheApp() throws Exception {
        // Type 6 reads the activity's class name from the url field.
        Intent started = tap(new JSONObject().put("type", 6).put("url", OfferActivity.class.getName()).put("custom", CUSTOM));
        assertEquals(OfferActivity.class.getName(), started.getComponent().getClassName());
        assertCustomExtras(started);
        // A class name that does not exist falls back to the launcher.
        assertEquals(launcher, tap(new JSONObject().put("type", 6).put("url", "com.example.Gone")).getComponent());
    }

    @Test
    public void theNotificationSettingsOpen() throws Exception {
        // Type 7 opens the app's notification settings, the same screen the permission fallback
        // opens.
        Intent started = tap(new JSONObject().put("type", 7));
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
    }

    @Test
    public void anUnknownTypeIsOnlyReported() throws Exception {
        // Type 3 and a push with no type both start nothing.
        assertNull(tap(new JSONObject().put("type", 3)));
        assertNull(tap(new JSONObject()));
        // Each tap still gives received, clicked and dismissed true, with no custom call.
        assertEquals(List.of("received", "clicked", "dismissed true", "received", "clicked", "dismissed true"), listener.calls);
    }
}
