/*
 * Checks that an auto-track mask turns on only the types it names. With lifecycle and click set,
 * the click reaches the server while the screen view never does. Enabling the same mask twice must
 * still send exactly one #app_start, and that start must be a cold one, with
 * #resume_from_background 0.
 */
package ai.solsavia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventTypeValue;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeAutoTrackTest {

    @Test
    public void aMaskEnablesItsTypesAndSendsAppStartOnce() throws Exception {
        SdkTestEnv.server();
        EmSDKBridge.init(SdkTestEnv.APP_KEY);
        int mask = AutoTrackEventTypeValue.TRACK_LIFECYCLE | AutoTrackEventTypeValue.TRACK_CLICK;
        EmSDKBridge.enableAutoTrack(mask);
        // This repeats the same mask, and the count check below expects it to add no second
        // #app_start.
        EmSDKBridge.enableAutoTrack(mask);
        EmSDKBridge.autoTrack(AutoTrackEventTypeValue.TRACK_SCREEN_VIEW, "#app_page_view", new JSONObject());
        EmSDKBridge.autoTrack(AutoTrackEventTypeValue.TRACK_CLICK, "#app_click", new JSONObject("{\"button\":\"play\"}"));

        assertEquals("play", SdkTestEnv.awaitEvent("#app_click").getJSONObject("props").getString("button"));
        assertEquals(0, SdkTestEnv.find("#app_start").getJSONObject("props").getInt("#resume_from_background"));
        assertEquals(1, SdkTestEnv.received().stream().filter(e -> "#app_start".equals(e.optString("eid"))).count());
        assertNull(SdkTestEnv.find("#app_page_view"));
    }
}
