/*
 * Turns in-app messages off through EmPush, tracks level_up and waits for that event to be
 * recorded. This way the empty request and WebView lists mean nothing was asked for, not that
 * nothing was asked for yet. Turning messages back on lets the same event load and attach a
 * message. With that message on screen, open_shop still sends an /iam/nc request for campaign 34
 * and creates a second WebView. That second WebView is destroyed with no page loaded, and the
 * first stays attached.
 */
package ai.solsavia.push.iam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.push.EmPush;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

/** Job 8: setInAppMessageEnabled(false) stops messages, and only one message shows at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InAppEnableJobTest {

    @Test
    public void disabledMessagesAreNotAskedForAndASecondMessageWaitsForNone() throws Exception {
        SdkTestEnv.startSdk();
        EmPush.setInAppMessageEnabled(false);
        assertFalse(EmPush.isInAppMessageEnabled());
        EmAnalytics.track("level_up", new JSONObject().put("level", 9));
        SdkTestEnv.awaitEvent("level_up");
        assertTrue(InAppKit.requests().isEmpty());
        assertTrue(InAppKit.webViews().isEmpty());

        EmPush.setInAppMessageEnabled(true);
        assertTrue(EmPush.isInAppMessageEnabled());
        EmAnalytics.track("level_up", new JSONObject().put("level", 9));
        WebView first = InAppKit.awaitPage(1);
        InAppKit.finishLoading(first);
        assertTrue(first.isAttachedToWindow());

        // open_shop's banner (34) is asked for, but not shown over the message on screen.
        EmAnalytics.track("open_shop", null);
        SdkTestEnv.await("second request", () -> InAppKit.requests().size() == 2);
        assertEquals("id=34", InAppKit.requests().get(1).getString("query"));
        // The second WebView is destroyed before any load, so the second message is dropped rather
        // than held to show after the first.
        SdkTestEnv.await("second controller released", () -> InAppKit.webViews().size() == 2
                && shadowOf(InAppKit.webViews().get(1)).wasDestroyCalled());
        assertNull(shadowOf(InAppKit.webViews().get(1)).getLastLoadDataWithBaseURL());
        assertTrue(first.isAttachedToWindow());
    }
}
