/*
 * Drives one full-screen campaign (open_offer, message 81) through four showings, each in its own
 * WebView counted by InAppKit.awaitPage, to cover every way it leaves the screen. The first is
 * closed by back and fades out, the second by the page's close bridge call, and the third never
 * finishes loading and is destroyed by the timeout. The manager's showing flag is set while a
 * message is up and cleared after each close. The fourth showing proves the timed-out one left
 * nothing that blocks the next.
 */
package ai.solsavia.push.iam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.push.iam.InAppMessageManager;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 3: a full-screen message (type not 0) shows when its page finishes loading and goes on the
 * back key, on the page's close call, or, when the page never loads, after 30 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FullScreenMessageJobTest {

    @Test
    public void shownWhenThePageFinishesAndClosedByBackByThePageAndByTheTimeout() throws Exception {
        ActivityController<Activity> activity = SdkTestEnv.startSdk(InAppKit.APP_KEY);
        View root = activity.get().getWindow().getDecorView().getRootView();

        // open_offer answers message 81, type 2, fading in and out.
        EmAnalytics.track("open_offer", null);
        WebView first = InAppKit.awaitPage(1);
        // Before onPageFinished the page exists but is not attached: attaching waits for the load.
        assertFalse(first.isAttachedToWindow());
        InAppKit.finishLoading(first);
        assertTrue(first.isAttachedToWindow());
        View frame = (View) first.getParent();
        assertSame(root, frame.getParent());
        // For a full-screen message the wrapper fills the decor root in both width and height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().height);
        assertTrue(InAppMessageManager.Companion.getInstance().getShowing().get());

        assertTrue(InAppKit.pressBack(first));
        // The frame's running animation, read by reflection, ends at alpha 0, so the close fades
        // out before removal; the idle that follows lets it end and the view go.
        assertEquals(0f, ReflectionHelpers.<Float>getField(frame.getAnimation(), "mToAlpha"), 0f); // fading out
        InAppKit.idle();
        assertFalse(first.isAttachedToWindow());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertFalse(InAppMessageManager.Companion.getInstance().getShowing().get());

        EmAnalytics.track("open_offer", null);
        WebView second = InAppKit.awaitPage(2);
        InAppKit.finishLoading(second);
        assertTrue(second.isAttachedToWindow());
        InAppKit.callFromPage(second, "close", null, "closed");
        // The page's callback name is called with code 0 to answer the close request.
        assertEquals("closed({\"code\":0})", InAppKit.lastScript(second));
        InAppKit.idle();
        assertFalse(second.isAttachedToWindow());
        assertTrue(shadowOf(second).wasDestroyCalled());

        EmAnalytics.track("open_offer", null);
        WebView third = InAppKit.awaitPage(3);
        // At 29 s the unloaded page is still alive; one more second reaches the 30 s limit and
        // destroys it.
        InAppKit.advance(29_000);
        assertFalse(shadowOf(third).wasDestroyCalled());
        InAppKit.advance(1_000);
        assertTrue(shadowOf(third).wasDestroyCalled());
        // A page that finishes after the timeout is not shown.
        InAppKit.finishLoading(third);
        assertFalse(third.isAttachedToWindow());
        // The timeout also clears the showing flag, which is why the fourth message below can
        // still show.
        assertFalse(InAppMessageManager.Companion.getInstance().getShowing().get());

        // The next message still shows.
        EmAnalytics.track("open_offer", null);
        WebView fourth = InAppKit.awaitPage(4);
        InAppKit.finishLoading(fourth);
        assertTrue(fourth.isAttachedToWindow());
    }
}
