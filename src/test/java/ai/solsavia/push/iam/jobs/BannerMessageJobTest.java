package ai.solsavia.push.iam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.testing.InAppKit;
import ai.solsavia.testing.RecordingWebView;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 4: a banner (type 0) shows when its page sets its height, 360 dp wide at the top or the
 * bottom with its margin, animates in, and goes on a swipe in an allowed direction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BannerMessageJobTest {

    @Test
    public void shownWhenThePageSetsItsHeightPlacedByPosAndMarginAndSwipedAway() throws Exception {
        ActivityController<Activity> activity = SdkTestEnv.startSdk(InAppKit.APP_KEY);
        View root = activity.get().getWindow().getDecorView().getRootView();
        float density = activity.get().getResources().getDisplayMetrics().density;

        // open_news: message 80, pos 0 (top), margin 24, in 3 (slide left).
        EmAnalytics.track("open_news", null);
        WebView top = InAppKit.awaitPage(1);
        InAppKit.finishLoading(top);
        assertFalse(top.isAttachedToWindow());
        InAppKit.callFromPage(top, "setIamBannerHeight", 80, "height");
        assertEquals("height({\"code\":0})", InAppKit.lastScript(top));
        assertTrue(top.isAttachedToWindow());
        View frame = (View) top.getParent();
        assertSame(root, frame.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(px(360, density), params.width);
        assertEquals(px(80, density), params.height);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(px(24, density), params.topMargin);
        assertEquals(1f, xMove(frame.getAnimation())[0], 0f); // in from the right

        InAppKit.swipe(top, 200, 10, 200, 90); // down: not for a top banner
        InAppKit.idle();
        assertTrue(top.isAttachedToWindow());
        InAppKit.swipe(top, 100, 40, 300, 50); // right
        assertEquals(1f, xMove(frame.getAnimation())[1], 0f); // out to the right
        InAppKit.idle();
        assertFalse(top.isAttachedToWindow());
        assertTrue(shadowOf(top).wasDestroyCalled());

        // open_shop: message 82, pos 1 (bottom), margin 16, in 1 (slide up), out 2.
        EmAnalytics.track("open_shop", null);
        WebView bottom = InAppKit.awaitPage(2);
        InAppKit.callFromPage(bottom, "setIamBannerHeight", 60, null);
        assertTrue(bottom.isAttachedToWindow());
        frame = (View) bottom.getParent();
        params = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(px(60, density), params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(px(16, density), params.bottomMargin);
        assertEquals(1f, ReflectionHelpers.<Float>getField(frame.getAnimation(), "mFromYValue"), 0f); // up from below

        InAppKit.swipe(bottom, 200, 60, 200, 5); // up: not for a bottom banner
        InAppKit.idle();
        assertTrue(bottom.isAttachedToWindow());
        InAppKit.swipe(bottom, 300, 30, 100, 40); // left
        assertEquals(-1f, xMove(frame.getAnimation())[1], 0f); // out to the left
        InAppKit.idle();
        assertFalse(bottom.isAttachedToWindow());

        EmAnalytics.track("open_shop", null);
        WebView again = InAppKit.awaitPage(3);
        InAppKit.callFromPage(again, "setIamBannerHeight", 60, null);
        InAppKit.swipe(again, 200, 5, 200, 60); // down
        assertEquals(1f, ReflectionHelpers.<Float>getField(((View) again.getParent()).getAnimation(), "mToYValue"), 0f);
        InAppKit.idle();
        assertFalse(again.isAttachedToWindow());
    }

    private static int px(int dp, float density) {
        return (int) (dp * density + 0.5f);
    }

    /** A horizontal slide's start and end, in parent widths. */
    private static float[] xMove(Animation animation) {
        TranslateAnimation slide = (TranslateAnimation) animation;
        return new float[] {ReflectionHelpers.<Float>getField(slide, "mFromXValue"), ReflectionHelpers.<Float>getField(slide, "mToXValue")};
    }
}
