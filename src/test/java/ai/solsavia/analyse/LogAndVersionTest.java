package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 17: setLogEnable and the two log switches behind it, and getSDKVersion. The debug switch
 * (setLogEnable, LogSettingsKt.setDebugEnabled, or the server's "d") shows the "EM-DEV:" lines;
 * the developer switch (LogSettingsKt.setSuDebug, or the system property debug.log.enable=true)
 * shows the "EM:" lines and the "EM-DEV:" ones too.
 */
@RunWith(RobolectricTestRunner.class)
public class LogAndVersionTest {
    private static final String DEV = "EM-DEV:";
    private static final String SDK = "EM:";

    /** Makes one "EM-DEV:" line and one "EM:" line if their switches let them through. */
    private static void logBoth() {
        ShadowLog.clear();
        EmAnalytics.enableThirdPartyDataSync(0);
        EmAnalytics.track("");
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static boolean devLine() {
        return logged(DEV, "enableThirdPartyDataSync: 0");
    }

    private static boolean sdkLine() {
        return logged(SDK, "event name is empty");
    }

    @Test
    public void theLogSwitchesAndTheVersion() throws Exception {
        logBoth();
        assertFalse(devLine());
        assertFalse(sdkLine());

        EmAnalytics.setLogEnable(true);
        assertTrue(AnalyseManager.getInstance().isLogEnabled());
        assertTrue(LogSettingsKt.isDebugEnabled());
        assertFalse(LogSettingsKt.isDevDebugEnabled());
        logBoth();
        assertTrue(devLine());
        assertFalse(sdkLine());

        EmAnalytics.setLogEnable(false);
        logBoth();
        assertFalse(devLine());
        assertFalse(sdkLine());

        LogSettingsKt.setSuDebug(true);
        assertTrue(LogSettingsKt.isDevDebugEnabled());
        logBoth();
        assertTrue(devLine());
        assertTrue(sdkLine());
        LogSettingsKt.setSuDebug(false);

        LogSettingsKt.setDebugEnabled(true);
        logBoth();
        assertTrue(devLine());
        assertFalse(sdkLine());
        LogSettingsKt.setDebugEnabled(false);

        // Switched on by the app, logging stays on through init, where the server sends d = 0.
        EmAnalytics.setLogEnable(true);
        SdkTestEnv.startSdk();
        logBoth();
        assertTrue(devLine());
        EmAnalytics.setLogEnable(false);
        logBoth();
        assertFalse(devLine());

        // The version the app reads is the one every request carries.
        assertEquals("1.4.2", EmAnalytics.getSDKVersion());
        EmAnalytics.track("version_check");
        SdkTestEnv.awaitEvent("version_check");
        assertEquals(EmAnalytics.getSDKVersion(), Events.batchOf("version_check").getString("sdk_ver"));
    }
}
