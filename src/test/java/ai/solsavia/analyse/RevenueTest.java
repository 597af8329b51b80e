/*
 * Starts the SDK, sends one in-app purchase, three product revenue calls and two ad impressions,
 * and checks the properties each accepted event carries when the server receives it. Calls that
 * must be refused are made before an accepted one, and the refused names are looked up only after
 * that accepted event has been awaited. Both ad impressions are collected in one poll that flushes
 * until two have arrived.
 */
package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;

/** Job 10: trackIAP, trackRevenue, trackAdRevenue and EmAdRevenue.track reach the server. */
@RunWith(RobolectricTestRunner.class)
public class RevenueTest {

    @Test
    public void purchasesAndAdImpressionsReachTheServerWithTheirRevenueKeys() throws Exception {
        SdkTestEnv.startSdk();

        // The SDK's own keys win over a caller's '#' keys, which are dropped.
        EmAnalytics.trackIAP(4.99, "EUR", new JSONObject().put("sku", "gems_100").put("#em_revenue", 1000));
        // awaitEvent blocks until an event with this name reaches the server. "props" holds the
        // merged properties: 4.99 rather than the caller's 1000 under "#em_revenue", with the
        // caller's "sku" kept beside the SDK keys.
        JSONObject iap = SdkTestEnv.awaitEvent("#iap").getJSONObject("props");
        assertEquals(4.99, iap.getDouble("#em_revenue"), 0);
        assertEquals("EUR", iap.getString("#currency"));
        assertEquals("gems_100", iap.getString("sku"));

        // trackRevenue names the event after the product; '#' and empty names are refused.
        EmAnalytics.trackRevenue("#gems_pack", 1, "USD", new JSONObject());
        EmAnalytics.trackRevenue("", 1, "USD", new JSONObject());
        EmAnalytics.trackRevenue("gems_pack", 9.99, "USD", new JSONObject().put("store", "play"));
        JSONObject revenue = SdkTestEnv.awaitEvent("gems_pack").getJSONObject("props");
        assertEquals(9.99, revenue.getDouble("#em_revenue"), 0);
        assertEquals("USD", revenue.getString("#currency"));
        assertEquals("play", revenue.getString("store"));
        // find returns null when no event of that name was received. It runs after "gems_pack" has
        // arrived, which was tracked after this call.
        assertNull(SdkTestEnv.find("#gems_pack"));

        // The mediation constant given to the constructor reaches the server as a display name in
        // "#ad_mediation". The extra's "#ad_network" value is dropped, so "#ad_network" holds the
        // setter's "admob".
        EmAnalytics.trackAdRevenue(new EmAdRevenue(EmAdRevenue.AD_REVENUE_ADMOB)
                .setRevenue(0.0123, "EUR")
                .setAdUnitId("unit-1")
                .setAdFormat("BANNER")
                .setAdNetwork("admob")
                .setAdPlacementId("placement-1")
                .setAdInstanceId("instance-1")
                .setAdInstanceName("Banner top")
                .setAdPrecision("publisher_defined")
                .setExtra(new JSONObject().put("level", 3).put("#ad_network", "spoofed")));
        // EmAdRevenue.track() itself; without setRevenue the currency is USD.
        new EmAdRevenue(EmAdRevenue.AD_REVENUE_IRONSOURCE).setAdUnitId("unit-2").track();
        // Impressions can wait in the local store, so each poll flushes first. Polling ends once
        // exactly two "#ad_impr" events have been received.
        SdkTestEnv.await("two ad impressions", () -> {
            EmAnalytics.flush();
            return Events.all("#ad_impr").size() == 2;
        });

        // The assertions below treat index 0 as the first impression tracked and index 1 as the
        // one sent through track().
        List<JSONObject> impressions = Events.all("#ad_impr");
        JSONObject admob = impressions.get(0).getJSONObject("props");
        assertEquals("AdMob", admob.getString("#ad_mediation"));
        assertEquals(0.0123, admob.getDouble("#em_revenue"), 0);
        assertEquals("EUR", admob.getString("#currency"));
        assertEquals("unit-1", admob.getString("#ad_unit_id"));
        assertEquals("BANNER", admob.getString("#ad_format"));
        assertEquals("admob", admob.getString("#ad_network"));
        assertEquals("placement-1", admob.getString("#ad_placement_id"));
        assertEquals("instance-1", admob.getString("#ad_instance_id"));
        assertEquals("Banner top", admob.getString("#ad_instance_name"));
        assertEquals("publisher_defined", admob.getString("#ad_precision"));
        assertEquals(3, admob.getInt("level"));

        JSONObject ironSource = impressions.get(1).getJSONObject("props");
        assertEquals("ironSource", ironSource.getString("#ad_mediation"));
        assertEquals("USD", ironSource.getString("#currency"));
        // With setRevenue never called, the amount arrives as 0 beside the USD default.
        assertEquals(0, ironSource.getDouble("#em_revenue"), 0);
        assertEquals("unit-2", ironSource.getString("#ad_unit_id"));
        // Fields never set are left out, not sent empty.
        assertFalse(ironSource.has("#ad_format"));
    }
}
