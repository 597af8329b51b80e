/*
 * Registers lifecycle callbacks and lifecycle auto-tracking before init, so opening an activity
 * produces #app_start while the SDK has no config yet. The event is held in InAppTriggerHelper's
 * white-list map and no in-app request goes out. After init with the in-app app key, the held
 * event is matched against the init reply's campaigns and sent in one /iam/nc request for campaign
 * 56. It is then removed from the map, and its message page loads.
 */
package ai.solsavia.push.iam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.iam.InAppTriggerHelper;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

/** Job 1: the init reply's in-app config is loaded, and an app start before init is replayed after it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppConfigJobTest {

    @Test
    public void anAppStartBeforeInitIsHeldThenMatchedAgainstTheInitReplysCampaigns() throws Exception {
        SdkTestEnv.server();
        LifecycleManager.registerLifecycleCallback(ContextUtils.getApplication());
        EmAnalytics.enableAutoTrack(Collections.singletonList(EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE));
        Robolectric.buildActivity(Activity.class).setup();
        // Waiting on the map, not on a request, shows the event was kept rather than dropped or
        // sent early.
        SdkTestEnv.await("#app_start held", () -> InAppTriggerHelper.getWhiteListEvents().containsKey("#app_start"));
        assertTrue(InAppKit.requests().isEmpty());

        // Init happens only now, after the event is held, so the replay comes from the held copy
        // and not from a fresh app start.
        EmAnalytics.init(InAppKit.APP_KEY);
        SdkTestEnv.await("init", () -> InitManager.getInstance().isInit());

        // Campaign 56 of the init reply's "iam" waits for #app_start.
        WebView page = InAppKit.awaitPage(1);
        assertEquals("https://b.sdk.example/welcome/", InAppKit.baseUrl(page));
        assertEquals(1, InAppKit.requests().size());
        JSONObject request = InAppKit.requests().get(0);
        assertEquals("/iam/nc", request.getString("path"));
        assertEquals("id=56", request.getString("query"));
        assertEquals("#app_start", request.getJSONObject("body").getJSONArray("events").getJSONObject(0).getString("eid"));
        assertFalse(InAppTriggerHelper.getWhiteListEvents().containsKey("#app_start"));
    }
}
