package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustStandIn;
import com.appsflyer.AppsFlyerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.solsavia.testing.Events;
import ai.solsavia.testing.OlderSdks;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 16 with the older versions, Adjust 4 and AppsFlyer 5 (src/test/older-sdks): Adjust's
 * version 4 calls are taken first (session callback parameters, getAttribution()), and AppsFlyer's
 * version 6 attempt finds no setAdditionalData(Map) and falls back to the version 5
 * setAdditionalData(HashMap). The syncs run from ConversionDataSyncer, the point where
 * AnalyseManager hands them the data, as the older stand-ins' loader has it.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderThirdPartySdksTest {
    private static final String SYNCER = "app.analytics.ConversionDataSyncer";

    @Test
    public void adjust4AndAppsFlyer5GetTheDataThroughTheirOwnCalls() throws Exception {
        SdkTestEnv.startSdk();
        OlderSdks older = OlderSdks.load();
        Class<?>[] mapSync = {int.class, Map.class};
        Class<?>[] dataSync = {int.class, Object.class};

        Map<String, Object> data = new HashMap<>();
        data.put("level", 3);
        data.put("note", null);
        older.call(SYNCER, "syncConversionMap", mapSync, 2, data);
        @SuppressWarnings("unchecked")
        Map<String, String> session = (Map<String, String>) older.field("com.adjust.sdk.Adjust", "sessionCallbackParameters").get(null);
        assertEquals("3", session.get("level"));
        assertEquals("null", session.get("note"));
        assertEquals(2, session.size());

        older.call(SYNCER, "syncConversionMap", mapSync, 1, data);
        Object appsFlyer = older.call("com.appsflyer.AppsFlyerLib", "getInstance", new Class<?>[0]);
        @SuppressWarnings("unchecked")
        Map<String, Object> additional = (Map<String, Object>) older.field("com.appsflyer.AppsFlyerLib", "additionalData").get(appsFlyer);
        assertEquals(data, additional);

        // getAttribution() with nothing to tell sets nothing; with a paid install, the #utm_* keys.
        older.call(SYNCER, "syncConversionData", dataSync, 2, null);
        older.field("com.adjust.sdk.Adjust", "attribution")
                .set(null, ThirdPartySyncTest.attribution("Unity Ads", "autumn", "group-2", ""));
        older.call(SYNCER, "syncConversionData", dataSync, 2, null);
        List<JSONObject> userSets = ThirdPartySyncTest.awaitUserSets(1);
        ThirdPartySyncTest.assertUtm(userSets.get(0).getJSONObject("props"), "Unity Ads", "autumn", "group-2", "NONE", "aj");
        EmAnalytics.track("after_sync");
        SdkTestEnv.awaitEvent("after_sync");
        assertEquals(1, Events.all("#user_set").size());

        // The newer stand-ins on the build's class path were never called.
        assertTrue(AdjustStandIn.globalCallbackParameters().isEmpty());
        assertTrue(AppsFlyerStandIn.additionalData().isEmpty());
    }
}
