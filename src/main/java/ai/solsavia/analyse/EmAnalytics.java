/*
 * Public static API of the analytics SDK. Almost every method forwards its arguments unchanged to
 * the AnalyseManager singleton and returns its result, so the behavior for null, empty or repeated
 * input is decided there. The A/B test listener methods are the exception: they edit
 * ABTestManager's listener collection directly. The nested AutoTrackEventTypeValue and
 * AutoTrackEventType give the bit values for automatic tracking and map reserved event names to
 * those types.
 */
package ai.solsavia.analyse;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.ABTestManager;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK外部接口类.
 */
@Keep
@SuppressWarnings("unused")
public class EmAnalytics {

    /**
     * 初始化SDK.
     *
     * @param appKey APP_KEY
     */
    public static void init(@NonNull String appKey) {
        // Calls the manager's one-argument init instead of passing a null listener to the
        // two-argument form.
        AnalyseManager.getInstance().init(appKey);
    }

    /**
     * 初始化SDK.
     *
     * @param appKey   APP_KEY
     * @param listener 初始化回调
     */
    public static void init(@NonNull String appKey, @Nullable InitListener listener) {
        AnalyseManager.getInstance().init(appKey, listener);
    }

    /**
     * 开关Log日志.
     *
     * @param enabled 是否打开Log日志
     */
    public static void setLogEnable(boolean enabled) {
        AnalyseManager.getInstance().setLogEnable(enabled);
    }

    /**
     * 上报自定义事件.
     *
     * @param event 事件名
     */
    public static void track(@NonNull String event) {
        // Same as track(event, null): an event with no extra properties.
        track(event, null);
    }

    /**
     * 上报自定义事件，并添加一些属性.
     *
     * @param event      事件名
     * @param properties 事件属性键值对
     */
    public static void track(@NonNull String event, @Nullable JSONObject properties) {
        // Null properties are passed on as null, and any checking of the name or the properties is
        // left to AnalyseManager.
        AnalyseManager.getInstance().track(event, properties);
    }

    /**
     * 上报IAP数据.
     *
     * @param amount     支付金额
     * @param currency   支付币种
     * @param properties 事件属性键值对
     */
    public static void trackIAP(double amount, @NonNull String currency, @Nullable JSONObject properties) {
        AnalyseManager.getInstance().trackIAP(amount, currency, properties);
    }

    /**
     * 上报Revenue数据.
     * @param productId  商品ID
     * @param amount     支付金额
     * @param currency   支付币种
     * @param properties 事件属性键值对
     */
    public static void trackRevenue(@NonNull String productId, double amount, @NonNull String currency, @NonNull JSONObject properties) {
        // Unlike trackIAP, this method marks properties as non-null and requires a productId.
        AnalyseManager.getInstance().trackRevenue(productId, amount, currency, properties);
    }

    /**
     * 统计事件的时长
     * @param event 要统计的事件名
     */
    public static void timeEvent(@NonNull String event) {
        // Forwards only the event name. Nothing is returned, and no timer handle is exposed to the
        // caller.
        AnalyseManager.getInstance().timeEvent(event);
    }

    /*
    公共事件属性
     */
    public static @NonNull
    JSONObject getSuperProperties() {
        // Returns whatever object the manager gives back. It is marked non-null, so callers do not
        // null-check it.
        return AnalyseManager.getInstance().getSuperProperties();
    }

    public static void setSuperProperties(@NonNull JSONObject properties) {
        AnalyseManager.getInstance().setSuperProperties(properties);
    }

    public static void unsetSuperProperty(@NonNull String... names) {
        // Passes the varargs array as it is; a call with no names gives an empty array.
        AnalyseManager.getInstance().unsetSuperProperty(names);
    }

    public static void clearSuperProperties() {
        AnalyseManager.getInstance().clearSuperProperties();
    }


    /**
     * 上报页面浏览事件.
     *
     * @param context 页面对象
     */
    public static void trackPageView(@NonNull Object context) {
        // context is typed as Object, so any page object compiles, and the manager decides which
        // types it accepts.
        AnalyseManager.getInstance().trackPageView(context);
    }

    /**
     * 上报页面浏览结束事件.
     *
     * @param context 页面对象
     */
    public static void trackPageLeave(@NonNull Object context) {
        AnalyseManager.getInstance().trackPageLeave(context);
    }

    /**
     * 上报按钮点击事件.
     *
     * @param view 要上报的view
     */
    public static void trackViewClick(@Nullable View view) {
        // view may be null here, and the manager decides what a null view means.
        AnalyseManager.getInstance().trackViewClick(view);
    }

    /**
     * 忽略指定的view.
     *
     * @param view 要忽略的view
     */
    public static void ignoreView(@Nullable View view) {
        AnalyseManager.getInstance().ignoreView(view);
    }

