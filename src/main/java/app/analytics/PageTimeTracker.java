/*
 * Activity lifecycle callback that measures how long each activity page stays resumed. On resume
 * it stores the referrer, the URL and an elapsedRealtime start time, keyed by the activity's hash,
 * advances the shared referrer value and reports a page view. On pause it removes that entry and
 * hands it to PageViewTracker to report the leave. Callbacks only arrive after register has been
 * called, and the instance is a holder-based singleton.
 */
package app.analytics;

import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.OnActivityLifecycleCallback;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 页面停留时长追踪器
 * <p>
 * 追踪 Activity 页面的停留时长，在 Resume 时记录开始时间，
 * 在 Pause 时计算停留时长并触发页面离开事件。
 */
public class PageTimeTracker implements OnActivityLifecycleCallback {

    // 待处理的页面数据映射（Activity 哈希码 -> 页面数据）
    public final Map<String, JSONObject> pendingPageData;

    /**
     * 获取单例实例
     */
    public static PageTimeTracker getInstance() {
        return PageTimeTrackerHolder.instance;
    }

    public PageTimeTracker() {
        // Holds one entry per currently resumed activity. Resume adds the entry and pause removes
        // it.
        pendingPageData = new ConcurrentHashMap<>();
    }

    /**
     * 注册生命周期回调
     */
    public void register() {
        LifecycleManager.addOnActivityLifecycleCallback(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // 空实现
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // 空实现
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The referrer must be read before PageReferrer.lastUrl is overwritten below. Reversing
            // the order would make the referrer equal the current URL.
            String referrerUrl = PageReferrer.lastUrl;
            String currentUrl = PageInfoBuilder.getScreenUrl(activity);
            JSONObject pageInfo = new JSONObject();
            if (!TextUtils.isEmpty(referrerUrl)) {
                pageInfo.put("#referrer", referrerUrl);
            }
            pageInfo.put("#url", currentUrl);
            // elapsedRealtime does not change with wall-clock adjustments, and the leave
            // calculation measures against the same clock.
            pageInfo.put("key_page_start_time", SystemClock.elapsedRealtime());
            // set pageResume time with activity hashcode
            String activityHash = LifecycleManager.hash(activity);
            // A second resume without a pause in between simply replaces the earlier start data.
            pendingPageData.put(activityHash, pageInfo);
            // 记录当前页面 URL，作为下一个页面的来源
            PageReferrer.lastUrl = currentUrl;
            PageViewTracker.trackActivityView(currentUrl, activity);
        } catch (Throwable e) {
            // Errors are caught and printed, so a failure in tracking does not propagate into
            // lifecycle dispatch.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String hashCode = LifecycleManager.hash(activity);
            // remove ensures that each resume produces at most one leave. A pause with no recorded
            // resume, such as one after a late registration, returns silently.
            JSONObject pageInfo = pendingPageData.remove(hashCode);
            if (pageInfo == null) {
                return;
            }
            PageViewTracker.trackActivityLeave(pageInfo, activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // 空实现
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // 空实现
    }

    public static final class PageTimeTrackerHolder {
        public static final PageTimeTracker instance = new PageTimeTracker();
    }
}
