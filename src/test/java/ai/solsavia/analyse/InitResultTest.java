/*
 * Checks what an InitListener is told across three init calls in one process. An empty key fails
 * at once with 1004. A key the server refuses fails with 403 and disables the app. The known app
 * key then succeeds. All results go into one list, where null stands for success.
 */
package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
public class InitResultTest {

    /**
     * Appending null on success keeps one entry per init call in call order, so results.get(i) is
     * the outcome of the i-th call.
     */
    private static InitListener recordTo(List<EmError> failures) {
        return new InitListener() {
            @Override
            public void onInitSuccess() {
                failures.add(null);
            }

            @Override
            public void onInitFailed(EmError error) {
                failures.add(error);
            }
        };
    }

    @Test
    public void initFailsForAnEmptyOrRefusedKeyAndSucceedsWithAKnownOne() {
        // startSdk is not used here, so lifecycle callbacks are registered by hand; the activity
        // set up below passes through them.
        SdkTestEnv.server();
        LifecycleManager.registerLifecycleCallback(ContextUtils.getApplication());
        List<EmError> results = new ArrayList<>();

        EmAnalytics.init("", recordTo(results));
        // Read without waiting: the empty-key failure is reported before init returns.
        assertEquals(1004, results.get(0).code);

        EmAnalytics.init("no-such-key", recordTo(results));
        Robolectric.buildActivity(Activity.class).setup();
        SdkTestEnv.await("refusal", () -> results.size() == 2);
        assertEquals(403, results.get(1).code);
        assertEquals("unknown app key", results.get(1).msg);
        // A refused key disables the app: nothing is stored or sent for it.
        assertTrue(InitManager.getInstance().error.isAppDisabled());
        assertFalse(InitManager.getInstance().isInit());

        // A later init with a key the server knows succeeds, and the listener hears it.
        EmAnalytics.init(SdkTestEnv.APP_KEY, recordTo(results));
        SdkTestEnv.await("success", () -> results.size() == 3);
        // A null entry is the success recorded by recordTo.
        assertNull(results.get(2));
        assertTrue(InitManager.getInstance().isInit());
    }
}
