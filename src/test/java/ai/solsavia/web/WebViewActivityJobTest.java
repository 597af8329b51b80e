/*
 * Opens WebViewActivity with a Url extra through Robolectric and checks its page, its close button
 * and its notch handling against the main looper's clock. The helpers find the WebView as the
 * first child of the content view's first child and the CloseButton as the content view's second
 * child, so a change to the activity's layout breaks them. The first test runs three activities in
 * turn and checks visibility after advancing the clock, back handling and lifecycle calls. The
 * second test switches the API level and maker reported by Build to see which notch handler
 * NotchManager creates.
 */
package ai.solsavia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import ai.solsavia.testing.InAppKit;
import ai.solsavia.web.activity.WebViewActivity;
import ai.solsavia.web.notch.NotchManager;
import ai.solsavia.web.view.CloseButton;
import app.analytics.AndroidPNotchScreen;
import app.analytics.HuaweiNotchScreen;
import app.analytics.OppoNotchScreen;
import app.analytics.VivoNotchScreen;
import app.analytics.XiaomiNotchScreen;

/**
 * Job 9: WebViewActivity loads its Url full screen into the notch, shows its close button after
 * 5 s or when the page asks, sends back to the page first, and hands its lifecycle to the
 * controller.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityJobTest {

    /**
     * setup runs create, start and resume, so by the time this returns the page has already been
     * asked to load the Url.
     */
    private static ActivityController<WebViewActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("Url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static WebView webView(WebViewActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static CloseButton closeButton(WebViewActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (CloseButton) content.getChildAt(1);
    }

    @Test
    public void theActivityShowsItsUrlWithACloseButtonAndTellsThePageOfBackPauseAndResume() throws Exception {
        ActivityController<WebViewActivity> controller = open("https://example.org/offer");
        WebViewActivity activity = controller.get();
        WebView page = webView(activity);
        assertEquals("https://example.org/offer", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // Short-edges cutout mode lets the content extend into the notch area.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        CloseButton close = closeButton(activity);
        assertEquals("Close", close.getText().toString());
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) close.getLayoutParams()).gravity);
        // The button starts hidden; it appears after 5000 ms, or earlier if the page calls
        // setCloseVisible.
        assertEquals(View.GONE, close.getVisibility());
        // The page hides the button before its 5 s are up, then shows it.
        InAppKit.callFromPage(page, "setCloseVisible", false, "hide");
        // The page's call is answered with code 0 to its callback, hide.
        assertEquals("hide({\"code\":0})", InAppKit.lastScript(page));
        InAppKit.advance(5000);
        // While the page's hide is in effect, reaching the 5000 ms mark leaves the button hidden.
        assertEquals(View.GONE, close.getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing()); // no way out while the page hides the close button
        InAppKit.callFromPage(page, "setCloseVisible", true, null);
        InAppKit.idle();
        // A show request from the page takes effect only once the main looper runs the queued
        // work.
        assertEquals(View.VISIBLE, close.getVisibility());

        // Back goes to the page first; with the close button shown, the activity then leaves.
        activity.onBackPressed();
        // Back first sends a back message to the page and then finishes the activity, because the
        // button is visible.
        assertEquals("sdk.onMessage({ type: \"back\"})", InAppKit.lastScript(page));
        assertTrue(activity.isFinishing());

        // Without the page's word the button shows after 5 s; it, and the page's close, finish.
        ActivityController<WebViewActivity> second = open("https://example.org/news");
        CloseButton secondClose = closeButton(second.get());
        // At 4900 ms the button is still hidden; the next 100 ms reach the 5000 ms mark and show
        // it.
        InAppKit.advance(4900);
        assertEquals(View.GONE, secondClose.getVisibility());
        InAppKit.advance(100);
        assertEquals(View.VISIBLE, secondClose.getVisibility());
        WebView secondPage = webView(second.get());
        second.pause();
        assertTrue(shadowOf(secondPage).wasOnPauseCalled());
        second.resume();
        assertTrue(shadowOf(secondPage).wasOnResumeCalled());
        // Resume calls the WebView's onResume and also sends a resume message to the page.
        assertEquals("sdk.onMessage({ type: \"resume\"})", InAppKit.lastScript(secondPage));
        secondClose.performClick();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        assertTrue(shadowOf(secondPage).wasDestroyCalled());
        // Destroying the activity destroys the WebView and detaches it from its parent.
        assertNull(secondPage.getParent());

        ActivityController<WebViewActivity> third = open("https://example.org/quiz");
        // The page's close call finishes the activity without any use of the button.
        InAppKit.callFromPage(webView(third.get()), "close", null, null);
        assertTrue(third.get().isFinishing());
    }

    @Test
    public void theNotchHandlerFollowsTheApiLevelAndTheMaker() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // At the API level the test runs at, the Android P handler is chosen regardless of the
            // maker.
            assertTrue(NotchManager.Companion.getInstance().createNotchScreen() instanceof AndroidPNotchScreen);
            // At API 27 the handler follows the maker string from Build; a maker with no handler
            // of its own gives null.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
            ShadowBuild.setManufacturer("HUAWEI");
            assertTrue(NotchManager.Companion.getInstance().createNotchScreen() instanceof HuaweiNotchScreen);
            ShadowBuild.setManufacturer("OPPO");
            assertTrue(NotchManager.Companion.getInstance().createNotchScreen() instanceof OppoNotchScreen);
            ShadowBuild.setManufacturer("vivo");
            assertTrue(NotchManager.Companion.getInstance().createNotchScreen() instanceof VivoNotchScreen);
            ShadowBuild.setManufacturer("Xiaomi");
            assertTrue(NotchManager.Companion.getInstance().createNotchScreen() instanceof XiaomiNotchScreen);
            ShadowBuild.setManufacturer("Google");
            ShadowBuild.setBrand("google");
            assertNull(NotchManager.Companion.getInstance().createNotchScreen());
            // At API 25 no handler is made, even for a maker that has one.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
            ShadowBuild.setManufacturer("HUAWEI");
            assertNull(NotchManager.Companion.getInstance().createNotchScreen());
        } finally {
            // SDK_INT is a static field that later tests also see, so it is restored even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new OppoNotchScreen().setDisplayInNotch(activity);
        // These two handlers put the window into full screen by setting FLAG_FULLSCREEN.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        android.app.Activity other = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new VivoNotchScreen().setDisplayInNotch(other);
        assertTrue((other.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The Huawei and Xiaomi ROM calls are absent here and fail silently.
        new HuaweiNotchScreen().setDisplayInNotch(activity);
        new XiaomiNotchScreen().setDisplayInNotch(activity);
    }
}
