package ai.solsavia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import ai.solsavia.web.BaseJsBridge;

/**
 * What the in-app tests share: the stand-in's "iam-app-key" (its in-app config lists
 * {@link CheckoutActivity} in dndp), the message pages the SDK's controllers load, and the page's
 * side of the bridge, since under Robolectric a WebView runs no script.
 */
public final class InAppKit {
    public static final String APP_KEY = "iam-app-key";

    private InAppKit() {
    }

    /** An activity of the host app that the iam-app-key config lists in dndp. */
    public static class CheckoutActivity extends Activity {
    }

    /** The /iam/nc and /iam/preview requests the stand-in has had, in order. */
    public static List<JSONObject> requests() {
        return SdkTestEnv.server().getInAppRequests();
    }

    /** The WebViews the SDK's controllers made so far, oldest first. */
    public static List<WebView> webViews() {
        return RecordingWebView.withClient;
    }

    /** Waits until the n-th WebView (1-based) an SDK controller made has been given a page. */
    public static WebView awaitPage(int n) {
        SdkTestEnv.await("message page " + n, () -> webViews().size() >= n
                && shadowOf(webViews().get(n - 1)).getLastLoadDataWithBaseURL() != null);
        return webViews().get(n - 1);
    }

    /** The page's base URL, as the SDK gave it to the WebView. */
    public static String baseUrl(WebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
    }

    /** The WebView reports the page loaded, through the client the controller set on it. */
    public static void finishLoading(WebView page) {
        shadowOf(page).getWebViewClient().onPageFinished(page, baseUrl(page));
        idle();
    }

    /** The object the controller exposed to the page as EmJsBridge. */
    public static BaseJsBridge bridge(WebView page) {
        return (BaseJsBridge) shadowOf(page).getJavascriptInterface("EmJsBridge");
    }

    /**
     * The page calls EmJsBridge.executeM(JSON.stringify({data: {m: method, param: param}, cb: cb})),
     * with param and cb left out when null. Called on the main thread, so what the SDK hands to
     * it runs before this returns.
     */
    public static void callFromPage(WebView page, String method, Object param, String cb) {
        try {
            JSONObject data = new JSONObject().put("m", method);
            if (param != null) {
                data.put("param", param);
            }
            JSONObject call = new JSONObject().put("data", data);
            if (cb != null) {
                call.put("cb", cb);
            }
            bridge(page).executeM(call.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The last script the SDK ran in the page. */
    public static String lastScript(WebView page) {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /**
     * The user presses the back key while the page has the focus. Robolectric's WebView hands key
     * events to a provider that does nothing, where Chromium's ends in View.dispatchKeyEvent, so
     * the key goes to the view's OnKeyListener as that would.
     */
    public static boolean pressBack(View view) {
        Object listenerInfo = ReflectionHelpers.getField(view, "mListenerInfo");
        View.OnKeyListener listener = listenerInfo == null ? null
                : ReflectionHelpers.<View.OnKeyListener>getField(listenerInfo, "mOnKeyListener");
        if (listener == null) {
            return false;
        }
        boolean handled = listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return handled;
    }

    /** The user's finger goes down at one point and up at another. */
    public static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * Runs what the main thread has due now. While a view animates, Robolectric's Choreographer
     * moves the clock on frame by frame, so an exit animation runs to its end here.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock move on, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