    /**
     * 忽略指定类型的view.
     *
     * @param classes 要忽略的view类型
     */
    public static void ignoreViewTypes(@NonNull List<Class<?>> classes) {
        AnalyseManager.getInstance().ignoreViewTypes(classes);
    }

    /**
     * 忽略哪些页面的自动页面浏览事件.
     *
     * @param classes 要忽略的页面类型列表
     */
    public static void ignoreAutoTrackScreens(@NonNull List<Class<?>> classes) {
        AnalyseManager.getInstance().ignoreAutoTrackScreens(classes);
    }

    /**
     * 为WebView设置JS桥接
     *
     * @param webView 目标WebView
     */
    public static void setJsBridge(@Nullable WebView webView) {
        AnalyseManager.getInstance().setJsBridge(webView);
    }

    /*
    注册事件监听
     */
    public static void setTrackEventListener(@Nullable TrackEventListener listener) {
        AnalyseManager.getInstance().setTrackEventListener(listener);
    }

    /*
    自动采集事件
     */
    public static void enableAutoTrack(@NonNull List<AutoTrackEventType> eventTypeList) {
        // Takes the enum list, while autoTrack below takes raw int type and subtype codes instead.
        AnalyseManager.getInstance().enableAutoTrack(eventTypeList);
    }

    public static void autoTrack(int eventType, int eventSubType, String event, JSONObject properties) {
        // eventType is passed as a plain int, so its meaning depends on the manager; the values in
        // AutoTrackEventTypeValue are the ones defined here.
        AnalyseManager.getInstance().autoTrack(eventType, eventSubType, event, properties);
    }


    /*
    关于用户相关信息设置
     */
    public static void signup(@NonNull String accountId) {
        AnalyseManager.getInstance().signup(accountId);
    }

    public static void login(@NonNull String accountId) {
        AnalyseManager.getInstance().login(accountId);
    }

    public static void logout() {
        AnalyseManager.getInstance().logout();
    }

    public static void userSet(@NonNull JSONObject data) {
        AnalyseManager.getInstance().userSet(data);
    }

    public static void userAdd(@NonNull Map<String, ? extends Number> userProperties) {
        AnalyseManager.getInstance().userAdd(userProperties);
    }

    public static void userDelete() {
        AnalyseManager.getInstance().userDelete();
    }

    /**
     * As with unsetSuperProperty, an empty argument list arrives as an empty array.
     */
    public static void userUnset(@NonNull String... userPropertyNames) {
        AnalyseManager.getInstance().userUnset(userPropertyNames);
    }

    public static void userSetOnce(@NonNull JSONObject data) {
        AnalyseManager.getInstance().userSetOnce(data);
    }

    public static void userAppend(@NonNull Map<String, List<Object>> userProperties) {
        AnalyseManager.getInstance().userAppend(userProperties);
    }

    public static void userUniqAppend(@NonNull Map<String, List<Object>> userProperties) {
        AnalyseManager.getInstance().userUniqAppend(userProperties);
    }

    public static void flush() {
        // Forwards a flush request, and the manager decides whether it runs now or later.
        AnalyseManager.getInstance().flush();
    }

    /**
     * 从第三方渠道来源导入转化数据
     *
     * @param source 数据来源
     * @param data   转化数据: AppsFlyer's conversion data map (source 1), or Adjust's
     *               AdjustAttribution (source 2), where null asks the Adjust SDK for it
     */
    public static void enableConversionDataSync(int source, @Nullable Object data) {
        AnalyseManager.getInstance().enableConversionDataSync(source, data);
    }

    /**
     * 上报广告收入数据
     *
     * @param revenue Ad Revenue.
     */
    public static void trackAdRevenue(@NonNull EmAdRevenue revenue) {
        // Sends the revenue through the manager, unlike EmAdRevenue.track, which calls
        // AnalyseManager.trackInternal itself.
        AnalyseManager.getInstance().trackAdRevenue(revenue);
    }

    /**
     * 上报用户信息
     *
     * @param user 用户对象
     */
    public static void trackUser(@NonNull EmUser user) {
        // Goes through the manager, whereas EmUser.track calls userOperation directly.
        AnalyseManager.getInstance().trackUser(user);
    }

    /**
     * 是否采集屏幕方向
     * @param enable 是否启用
     */
    public static void enableTrackScreenOrientation(boolean enable) {
        AnalyseManager.getInstance().enableTrackScreenOrientation(enable);
    }

    /**
     * @return 返回SDK版本号
     */
    public static @NonNull String getSDKVersion() {
        return AnalyseManager.getInstance().getSDKVersion();
    }

