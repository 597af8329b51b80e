/*
 * Checks listener registration through EmPush. A listener registered twice hears the level_up
 * message for campaign 12 shown exactly once. After it is unregistered it hears nothing of the
 * dismissal, which the test drives directly through InAppMessageManager's handleDismissed.
 */
package ai.solsavia.push.iam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.push.EmPush;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingInAppListener;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppSwitchTest {

    @Test
    public void listenersRegisteredThroughEmPushHearOfTheMessagesShown() throws Exception {
        SdkTestEnv.startSdk();
        RecordingInAppListener listener = new RecordingInAppListener();
        // The switch is shown stopping messages by jobs/InAppEnableJobTest; a listener registered
        // twice is told once.
        EmPush.registerInAppMessageListener(listener);
        EmPush.registerInAppMessageListener(listener);
        EmAnalytics.track("level_up", new JSONObject().put("level", 5));
        InAppKit.finishLoading(InAppKit.awaitPage(1));
        SdkTestEnv.await("shown", () -> listener.calls.size() == 1);
        // Each recorded entry joins the callback kind, the campaign id and the campaign name.
        assertEquals(List.of("shown 12 Level up offer"), listener.calls);

        EmPush.unregisterInAppMessageListener(listener);
        InAppMessageManager.Companion.getInstance().handleDismissed(false, 12);
        // Waiting for #iam_closed makes sure the dismissal went through. Idling the main looper
        // then runs any posted listener call before the list is checked again.
        SdkTestEnv.awaitEvent("#iam_closed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("shown 12 Level up offer"), listener.calls);
    }
}
