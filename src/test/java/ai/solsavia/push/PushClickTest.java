/*
 * Runs two pushes end to end through a started SDK: EmPush.handleRemoteMessage posts each one as a
 * notification, and PushTestEnv.tap opens PushActionActivity for it. The first push, a deep link,
 * shows the started intent, the removed notification, the clicked and dismissed events and the
 * order of listener calls. The second carries iam_preview_id and shows the launcher being started
 * and the in-app message page loading into a WebView. RecordingWebView is installed as a shadow so
 * the test can get that page through RecordingWebView.last().
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import ai.solsavia.push.components.PushActionActivity;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PushClickTest {

    @Test
    public void aTapRunsThePushsActionAndAPreviewPushShowsTheInAppMessage() throws Exception {
        // The launcher is registered first, since the preview push later opens it.
        ComponentName launcher = PushTestEnv.registerLauncher();
        ActivityController<Activity> host = SdkTestEnv.startSdk();
        PushTestEnv.RecordingListener listener = new PushTestEnv.RecordingListener();
        EmPush.registerMessageListener(listener);

        // type 1 with a url is a deep link, and custom is a JSON string whose keys become extras
        // of the started intent.
        EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("campaign_id", 7).put("title", "Shop")
                .put("type", 1).put("url", "game://shop").put("custom", "{\"coupon\":\"A1\"}")));
        ActivityController<PushActionActivity> tapped = PushTestEnv.tap();

        // PushActionActivity finishes itself once it has acted.
        assertTrue(tapped.get().isFinishing());
        Intent deepLink = shadowOf(PushTestEnv.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals(Uri.parse("game://shop"), deepLink.getData());
        // The coupon from custom comes through as a string extra.
        assertEquals("A1", deepLink.getStringExtra("coupon"));
        // The tap removes the posted notification.
        assertTrue(shadowOf(PushTestEnv.notificationManager()).getAllNotifications().isEmpty());
        // The int campaign_id 7 is recorded as the string "7" under #campaign_id, in both the
        // clicked and the dismissed event.
        assertEquals("7", SdkTestEnv.awaitEvent("#notification_clicked").getJSONObject("props").getString("#campaign_id"));
        assertEquals("7", SdkTestEnv.awaitEvent("#notification_dismissed").getJSONObject("props").getString("#campaign_id"));
        // Listener calls may arrive after tap returns, so the test waits until all three are in
        // before checking them.
        SdkTestEnv.await("listeners", () -> listener.calls.size() == 3);
        assertEquals(List.of("received", "clicked", "dismissed true"), listener.calls);
        // The second payload, the click's, carries the push title.
        assertEquals("Shop", listener.payloads.get(1).get("title"));

        // A preview push opens the app, and the in-app message comes from the server.
        EmPush.handleRemoteMessage(PushTestEnv.message(new JSONObject().put("campaign_id", 8).put("title", "Preview")
                .put("iam_preview_id", "12")));
        PushTestEnv.tap().pause().stop().destroy();
        // A preview push starts the launcher component.
        assertEquals(launcher, shadowOf(PushTestEnv.app()).getNextStartedActivity().getComponent());
        // The page is awaited only after the host has been paused and resumed again.
        host.pause().resume();
        // The page loads asynchronously, so the test waits until a WebView exists and has data
        // loaded into it.
        SdkTestEnv.await("preview page", () -> RecordingWebView.last() != null
                && shadowOf(RecordingWebView.last()).getLastLoadDataWithBaseURL() != null);
        WebView page = RecordingWebView.last();
        // The loaded HTML holds the preview message's text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Level up!"));
    }
}
