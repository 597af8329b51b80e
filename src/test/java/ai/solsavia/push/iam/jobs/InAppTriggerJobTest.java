package ai.solsavia.push.iam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 2: an event whose name and filters match campaigns makes one /iam/nc request for all of
 * them, and the reply becomes a message after its delay, but not on a dndp screen unless its
 * campaign has iggdnd 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppTriggerJobTest {

    @Test
    public void aMatchingEventAsksOnceForAllMatchedCampaignsAndShowsTheReplyAfterItsDelay() throws Exception {
        ActivityController<Activity> main = SdkTestEnv.startSdk(InAppKit.APP_KEY);

        // purchase: 71 wants amount >= 100 AND currency EUR or USD, 72 $os android OR a huge
        // amount, 73 a negative amount.
        EmAnalytics.track("purchase", new JSONObject().put("amount", 50).put("currency", "EUR"));
        SdkTestEnv.await("request", () -> InAppKit.requests().size() == 1);
        assertEquals("id=72", InAppKit.requests().get(0).getString("query"));

        EmAnalytics.track("purchase", new JSONObject().put("amount", 150).put("currency", "EUR"));
        SdkTestEnv.await("request", () -> InAppKit.requests().size() == 2);
        JSONObject request = InAppKit.requests().get(1);
        assertEquals("POST", request.getString("method"));
        assertEquals("id=71,72", request.getString("query"));
        JSONObject event = request.getJSONObject("body").getJSONArray("events").getJSONObject(0);
        assertEquals("purchase", event.getString("eid"));
        assertEquals(150, event.getJSONObject("props").getInt("amount"));
        assertTrue(request.getJSONObject("body").has("uid"));

        // Message 71 has a delay of 3 s.
        SdkTestEnv.await("controller", () -> InAppKit.webViews().size() == 1);
        WebView page = InAppKit.webViews().get(0);
        InAppKit.advance(2900);
        assertNull(shadowOf(page).getLastLoadDataWithBaseURL());
        InAppKit.advance(100);
        assertEquals("https://b.sdk.example/purchase/", InAppKit.baseUrl(page));
        InAppKit.finishLoading(page);
        assertTrue(page.isAttachedToWindow());
        InAppKit.pressBack(page);
        InAppKit.advance(300);

        // On a screen the config lists in dndp the message is not shown.
        main.pause();
        Robolectric.buildActivity(InAppKit.CheckoutActivity.class).setup();
        EmAnalytics.track("purchase", new JSONObject().put("amount", 150).put("currency", "USD"));
        SdkTestEnv.await("controller", () -> InAppKit.webViews().size() == 2);
        WebView blocked = InAppKit.webViews().get(1);
        InAppKit.advance(3000);
        assertNull(shadowOf(blocked).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(blocked).wasDestroyCalled());
        // Campaign 81 has iggdnd 1: it shows on any screen.
        EmAnalytics.track("open_offer", null);
        WebView anyScreen = InAppKit.awaitPage(3);
        InAppKit.finishLoading(anyScreen);
        assertTrue(anyScreen.isAttachedToWindow());
    }
}
