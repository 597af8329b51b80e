/*
 * Builds the page values attached to screen events: a screen URL for a fragment, and JSON objects
 * with #screen_name, #title and tracker-supplied properties for an activity or a fragment. Values
 * come first from the ScreenAutoTracker interface, then from annotations, then from the activity
 * title. Canonical class names are the last fallback.
 */
package app.analytics;

import ai.solsavia.analyse.AutoTrackAppViewScreenUrl;
import ai.solsavia.analyse.FragmentTitle;
import ai.solsavia.analyse.ScreenAutoTracker;
import ai.solsavia.analyse.util.JsonUtils;
import ai.solsavia.analyse.util.PropertyUtils;
import ai.solsavia.common.log.DevLogKt;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;

public class PageInfoBuilder {
    public static final String logTag = PageInfoBuilder.class.getSimpleName() + ": ";

    /**
     * Uses the interface's getScreenUrl if implemented, else the AutoTrackAppViewScreenUrl
     * annotation; a null or an exception falls back to the canonical class name. An empty
     * annotation url is not null and is returned as it is.
     */
    public static String getScreenUrl(Object fragment) {
        if (fragment == null) {
            return null;
        }

        try {
            String screenUrl = null;
            if (fragment instanceof ScreenAutoTracker) { // 先从接口中获取
                ScreenAutoTracker screenAutoTracker = (ScreenAutoTracker) fragment;
                screenUrl = screenAutoTracker.getScreenUrl();
            } else { // 在从注解中获取
                Class<?> clazz = fragment.getClass();
                AutoTrackAppViewScreenUrl autoTrackAppViewScreenUrl = clazz.getAnnotation(AutoTrackAppViewScreenUrl.class);
                if (autoTrackAppViewScreenUrl != null) {
                    // 注解的值可以为空
                    screenUrl = autoTrackAppViewScreenUrl.url();
                }
            }

            if (screenUrl != null) {
                return screenUrl;
            }
        } catch (Throwable ignored) {}

        return fragment.getClass().getCanonicalName();
    }

    public static JSONObject getActivityPageInfo(Activity activity) {
        JSONObject page = new JSONObject();
        try {
            // A null activity throws here; the catch swallows it and an empty object is returned.
            page.put("#screen_name", activity.getClass().getCanonicalName());

            String title = ScreenNames.getActivityTitle(activity);
            if (!TextUtils.isEmpty(title)) {
                page.put("#title", title);
            }
            if (activity instanceof ScreenAutoTracker) {
                ScreenAutoTracker screenAutoTracker = (ScreenAutoTracker) activity;
                JSONObject properties = screenAutoTracker.getTrackProperties();
                if (properties != null) {
                    //进行KEY检查
                    if (PropertyUtils.checker.sanitize(properties, "#")) {
                        JsonUtils.mergeJSONObject(properties, page);
                    } else {
                        // 包含自定义属性key是#开头的
                        DevLogKt.logW(logTag + "getActivityPageInfo ScreenAutoTracker properties failed: properties is not allowed.");
                    }
                }
            }
        } catch (Throwable ignored) {}

        return page;
    }

    /**
     * Tracker properties are merged first and #title and #screen_name written after, so those two
     * values replace any same keys the merge left in page.
     */
    public static JSONObject getFragmentPageInfo(Activity activity, Object fragment) {
        JSONObject page = new JSONObject();
        try {
            if (fragment instanceof ScreenAutoTracker) { //属性
                ScreenAutoTracker screenAutoTracker = (ScreenAutoTracker) fragment;
                JSONObject properties = screenAutoTracker.getTrackProperties();
                if (properties != null) {
                    //进行KEY检查
                    if (PropertyUtils.checker.sanitize(properties, "#")) {
                        JsonUtils.mergeJSONObject(properties, page);
                    } else {
                        // 包含自定义属性key是#开头的
                        DevLogKt.logW(logTag + "getFragmentPageInfo ScreenAutoTracker properties failed: properties is not allowed.");
                    }
                }
            }

            String title = null;
            // 有注解的
            if (fragment.getClass().isAnnotationPresent(FragmentTitle.class)) {
                FragmentTitle fragmentTitle = fragment.getClass().getAnnotation(FragmentTitle.class);
                if (fragmentTitle != null) {
                    title = fragmentTitle.title();
                }
            }

            String screenName = null;
            if (activity == null) {
                activity = FragmentUtils.getFragmentActivity(fragment);
            }
            if (activity != null) {
                if (TextUtils.isEmpty(title)) { // 获取到activity
                    title = ScreenNames.getActivityTitle(activity);
                }

                String fragmentName = fragment.getClass().getCanonicalName();
                // Activity a.MainActivity hosting a.HomeFragment gives
                // "a.MainActivity|a.HomeFragment"; with no activity, only the fragment's canonical
                // name is used.
                screenName = String.format(TimeUtils.CHINA_LOCALE, "%s|%s", activity.getClass().getCanonicalName(), fragmentName);
            }

            if (!TextUtils.isEmpty(title)) {
                page.put("#title", title);
            }
            page.put("#screen_name", TextUtils.isEmpty(screenName) ? fragment.getClass().getCanonicalName() : screenName);
        } catch (Throwable ex) {
            LogUtils.logError(new StringBuilder(), logTag, "getFragmentPageInfo failed: ", ex);
        }

        return page;
    }
}
