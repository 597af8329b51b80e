/*
 * Lets JavaScript in a WebView send event batches through the `track` method. Each batch is parsed
 * as a JSON array on the `SingleThreadUtils` executor, and every object is passed to EventTracker
 * as an HTML event.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import app.analytics.ErrorLogger;
import app.analytics.EventTracker;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Js interface, to track web data.
 */
@Keep
public class JsInterface {
    private static final String TAG = "JsInterface" + ": ";

    // 处理 H5 传过来的 track
    private static void trackFromH5(String eventString) {
        // Expects a JSON array of objects. A parse error or a non-object element stops the rest of
        // the batch, but events before it have already been forwarded.
        try {
            JSONArray allEvents = new JSONArray(eventString);
            for (int i = 0; i < allEvents.length(); i++) {
                JSONObject trackEvent = allEvents.getJSONObject(i);
                EventTracker.SingletonHolder.INSTANCE.trackHtmlEvent(trackEvent);
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e, new StringBuilder().append(TAG).append("Exception occurred when track data from H5: "));
        }
    }

    @JavascriptInterface
    public void track(final String eventsJson) {
        // A null or empty string is dropped before logging or queuing.
        if(TextUtils.isEmpty(eventsJson)){
            return;
        }

        DevLogKt.logD(TAG + "track event: " + eventsJson);
        // Parsing and tracking are moved off the thread that delivered the JavaScript call.
        SingleThreadUtils.execute(() -> trackFromH5(eventsJson));
    }
}
