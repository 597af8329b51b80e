/*
 * Static helpers that send page view and page leave events for activities and fragments.
 * PageTimeTracker calls trackActivityView on resume and trackActivityLeave on pause with the data
 * it stored. For fragments, trackFragmentStart records start data in pageStartTimes and advances
 * PageReferrer.lastUrl; trackFragmentViewScreen sends the view, and trackPageLeaveEvent turns stored
 * start data into a leave. Views pass through trackPageView, which shifts PageState from current
 * to referrer, and leaves pass through trackPageLeave. Both merge extra properties from
 * ScreenAutoTracker pages.
 */
package app.analytics;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.ScreenAutoTracker;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.util.JsonUtils;
import ai.solsavia.analyse.util.PropertyUtils;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面浏览追踪器
 * 负责追踪页面浏览、页面离开等页面相关事件
 * 支持 Activity 和 Fragment 页面追踪
 */
public class PageViewTracker {

    @SuppressWarnings("SpellCheckingInspection")
    public static final String logTag = PageViewTracker.class.getSimpleName() + ": ";

    // 存储待处理的页面追踪数据
    public static final Map<Integer, JSONObject> pageStartTimes = new ConcurrentHashMap<>();

    /**
     * 追踪 Fragment 页面浏览
     *
     * @param fragment Fragment 实例
     */
    public static void trackFragmentViewScreen(Object fragment) {
        try {
            // 处理 Fragment 页面。忽略指定的类
            if (AnalyseManager.getInstance().isAutoTrackAppViewScreenIgnored(fragment.getClass())) {
                SLogKt.sLogD(logTag + "trackFragmentViewScreen fragment class ignored, return " + fragment);
                return;
            }

            JSONObject fragmentProperties = PageInfoBuilder.getFragmentPageInfo(null, fragment);
            trackPageView(fragment, PageInfoBuilder.getScreenUrl(fragment), fragmentProperties);
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "trackFragmentViewScreen failed: ", e);
        }
    }

    /**
     * 追踪页面浏览事件
     *
     * @param page           页面实例
     * @param currentPageUrl 当前页面 URL
     * @param properties     页面属性
     */
    public static void trackPageView(Object page, String currentPageUrl, JSONObject properties) throws JSONException {
        // 检查是否已启用
        if (!AnalyseManager.getInstance().isEnabled()) {
            // When tracking is disabled, nothing is sent and PageState is left unchanged.
            return;
        }

        JSONObject props = new JSONObject();

        // 更新页面状态
        PageState.referrerUrl = PageState.currentUrl;
        PageState.currentUrl = currentPageUrl;

        if (!TextUtils.isEmpty(PageState.referrerUrl)) {
            props.put("#referrer", PageState.referrerUrl);
        }

        props.put("#url", PageState.currentUrl);

        // The caller's page properties are merged after the URL fields; any ScreenAutoTracker
        // properties come after them.
        JsonUtils.mergeJSONObject(properties, props, null);

        // 合并页面自定义属性
        if (page instanceof ScreenAutoTracker) {
            JSONObject otherProperties = ((ScreenAutoTracker) page).getTrackProperties();
            if (otherProperties != null) {
                // Custom properties are used only if the whole object passes the check with "#".
                // Otherwise they are all dropped and a warning is logged.
                if (PropertyUtils.checker.sanitize(otherProperties, "#")) {
                    JsonUtils.mergeJSONObject(otherProperties, props, null);
                } else {
                    SLogKt.sLogW(logTag + "The properties contains invalid key or value: " + otherProperties);
                }
            }
        }

        AnalyseManager.getInstance().trackInternal("#app_page_view", props);
    }

    /**
     * 追踪页面离开事件
     *
     * @param page           页面实例
     * @param pageProperties 页面属性
     */
    public static void trackPageLeave(Object page, JSONObject pageProperties) throws JSONException {
        if (!AnalyseManager.getInstance().isEnabled()) {
            return;
        }

        // 合并页面自定义属性
        if (page instanceof ScreenAutoTracker) {
            JSONObject otherProperties = ((ScreenAutoTracker) page).getTrackProperties();
            if (otherProperties != null) {
                if (PropertyUtils.checker.sanitize(otherProperties, "#")) {
                    // pageProperties is modified in place and becomes the event payload itself.
                    JsonUtils.mergeJSONObject(otherProperties, pageProperties, null);
                } else {
                    SLogKt.sLogW(logTag + "track page leave event invalid properties: " + otherProperties);
                }
            }
        }
        AnalyseManager.getInstance().trackInternal("#app_page_leave", pageProperties);
    }

    /**
     * 追踪 Activity 页面浏览（内部使用）
     *
     * @param currentPageUrl 当前页面 URL
     * @param activity       Activity 实例
     */
    public static void trackActivityView(String currentPageUrl, Activity activity) throws JSONException {
        AnalyseManager manager = AnalyseManager.getInstance();

        // 忽略指定的类
        if (!manager.isAutoTrackAppViewScreenIgnored(activity.getClass())) {
            if (manager.isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
                JSONObject pageProperties = new JSONObject();
                pageProperties.put("#url", currentPageUrl);
                pageProperties.put("#screen_name", activity.getClass().getCanonicalName());
                JsonUtils.mergeJSONObject(PageInfoBuilder.getActivityPageInfo(activity), pageProperties);
                trackPageView(activity, currentPageUrl, pageProperties);
            }
        }

        // 更新页面状态
        PageState.referrerUrl = PageState.currentUrl;
        PageState.currentUrl = currentPageUrl;
    }

    /**
     * 追踪 Activity 页面离开（内部使用）
     *
     * @param pageInfo 页面信息
     * @param activity Activity 实例
     */
    public static void trackActivityLeave(JSONObject pageInfo, Activity activity) throws JSONException {
        AnalyseManager manager = AnalyseManager.getInstance();
        if (!manager.isAutoTrackAppViewScreenIgnored(activity.getClass())) {
            if (manager.isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
                // A missing start key reads as 0. The start key is then removed so that internal
                // value never appears in the event.
                long pageStartTimestamp = pageInfo.optLong("key_page_start_time");
                pageInfo.remove("key_page_start_time");
                Float pageDurationSeconds = TimeUtils.elapsedSeconds(pageStartTimestamp, SystemClock.elapsedRealtime());
                // Stays shorter than 0.05 seconds are dropped before any property is added, but
                // the start key has already been removed from pageInfo.
                if (pageDurationSeconds < 0.05F) {
                    return;
                }
                // The URL is recomputed at leave time instead of reusing the value stored on
                // resume.
                pageInfo.put("#url", PageInfoBuilder.getScreenUrl(activity));
                pageInfo.put("#duration", pageDurationSeconds);
                pageInfo.put("#screen_name", activity.getClass().getCanonicalName());
                JsonUtils.mergeJSONObject(PageInfoBuilder.getActivityPageInfo(activity), pageInfo);
                trackPageLeave(activity, pageInfo);
            }
        }
    }

    /**
     * Fragment 生命周期开始回调
     *
     * @param fragment Fragment 实例
     */
    public static void trackFragmentStart(Object fragment) {
        try {
            // 记录页面开始时间
            JSONObject startTimeJson = new JSONObject();
            // Uses the same elapsedRealtime clock that trackPageLeaveEvent subtracts from.
            startTimeJson.put("key_page_start_time", SystemClock.elapsedRealtime());
            
            String url = PageInfoBuilder.getScreenUrl(fragment);
            startTimeJson.put("#url", url);
            
            // The referrer is read before PageReferrer.lastUrl is overwritten below. Activities and
            // fragments share this one referrer chain.
            String referrer = PageReferrer.lastUrl;
            if (!TextUtils.isEmpty(referrer)) {
                startTimeJson.put("#referrer", referrer);
            }
            
            JSONObject fragmentProperties = PageInfoBuilder.getFragmentPageInfo(null, fragment);
            JsonUtils.mergeJSONObject(fragmentProperties, startTimeJson);
            
            // 存储页面开始时间
            pageStartTimes.put(fragment.hashCode(), startTimeJson);
            
            // 更新全局状态 URL
            PageReferrer.lastUrl = url;
        } catch (JSONException e) {
            DevLogKt.logW(logTag + "trackFragmentStart failed: " + e);
        }
    }

    /**
     * 统一的页面离开事件处理
     *
     * @param page           Fragment 或 Activity 实例
     * @param pageProperties 页面属性（包含开始时间）
     */
    public static void trackPageLeaveEvent(Object page, JSONObject pageProperties) {
        try {
            // The start key is removed from the caller's object even when the event is dropped as
            // too short.
            long pageStartTimestamp = pageProperties.optLong("key_page_start_time");
            pageProperties.remove("key_page_start_time");
            
            Float pageDurationSeconds = TimeUtils.elapsedSeconds(pageStartTimestamp, SystemClock.elapsedRealtime());
            // 少于 0.05 秒的页面浏览不参与统计
            if (pageDurationSeconds < 0.05F) {
                return;
            }
            pageProperties.put("#duration", pageDurationSeconds);
            PageViewTracker.trackPageLeave(page, pageProperties);
        } catch (Throwable e) {
            LogUtils.logError(new StringBuilder(), logTag, "trackPageLeaveEvent failed: ", e);
        }
    }
}
