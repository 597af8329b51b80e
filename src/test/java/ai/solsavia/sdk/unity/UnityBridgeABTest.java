/*
 * Checks that a game's A/B listener is called once values arrive after the SDK starts, and that
 * each typed getter returns the fetched value or the caller's default. The test waits on the
 * listener's counter before it reads anything.
 */
package ai.solsavia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeABTest {

    @Test
    public void theGameHearsOfNewValuesAndReadsThemByType() {
        AtomicInteger told = new AtomicInteger();
        EmSDKBridge.setABTestListener(told::incrementAndGet);
        SdkTestEnv.startSdk();
        SdkTestEnv.await("A/B values", () -> told.get() > 0);

        assertEquals("green", EmSDKBridge.getABTestStringValue("button_color", "blue"));
        assertEquals(50, EmSDKBridge.getABTestIntValue("daily_bonus", 0));
        assertEquals(50L, EmSDKBridge.getABTestLongValue("daily_bonus", 0L));
        // The int, long and double reads all use daily_bonus, so the one value 50 must come back
        // as each numeric type. The delta of 0 demands exactly 50.0.
        assertEquals(50.0, EmSDKBridge.getABTestDoubleValue("daily_bonus", 0.0), 0);
        assertTrue(EmSDKBridge.getABTestBoolValue("no_such_key", true));
        assertEquals("fallback", EmSDKBridge.getABTestValue("no_such_key", "fallback"));
        // The generic getter takes its type from the default, so the Integer default 7 yields the
        // fetched 50 boxed as an Integer.
        assertEquals((Integer) 50, EmSDKBridge.getABTestValue("daily_bonus", 7));
    }
}
