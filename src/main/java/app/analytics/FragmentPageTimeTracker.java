/*
 * Records when each fragment page becomes visible and sends a page-leave event when it stops being
 * visible. trackPageStart stores a snapshot of the start time, screen URL, referrer and page info
 * in pageStartTimes under the fragment's hash code. trackPageLeave removes that snapshot and
 * passes its start time and referrer to PageViewTracker.trackPageLeaveEvent. PageReferrer.lastUrl
 * carries the URL of the last started page, which becomes the referrer of the next one.
 */
package app.analytics;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.util.JsonUtils;
import ai.solsavia.common.log.SLogKt;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class FragmentPageTimeTracker implements FragmentLifecycleListener {

    public static final String logTag = FragmentPageTimeTracker.class.getSimpleName() + ": ";

    /**
     * Keyed by fragment.hashCode(); a second start for the same key replaces the earlier snapshot
     * and so resets its start time.
     */
    public final Map<Integer, JSONObject> pageStartTimes = new ConcurrentHashMap<>();

    @Override
    public void onResume(Object fragment) {
        if (FragmentUtils.shouldTrackScreen(fragment) && FragmentUtils.isFragmentVisible(fragment)) {
            trackPageStart(fragment);
        }
    }

    @Override
    public void onPause(Object fragment) {
        try {
            int key = fragment.hashCode();
            // Pause sends a leave only for a page with a recorded start, as trackPageLeave does.
            if (!pageStartTimes.containsKey(key)) {
                return;
            }
            trackPageLeave(fragment);
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "fragment onPause failed: ", e);
        }
    }

    @Override
    public void onCreate(Object fragment) {

    }

    @Override
    public void onDestroy(Object fragment) {

    }

    @Override
    public void onHiddenChanged(Object fragment, boolean hidden) {
        if (!FragmentUtils.shouldTrackScreen(fragment)) {
            return;
        }
        // Picks start or leave from FragmentUtils.isFragmentVisible, not from the hidden flag; the
        // visibility-hint callback below does the same.
        if (FragmentUtils.isFragmentVisible(fragment)) {
            trackPageStart(fragment);
        } else {
            trackPageLeave(fragment);
        }
    }

    @Override
    public void setUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        if (!FragmentUtils.shouldTrackScreen(fragment)) {
            return;
        }
        if (FragmentUtils.isFragmentVisible(fragment)) {
            trackPageStart(fragment);
        } else {
            trackPageLeave(fragment);
        }
    }

    @Override
    public void onViewCreated(Object fragment, View view, Bundle savedInstanceState) {

    }


    public final void trackPageLeave(Object fragment) {
        try {
            int key = fragment.hashCode();
            // Removed before the ignore checks, so an ignored class or disabled screen tracking
            // still clears the stored start. A page with no recorded start sends no leave.
            JSONObject startInfo = pageStartTimes.remove(key);
            if (startInfo == null) {
                return;
            }

            AnalyseManager instance = AnalyseManager.getInstance();
            if (instance.isAutoTrackAppViewScreenIgnored(fragment.getClass())) {
                SLogKt.sLogD(logTag + "trackPageLeave fragment class ignored,return " + fragment);
                return;
            }
            if (!instance.isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
                SLogKt.sLogD(logTag + "AutoTrackEventType TRACK_SCREEN_VIEW ignored, return: " + fragment);
                return;
            }
            // key_page_start_time carries the elapsedRealtime stored at start, not a duration.
            long pageStartTime = startInfo.optLong("key_page_start_time");
            String referrer = startInfo.optString("#referrer");

            JSONObject pageInfo = PageInfoBuilder.getFragmentPageInfo(null, fragment);
            pageInfo.put("key_page_start_time", pageStartTime);
            pageInfo.put("#url", PageInfoBuilder.getScreenUrl(fragment));

            if (!TextUtils.isEmpty(referrer)) {
                pageInfo.put("#referrer", referrer);
            }
            PageViewTracker.trackPageLeaveEvent(fragment, pageInfo);
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "trackAppPageLeave failed: ", e);
        }
    }


    public final void trackPageStart(Object fragment) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("key_page_start_time", SystemClock.elapsedRealtime());

            String screenUrl = PageInfoBuilder.getScreenUrl(fragment);

            properties.put("#url", screenUrl);

            // Read before PageReferrer.lastUrl is overwritten below: after page A starts, page B's
            // snapshot gets A's URL as #referrer.
            String referrer = PageReferrer.lastUrl;
            if (!TextUtils.isEmpty(referrer)) {
                properties.put("#referrer", referrer);
            }
            JsonUtils.mergeJSONObject(PageInfoBuilder.getFragmentPageInfo(null, fragment), properties);
            pageStartTimes.put(fragment.hashCode(), properties);

            PageReferrer.lastUrl = screenUrl;
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "trackFragmentStart failed: ", e);
        }
    }


}
