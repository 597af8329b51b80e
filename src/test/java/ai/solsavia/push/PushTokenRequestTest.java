package ai.solsavia.push;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.utils.ExecutorUtils;
import ai.solsavia.testing.SdkTestEnv;

/** When a token is asked for: at init, on each foreground and each user-id change, one request at a time. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenRequestTest {

    @Test
    public void aRequestInFlightBlocksOthersAndForegroundAndIdChangeAskAgain() throws Exception {
        ActivityController<Activity> activity = SdkTestEnv.startSdk();
        // The Huawei token is fetched on the SDK's executor; held, the first request stays in
        // flight while the others come.
        try (PushTestEnv.InOrder inOrder = new PushTestEnv.InOrder()) {
            CountDownLatch release = new CountDownLatch(1);
            inOrder.executor.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            PushProvider.getInstance().init();
            AnalyseManager.getInstance().updateId("another-user");
            activity.pause().stop();
            activity.restart().resume();
            // Queued after the first request's fetch: its event follows that request's token.
            ExecutorUtils.execute(() -> AnalyseManager.getInstance().trackInternal("after_requests", new JSONObject()));
            release.countDown();
            SdkTestEnv.awaitEvent("after_requests");
            assertEquals(1, PushTestEnv.awaitUserSet("#push_token", 1).size());

            AnalyseManager.getInstance().updateId("a-third-user");
            assertEquals(2, PushTestEnv.awaitUserSet("#push_token", 2).size());
            activity.pause().stop();
            activity.restart().resume();
            assertEquals(3, PushTestEnv.awaitUserSet("#push_token", 3).size());
        }
    }
}
