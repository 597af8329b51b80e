/*
 * Exercises the bridge's analytics calls as a game would, after it has started the SDK through
 * EmSDKBridge.init. Each effect is checked on the events the server receives, or on the SDK's
 * singletons. Setup runs the start only while InitManager reports uninitialised, so the first test
 * to run pays for startup and the rest reuse it. Results are read back with awaitEvent, which
 * waits for an event by name and, when given one, by a property it must carry.
 */
package ai.solsavia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.testing.SdkTestEnv;

/** A Unity game's calls through the bridge, after the game has started the SDK with it. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    @Before
    public void startThroughTheBridge() {
        SdkTestEnv.server();
        if (!InitManager.getInstance().isInit()) {
            // The lifecycle callback is registered before init, and an activity goes through setup
            // afterwards. The loop then polls until the asynchronous init reports done.
            LifecycleManager.registerLifecycleCallback(ContextUtils.getApplication());
            EmSDKBridge.init(SdkTestEnv.APP_KEY);
            Robolectric.buildActivity(Activity.class).setup();
            SdkTestEnv.await("init", () -> InitManager.getInstance().isInit());
        }
    }

    /**
     * optJSONObject returns null instead of throwing when the awaited event has no props, so a
     * missing props fails at the caller's getter.
     */
    private static JSONObject props(String eid) throws Exception {
        return SdkTestEnv.awaitEvent(eid).optJSONObject("props");
    }

    @Test
    public void initLogSwitchVersionAndFlush() throws Exception {
        // The switch is read back through LogSettingsKt and then turned off again, so the tests
        // that follow run without debug logging.
        EmSDKBridge.setLogEnable(true);
        assertTrue(LogSettingsKt.isDebugEnabled());
        EmSDKBridge.setLogEnable(false);
        assertEquals("1.4.2", EmSDKBridge.getSDKVersion());
        EmSDKBridge.track("bridge_started");
        // Each poll flushes, because a tracked event can wait in the SDK's queue until a flush
        // sends it.
        SdkTestEnv.await("flushed event", () -> {
            EmSDKBridge.flush();
            return SdkTestEnv.find("bridge_started") != null;
        });
    }

    @Test
    public void tracksEventsRevenueAndTimedEvents() throws Exception {
        EmSDKBridge.track("quest_done", new JSONObject("{\"quest\":\"dragon\"}"));
        // trackRevenue sends an event named by its first argument, with the amount under
        // #em_revenue. trackIAP sends an #iap event that carries #currency.
        EmSDKBridge.trackRevenue("gem_pack", 4.99, "USD");
        EmSDKBridge.trackIAP(1.99, "EUR");
        // timeEvent starts a timer for boss_fight. The real three-second sleep before tracking it
        // must show as #duration 3.0 within 0.01, so the duration is measured in seconds.
        EmSDKBridge.timeEvent("boss_fight");
        SystemClock.sleep(Duration.ofSeconds(3).toMillis());
        EmSDKBridge.track("boss_fight");

        assertEquals("dragon", props("quest_done").getString("quest"));
        assertEquals(4.99, props("gem_pack").getDouble("#em_revenue"), 0);
        assertEquals("EUR", props("#iap").getString("#currency"));
        assertEquals(3.0, props("boss_fight").getDouble("#duration"), 0.01);

        // Orientation tracking is checked through the detector that AnalyseManager holds: present
        // once enabled, and null again once disabled.
        EmSDKBridge.enableTrackScreenOrientation(true);
        assertNotNull(AnalyseManager.getInstance().getOrientationDetector());
        EmSDKBridge.enableTrackScreenOrientation(false);
        assertNull(AnalyseManager.getInstance().getOrientationDetector());
    }

    @Test
    public void userAndAdRevenueComeFromJsonText() throws Exception {
        // trackUser parses JSON text. first_name and email are sent with a # prefix, while the
        // gender value given here must not appear at all.
        EmSDKBridge.trackUser("{\"first_name\":\"Ada\",\"email\":\"ada@example.com\",\"gender\":\"x\",\"phone\":\"555\"}");
        JSONObject user = SdkTestEnv.awaitEvent("#user_set", "#first_name").getJSONObject("props");
        assertEquals("Ada", user.getString("#first_name"));
        assertEquals("ada@example.com", user.getString("#email"));
        assertFalse(user.has("#gender"));

        // A revenue that is not a number sends nothing; a good one sends every field read.
        EmSDKBridge.trackAdRevenue("{\"ad_mediation\":\"bad\",\"revenue\":\"lots\"}");
        EmSDKBridge.trackAdRevenue("{\"ad_mediation\":\"max\",\"revenue\":0.02,\"currency\":\"USD\",\"ad_unitId\":\"u1\","
                + "\"ad_format\":\"banner\",\"ad_network\":\"net\",\"ad_placement_id\":\"p1\",\"ad_instance_id\":\"i1\","
                + "\"ad_instance_name\":\"n1\",\"ad_precision\":\"exact\",\"extra_properties\":{\"slot\":2}}");
        // props waits for the valid call's event. The count below then shows that the call with
        // text revenue sent no #ad_impr at all. ad_unitId arrives as #ad_unit_id, and
        // extra_properties are merged flat into props, as slot shows.
        JSONObject ad = props("#ad_impr");
        assertEquals("max", ad.getString("#ad_mediation"));
        assertEquals("u1", ad.getString("#ad_unit_id"));
        assertEquals("exact", ad.getString("#ad_precision"));
        assertEquals(2, ad.getInt("slot"));
        long adEvents = SdkTestEnv.received().stream().filter(e -> "#ad_impr".equals(e.optString("eid"))).count();
        assertEquals(1, adEvents);
    }

    @Test
    public void superPropertiesGoInAndOutAsJsonText() throws Exception {
        // Storage is asynchronous, so each step polls getSuperProperties. It returns the
        // properties as JSON text, and null once none are left.
        EmSDKBridge.setSuperProperties(new JSONObject("{\"vip\":true,\"tier\":2}"));
        SdkTestEnv.await("stored", () -> EmSDKBridge.getSuperProperties() != null);
        // The comparison is made on text, so the stored properties must render in the same key
        // order as a fresh JSONObject parsed from the same input.
        assertEquals(new JSONObject("{\"vip\":true,\"tier\":2}").toString(), EmSDKBridge.getSuperProperties());
        EmSDKBridge.unsetSuperProperty("tier");
        SdkTestEnv.await("unset", () -> !EmSDKBridge.getSuperProperties().contains("tier"));
        EmSDKBridge.clearSuperProperties();
        SdkTestEnv.await("cleared", () -> EmSDKBridge.getSuperProperties() == null);
    }

    @Test
    public void identityAndProfileCalls() throws Exception {
        // login must put player-1 in the event's cdid, and the later logout must send #user_logout
        // without a cdid.
        EmSDKBridge.login("player-1");
        assertEquals("player-1", SdkTestEnv.awaitEvent("#user_login").getString("cdid"));
        EmSDKBridge.signup("google");
        EmSDKBridge.userSet(new JSONObject("{\"level\":7}"));
        EmSDKBridge.userSetOnce(new JSONObject("{\"first_seen\":\"today\"}"));
        // userAdd must keep only numeric values and userAppend only array values, so name and bad
        // are dropped. The exact props strings below check this.
        EmSDKBridge.userAdd("{\"coins\":50,\"name\":\"not a number\"}");
        EmSDKBridge.userAppend("{\"items\":[\"sword\",\"shield\"],\"bad\":3}");
        EmSDKBridge.userUniqAppend("{\"badges\":[\"first_win\"]}");
        EmSDKBridge.userUnset("level");
        EmSDKBridge.userDelete();
        EmSDKBridge.logout();

        assertEquals("google", props("#user_signup").getString("#signup_type"));
        assertEquals(7, SdkTestEnv.awaitEvent("#user_set", "level").getJSONObject("props").getInt("level"));
        assertEquals("today", props("#user_set_once").getString("first_seen"));
        assertEquals("{\"coins\":50}", props("#user_add").toString());
        assertEquals("{\"items\":[\"sword\",\"shield\"]}", props("#user_append").toString());
        assertEquals("first_win", props("#user_uniq_append").getJSONArray("badges").getString(0));
        // userUnset is expected to send the unset key with the value 0.
        assertEquals(0, props("#user_unset").getInt("level"));
        assertNotNull(SdkTestEnv.awaitEvent("#user_del"));
        assertFalse(SdkTestEnv.awaitEvent("#user_logout").has("cdid"));
    }

    @Test
    public void theGamesListenerBlocksOrRewritesAutoTrackedEvents() throws Exception {
        List<String> seen = new ArrayList<>();
        // The listener returns two strings. The first is "true" or "false" for whether to send the
        // event, and the second is JSON text that replaces its properties. So the click is
        // dropped, and the page view arrives with level 9 and without page.
        EmSDKBridge.setTrackEventListener((eventType, eventName, properties) -> {
            seen.add(eventType + " " + eventName);
            return "#app_click".equals(eventName) ? new String[]{"false", ""} : new String[]{"true", "{\"level\":9}"};
        });
        // The event type reaches the listener as the int given here, and the seen list records it
        // as "8 #app_click".
        EmSDKBridge.autoTrack(8, "#app_click", new JSONObject("{\"button\":\"play\"}"));
        EmSDKBridge.autoTrack(4, "#app_page_view", new JSONObject("{\"page\":\"menu\"}"));

        JSONObject view = SdkTestEnv.awaitEvent("#app_page_view", "level").getJSONObject("props");
        assertEquals(9, view.getInt("level"));
        assertNull(SdkTestEnv.find("#app_page_view", "page"));
        assertTrue(seen.contains("8 #app_click"));
        assertNull(SdkTestEnv.find("#app_click"));
        EmSDKBridge.setTrackEventListener(null);
    }
}
