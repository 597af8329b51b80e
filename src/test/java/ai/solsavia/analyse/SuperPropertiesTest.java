package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 11: super properties are set, merged, unset, cleared and read back, and every event batch
 * carries the ones in force when it is sent as its "bps" object.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperPropertiesTest {

    private static JSONObject bpsOfBatchWith(String eid) throws Exception {
        SdkTestEnv.awaitEvent(eid);
        return Events.batchOf(eid).getJSONObject("bps");
    }

    @Test
    public void superPropertiesReachTheServerAsBpsOfEachBatch() throws Exception {
        SdkTestEnv.startSdk();
        assertNull(EmAnalytics.getSuperProperties());

        EmAnalytics.setSuperProperties(new JSONObject().put("channel", "store").put("vip", true).put("#mmp", "x"));
        EmAnalytics.setSuperProperties(new JSONObject().put("level", 3));
        Events.awaitSdkThread();
        JSONObject stored = EmAnalytics.getSuperProperties();
        assertEquals(3, stored.length());
        assertEquals("store", stored.getString("channel"));
        assertTrue(stored.getBoolean("vip"));
        assertEquals(3, stored.getInt("level"));
        // The object handed out is a copy.
        stored.put("level", 4);
        assertEquals(3, EmAnalytics.getSuperProperties().getInt("level"));

        EmAnalytics.track("after_set", new JSONObject().put("level", 9));
        JSONObject bps = bpsOfBatchWith("after_set");
        assertEquals("store", bps.getString("channel"));
        assertTrue(bps.getBoolean("vip"));
        assertEquals(3, bps.getInt("level"));
        assertFalse(bps.has("#mmp"));
        // The event's own value stays in the event.
        assertEquals(9, SdkTestEnv.find("after_set").getJSONObject("props").getInt("level"));

        EmAnalytics.unsetSuperProperty("vip", "never_set");
        EmAnalytics.track("after_unset");
        bps = bpsOfBatchWith("after_unset");
        assertEquals(2, bps.length());
        assertFalse(bps.has("vip"));
        assertEquals(2, EmAnalytics.getSuperProperties().length());

        // Set then clear at once: the clear wins, in call order.
        EmAnalytics.setSuperProperties(new JSONObject().put("late", 1));
        EmAnalytics.clearSuperProperties();
        EmAnalytics.track("after_clear");
        assertEquals(0, bpsOfBatchWith("after_clear").length());
        assertNull(EmAnalytics.getSuperProperties());
    }
}
