/*
 * Checks crash tracking end to end. A recording default handler is installed before the SDK
 * starts, so the handler in place afterwards belongs to the SDK and must pass each throwable on to
 * it. Two throwables are then fed through that handler, and the test checks that both reach the
 * app's list unchanged. Only the first is reported as #app_crash, with its message and a stack
 * trace, and #app_exit is received after it.
 */
package ai.solsavia.analyse.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

import ai.solsavia.testing.SdkTestEnv;

/** Job 7: an uncaught exception is tracked as #app_crash, then #app_exit, and the app's own handler still runs. */
@RunWith(RobolectricTestRunner.class)
public class CrashJobTest {

    @Test
    public void anUncaughtExceptionIsTrackedAndPassedToThePreviousHandler() throws Exception {
        List<Throwable> seenByApp = new ArrayList<>();
        // Installed before startSdk, so the SDK takes this handler as the previous one; seenByApp
        // records throwables in arrival order.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seenByApp.add(e));
        SdkTestEnv.startSdk();

        IllegalStateException crash = new IllegalStateException("inventory is null");
        // Calls the handler directly on the test thread instead of throwing, so the test keeps
        // running after the crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, seenByApp.size());
        assertSame(crash, seenByApp.get(0));
        // Not reported, but the app's handler still gets it.
        UndeclaredThrowableException undeclared = new UndeclaredThrowableException(new Exception("checked"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), undeclared);
        // Index 1 because the IllegalStateException already sits at index 0.
        assertSame(undeclared, seenByApp.get(1));
        JSONObject crashEvent = SdkTestEnv.awaitEvent("#app_crash");
        String reason = crashEvent.getJSONObject("props").getString("#app_crashed_reason");
        // The reason's lines are joined by <br>; the first line holds the exception class and
        // message after the asserted prefix.
        assertTrue(reason, reason.startsWith("1.4.2: java.lang.IllegalStateException: inventory is null<br>"));
        // The exception was created in this method, so the trace inside the reason names this test
        // class.
        assertTrue(reason, reason.contains("CrashJobTest"));
        JSONObject exit = SdkTestEnv.awaitEvent("#app_exit");
        List<JSONObject> received = SdkTestEnv.received();
        assertTrue(received.indexOf(exit) > received.indexOf(crashEvent));
    }
}
