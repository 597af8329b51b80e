package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustStandIn;
import com.appsflyer.AppsFlyerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 16 with the stand-ins in stubs/, Adjust version 5 and AppsFlyer version 6: the map sync ends
 * in their callback parameters / additional data (Adjust's version 4 attempt finds no method and
 * falls back to version 5), and the attribution sync ends in a #user_set with the #utm_* keys
 * (Adjust asked by its version 5 call when no attribution is given). OlderThirdPartySdksTest does
 * the other version of each attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySyncTest {

    static AdjustAttribution attribution(String network, String campaign, String adgroup, String creative) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = network;
        attribution.campaign = campaign;
        attribution.adgroup = adgroup;
        attribution.creative = creative;
        return attribution;
    }

    static void assertUtm(JSONObject props, String source, String campaign, String adset, String ad, String mmp)
            throws Exception {
        assertEquals(source, props.getString("#utm_source"));
        assertEquals(campaign, props.getString("#utm_campaign"));
        assertEquals(adset, props.getString("#utm_adset"));
        assertEquals(ad, props.getString("#utm_ad"));
        assertEquals(mmp, props.getString("#mmp"));
    }

    static List<JSONObject> awaitUserSets(int count) throws Exception {
        SdkTestEnv.await(count + " #user_set", () -> {
            EmAnalytics.flush();
            return Events.all("#user_set").size() >= count;
        });
        return Events.all("#user_set");
    }

    @Test
    public void dataReachesAdjustAndAppsFlyerAndAttributionBecomesUtmUserProperties() throws Exception {
        SdkTestEnv.startSdk();
        EmAnalytics.login("user-9");
        EmAnalytics.track("ids");
        SdkTestEnv.awaitEvent("ids");
        String uid = Events.batchOf("ids").getString("uid");

        Map<String, Object> config = new HashMap<>();
        config.put("level", 3);
        config.put("ssid", "the caller's");
        EmAnalytics.enableThirdPartyDataSync(1 | 2, config);
        assertEquals("the caller's", config.get("ssid"));
        assertEquals(2, config.size());

        Map<String, Object> appsFlyer = AppsFlyerStandIn.additionalData();
        assertEquals(3, appsFlyer.get("level"));
        assertEquals(SdkTestEnv.APP_KEY, appsFlyer.get("appKey"));
        assertEquals(AnalyseManager.getInstance().getSSID(), appsFlyer.get("ssid"));
        assertEquals("user-9", appsFlyer.get("emCdid"));
        assertEquals(uid, appsFlyer.get("emUid"));

        Map<String, String> adjust = AdjustStandIn.globalCallbackParameters();
        assertEquals("3", adjust.get("level"));
        assertEquals(SdkTestEnv.APP_KEY, adjust.get("appKey"));
        assertEquals(AnalyseManager.getInstance().getSSID(), adjust.get("ssid"));
        assertEquals("user-9", adjust.get("emCdid"));
        assertEquals(uid, adjust.get("emUid"));

        // Without a config only the ids go, and only to the source the mask names.
        adjust.clear();
        EmAnalytics.enableThirdPartyDataSync(2);
        assertEquals(4, adjust.size());
        assertFalse(adjust.containsKey("level"));

        // AppsFlyer's conversion data: organic installs set nothing.
        Map<String, Object> organic = new HashMap<>();
        organic.put("af_status", "Organic");
        organic.put("media_source", "should not be sent");
        EmAnalytics.enableConversionDataSync(1, organic);
        Map<String, Object> install = new HashMap<>();
        install.put("af_status", "Non-organic");
        install.put("media_source", "facebook");
        install.put("campaign", "spring");
        install.put("af_ad", "ad-1");
        EmAnalytics.enableConversionDataSync(1, install);

        // Adjust, asked through its version 5 callback: organic first, then a paid install.
        EmAnalytics.enableConversionDataSync(2, null);
        AdjustStandIn.answer(attribution("Google Ads", "winter", "group-1", "creative-1"));
        EmAnalytics.enableConversionDataSync(2, null);
        // An attribution the app already has, with a Facebook install referrer.
        AdjustAttribution facebook = attribution("Facebook Installs", "ignored", null, null);
        facebook.fbInstallReferrer = new JSONObject().put("publisher_platform", "instagram")
                .put("campaign_group_name", "summer").put("campaign_name", "set-1").toString();
        EmAnalytics.enableConversionDataSync(2, facebook);

        List<JSONObject> userSets = awaitUserSets(3);
        assertUtm(userSets.get(0).getJSONObject("props"), "facebook", "spring", "NONE", "ad-1", "af");
        assertUtm(userSets.get(1).getJSONObject("props"), "Google Ads", "winter", "group-1", "creative-1", "aj");
        assertUtm(userSets.get(2).getJSONObject("props"), "instagram", "summer", "set-1", "NONE", "aj");
        assertEquals("user-9", userSets.get(0).getString("cdid"));
        EmAnalytics.track("after_sync");
        SdkTestEnv.awaitEvent("after_sync");
        assertEquals(3, Events.all("#user_set").size());
    }
}