    @Keep
    public static class AutoTrackEventTypeValue {
        /**
         * Each value is a distinct bit, so several can share one int: lifecycle plus click is 2 |
         * 8 = 10. TRACK_NONE is 0 and adds no bit.
         */
        public static final int TRACK_NONE = 0;
        public static final int TRACK_INSTALL = 1;
        public static final int TRACK_LIFECYCLE = 1 << 1;
        public static final int TRACK_SCREEN_VIEW = 1 << 2;
        public static final int TRACK_CLICK = 1 << 3;
        public static final int TRACK_CRASH = 1 << 5;

        /**
         * Private constructor, because the class only holds constants.
         */
        private AutoTrackEventTypeValue() {}
    }

    @Keep
    public enum AutoTrackEventType {
        TRACK_NONE(AutoTrackEventTypeValue.TRACK_NONE),
        TRACK_INSTALL(AutoTrackEventTypeValue.TRACK_INSTALL),
        TRACK_LIFECYCLE(AutoTrackEventTypeValue.TRACK_LIFECYCLE),
        TRACK_SCREEN_VIEW(AutoTrackEventTypeValue.TRACK_SCREEN_VIEW),
        TRACK_CLICK(AutoTrackEventTypeValue.TRACK_CLICK),
        TRACK_CRASH(AutoTrackEventTypeValue.TRACK_CRASH);

        /**
         * The bit from AutoTrackEventTypeValue, returned by value() for use as an int code.
         */
        private final int value;
        AutoTrackEventType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Maps a reserved event name to its automatic-tracking type. Null or empty names, and any
         * name not listed, give TRACK_NONE. The match is exact and case-sensitive, so "#app_start"
         * gives TRACK_LIFECYCLE but "#App_Start" gives TRACK_NONE.
         */
        public static AutoTrackEventType autoTrackEventTypeFromEventName(String eventName) {
            // Checked first because a switch on a null String throws NullPointerException.
            if (TextUtils.isEmpty(eventName)) {
                return TRACK_NONE;
            }

            switch (eventName) {
                case "#app_start":
                case "#app_exit":
                    return TRACK_LIFECYCLE;

                case "#app_page_view":
                case "#app_page_leave":
                    return TRACK_SCREEN_VIEW;

                case "#app_install":
                case "#app_update":
                    return TRACK_INSTALL;

                case "#app_click":
                    return TRACK_CLICK;

                case "#app_crash":
                    return TRACK_CRASH;

                default:
                    return TRACK_NONE;
            }
        }
    }

    // A/B Test相关API

    /**
     * 注册 A/B Test Listener
     *
     * @param listener 需要接收结果的回调函数
     */
    public static void registerABTestListener(@Nullable ABTestListener listener) {
        // Edits ABTestManager.listeners directly instead of going through AnalyseManager, and the
        // log line runs even for null.
        ABTestManager manager = ABTestManager.getInstance();
        DevLogKt.logD("ABTest registerABTestListener: " + listener);
        // Null is ignored, and contains stops the same listener from being added twice, so
        // registering it twice still leaves one entry.
        if (listener != null && !manager.listeners.contains(listener)) {
            manager.listeners.add(listener);
        }
    }

    /**
     * 取消掉 A/B Test Listener
     *
     * @param listener 回调函数
     */
    public static void unregisterABTestListener(@Nullable ABTestListener listener) {
        ABTestManager manager = ABTestManager.getInstance();
        DevLogKt.logD("ABTest unregisterABTestListener: " + listener);
        // Null is ignored, and a listener that was never registered is simply not found.
        if (listener != null) {
            manager.listeners.remove(listener);
        }
    }

    /**
     * 获取A/B Test结果
     *
     * @param key          A/B Test key
     * @param defaultValue 如果失败，返回默认值
     */
    public static <T> T getABTestValue(@Nullable String key, T defaultValue) {
        // Passes null as the type argument; use the overload below to give the expected Class.
        return ABTestManager.getInstance().getABTestValue(key, defaultValue, null);
    }

    /**
     * 获取A/B Test结果
     *
     * @param key          A/B Test key
     * @param defaultValue 如果失败，返回默认值
     * @param type         返回值的类型
     */
    public static <T> T getABTestValue(@Nullable String key, T defaultValue, @Nullable Class<T> type) {
        return ABTestManager.getInstance().getABTestValue(key, defaultValue, type);
    }

    public static void enableThirdPartyDataSync(int source) {
        // Same as calling the two-argument form with a null config.
        enableThirdPartyDataSync(source, null);
    }

    /**
     * 从第三方渠道来源导入转化数据
     *
     * @param source 第三方数据源
     * @param config 配置信息
     */
    public static void enableThirdPartyDataSync(int source, @Nullable Map<String, Object> config) {
        // config may be null and is forwarded unchanged together with source.
        AnalyseManager.getInstance().enableThirdPartyDataSync(source, config);
    }
}
