/*
 * Checks that setJsBridge adds an interface named EventTracker_JS_Bridge to a WebView and turns on
 * JavaScript and DOM storage. Each element of the JSON array a page passes to track then becomes
 * one event carrying the logged-in id.
 */
package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.solsavia.analyse.core.JsInterface;
import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;

/** Job 15: setJsBridge exposes JsInterface to the page, whose track calls become events. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    @Test
    public void aPagesTrackCallsBecomeEvents() throws Exception {
        Activity activity = SdkTestEnv.startSdk().get();
        EmAnalytics.login("user-7");
        WebView webView = new WebView(activity);
        EmAnalytics.setJsBridge(webView);
        // The interface is polled for rather than read at once, since it may be added after
        // setJsBridge returns.
        SdkTestEnv.await("bridge", () -> shadowOf(webView).getJavascriptInterface("EventTracker_JS_Bridge") != null);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        // What the page's script calls: EventTracker_JS_Bridge.track(JSON.stringify([...])).
        JsInterface bridge = (JsInterface) shadowOf(webView).getJavascriptInterface("EventTracker_JS_Bridge");
        // Empty and non-JSON input must return without throwing, or the test would stop here.
        bridge.track("");
        bridge.track("not json");
        bridge.track("[{\"eid\":\"h5_buy\",\"props\":{\"item\":\"sword\",\"vip\":true}},{\"eid\":\"h5_view\"}]");

        JSONObject buy = SdkTestEnv.awaitEvent("h5_buy");
        assertEquals("sword", buy.getJSONObject("props").getString("item"));
        // A boolean true arrives as 1, as it does for profile properties.
        assertEquals(1, buy.getJSONObject("props").getInt("vip"));
        assertEquals("user-7", buy.getString("cdid"));
        assertTrue(buy.getLong("ts") > 0);
        JSONObject view = SdkTestEnv.awaitEvent("h5_view");
        // The later array element gets a timestamp no earlier than the first.
        assertTrue(view.getLong("ts") >= buy.getLong("ts"));
        assertEquals(1, Events.all("h5_buy").size());
    }
}
