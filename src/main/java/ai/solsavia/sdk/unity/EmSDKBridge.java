/*
 * Static bridge between Unity code and EmAnalytics and EmPush: most methods forward directly, while others turn
 * JSON strings or integer codes into SDK objects first and swallow parse errors. SDK callbacks
 * travel the other way through wrapper listeners that serialise payloads, campaigns and actions to
 * strings before calling the Unity-side interfaces. Those wrappers live in static fields, so one
 * instance per kind is registered, retargeted and later unregistered. enableAutoTrack stores the
 * chosen auto-track flags in sAutoTrackEvents, which every autoTrack call passes on, and can
 * report #app_start once per process. Typed AB test getters return the caller's default when the
 * lookup throws.
 */
package ai.solsavia.sdk.unity;

import ai.solsavia.analyse.ABTestListener;
import ai.solsavia.analyse.EmAdRevenue;
import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.EmUser;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.push.EmPush;
import ai.solsavia.push.PushMessageListener;
import ai.solsavia.push.iam.InAppMessageListener;
import ai.solsavia.push.iam.model.InAppAction;
import ai.solsavia.push.iam.model.InAppCampaign;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class EmSDKBridge {

    /**
     * Push channel codes accepted by registerPushToken: 1 selects FCM and 2 selects HMS, and any
     * other value registers nothing.
     */
    public static final int TYPE_FCM = 1;
    public static final int TYPE_HMS = 2;

    /**
     * setTrackEventListener adapts this to the SDK callback: a null event type is passed as 0 and
     * null properties as an empty string, and the returned array is read as the allow flag
     * followed by replacement properties JSON.
     */
    public interface ITrackEventListener {

        /**
         * @param eventName 事件名
         * @param properties 事件属性
         * @return return a string array, {"true or false", "data string of add to properties"}
         */
        String[] onTrackEvent(int eventType, String eventName, String properties);
    }

    /**
     * Push callbacks reduced to strings; InnerPushMessageListener fills them from the SDK payload
     * maps through Utils.map2String.
     */
    @Keep
    public interface IPushMessageListener {

        void onNotificationReceived(String message);

        void onSilentNotificationReceived(String message);

        void onNotificationClicked(String message);

        void onNotificationDismissed(String message, boolean isClearAll);

        void handleCustomAction(String actionId);
    }

    /**
     * In-app callbacks receive the campaign and action already rendered by Utils.toJsonString, and
     * custom action arguments rendered by Utils.map2String.
     */
    @Keep
    public interface IInAppMessageListener {

        void onInAppMessageShown(String message);

        void onInAppMessageDismissed(String message);

        void onInAppMessageClicked(String message, String action);

        void handleInAppMessageCustomAction(String actionId);
    }

    /**
     * Receives the boolean result that EmPush.requestNotificationPermission reports.
     */
    @Keep
    public interface IPushPermissionListener {

        void response(boolean success);
    }

    /**
     * Has no parameters, so values must be read separately through the getABTest getters.
     */
    @Keep
    public interface IABTestListener {

        void onGetABTestConfig();
    }

    /**
     * 自动采集日志类型
     * @see EmAnalytics.AutoTrackEventType
     */
    private static int sAutoTrackEvents = 0;

    /**
     * Set once #app_start has been reported from enableAutoTrack, so later calls in the same
     * process do not send it again.
     */
    private static boolean mAppStarted;
    /**
     * Kept so the same wrapper instance can be passed to unregisterABTestListener.
     */
    private static ABTestListener mABTestListener;
    /**
     * Single wrapper registered with EmPush; set to null on removal so a later listener gets a new
     * wrapper.
     */
    private static InnerPushMessageListener pushMessageListener;

    /**
     * Same scheme as pushMessageListener, for in-app message callbacks.
     */
    private static InnerInAppMessageListener inAppMessageListener;

    /**
     * Adapts the SDK's map-based push callbacks to IPushMessageListener; each callback is dropped
     * while no target is set.
     */
    private static class InnerPushMessageListener extends PushMessageListener {

        private IPushMessageListener listener;

        /**
         * Replaces the target without re-registering; the caller registers the wrapper separately.
         */
        public void setListener(IPushMessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void onNotificationReceived(Map<String, ?> payload) {
            if (null != listener) {
                listener.onNotificationReceived(Utils.map2String(payload));
            }
        }

        @Override
        public void onSilentNotificationReceived(Map<String, ?> payload) {
            if (null != listener) {
                listener.onSilentNotificationReceived(Utils.map2String(payload));
            }
        }

        @Override
        public void onNotificationClicked(Map<String, ?> payload) {
            if (null != listener) {
                listener.onNotificationClicked(Utils.map2String(payload));
            }
        }

        @Override
        public void onNotificationDismissed(Map<String, ?> payload, boolean isClearAll) {
            if (null != listener) {
                listener.onNotificationDismissed(Utils.map2String(payload), isClearAll);
            }
        }

        @Override
        public void handleCustomAction(Map<String, ?> payload) {
            if (null != listener) {
                listener.handleCustomAction(Utils.map2String(payload));
            }
        }
    }

    /**
     * Adapts in-app callbacks to IInAppMessageListener, serialising campaigns and actions to JSON
     * strings and dropping events while no target is set.
     */
    private static class InnerInAppMessageListener extends InAppMessageListener {

        private IInAppMessageListener mInAppMessageListener;

        public void setListener(IInAppMessageListener listener) {
            this.mInAppMessageListener = listener;
        }

        @Override
        public void onInAppMessageShown(InAppCampaign campaign) {
            if (mInAppMessageListener != null) {
                mInAppMessageListener.onInAppMessageShown(Utils.toJsonString(campaign));
            }
        }

        @Override
        public void onInAppMessageDismissed(InAppCampaign campaign) {
            if (mInAppMessageListener != null) {
                mInAppMessageListener.onInAppMessageDismissed(Utils.toJsonString(campaign));
            }
        }

        /**
         * Campaign and action are serialised separately, so the receiver gets two independent JSON
         * strings.
         */
        @Override
        public void onInAppMessageClicked(InAppCampaign campaign, InAppAction action) {
            if (mInAppMessageListener != null) {
                mInAppMessageListener.onInAppMessageClicked(Utils.toJsonString(campaign), Utils.toJsonString(action));
            }
        }

        @Override
        public void handleInAppMessageCustomAction(Map<String, ?> args) {
            if (mInAppMessageListener != null) {
                mInAppMessageListener.handleInAppMessageCustomAction(Utils.map2String(args));
            }
        }
    }

    public static void init(String appKey) {
        EmAnalytics.init(appKey);
    }

    /**
     * Overloads without properties forward null to the full form.
     */
    public static void track(String event) {
        track(event, null);
    }

    public static void track(String event, JSONObject properties) {
        EmAnalytics.track(event, properties);
    }

    public static void trackIAP(double amount, String productId) {
        trackIAP(amount, productId, null);
    }

    public static void trackIAP(double amount, String productId, JSONObject properties) {
        EmAnalytics.trackIAP(amount, productId, properties);
    }

    public static void trackRevenue(String productId, double amount, String currency) {
        trackRevenue(productId, amount, currency, null);
    }

    public static void trackRevenue(String productId, double amount, String currency, JSONObject properties) {
        EmAnalytics.trackRevenue(productId, amount, currency, properties);
    }

    /**
     * Builds an EmUser from a JSON string; only keys present in the object are set, so absent keys
     * leave the user fields untouched.
     */
    public static void trackUser(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            // An empty object such as {} sends nothing at all.
            if (json.length() == 0) return;
            EmUser user = new EmUser();
            if (json.has("first_name"))
                user.setFirstName(json.optString("first_name"));
            if (json.has("last_name"))
                user.setLastName(json.optString("last_name"));
            if (json.has("full_name"))
                user.setFullName(json.optString("full_name"));
            if (json.has("email"))
                user.setEmail(json.optString("email"));
            if (json.has("phone"))
                user.setPhone(json.optString("phone"));
            if (json.has("gender")) {
                // Non-numeric or negative gender values fall back to -1 and are skipped; for
                // example "x" or -2 leaves gender unset, while 1 goes to EmUser.Gender.of.
                int gender = json.optInt("gender", -1);
                if (gender > -1) {
                    user.setGender(EmUser.Gender.of(gender));
                }
            }
            if (json.has("dob")) {
                // dob is read as epoch milliseconds for java.util.Date; 0 is kept as the epoch
                // itself, while -1 or a non-numeric value skips the date.
                long dob = json.optLong("dob", -1);
                if (dob > -1) {
                    user.setDateOfBirth(new Date(dob));
                }
            }
            EmAnalytics.trackUser(user);
        } catch (Throwable e) {
            // Malformed JSON lands here: the stack trace is printed and no user is tracked.
            e.printStackTrace();
        }
    }

    /**
     * Builds an EmAdRevenue from a JSON string and tracks it; missing string keys become empty
     * strings through optString rather than null.
     */
    public static void trackAdRevenue(String data) {

        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            if (json.length() == 0) return;
            String mediation = json.optString("ad_mediation");
            // A missing or non-numeric revenue becomes NaN, which is passed on unchanged.
            double revenue = json.optDouble("revenue");
            String currency = json.optString("currency");
            String adUnitId = json.optString("ad_unitId");
            String adFormat = json.optString("ad_format");
            String adNetwork = json.optString("ad_network");
            String adPlacementId = json.optString("ad_placement_id");
            String adInstanceId = json.optString("ad_instance_id");
            String adInstanceName = json.optString("ad_instance_name");
            String adPrecision = json.optString("ad_precision");
            EmAdRevenue adRevenue = new EmAdRevenue(mediation);
            adRevenue.setRevenue(revenue, currency)
                    .setAdUnitId(adUnitId)
                    .setAdFormat(adFormat)
                    .setAdNetwork(adNetwork)
                    .setAdPlacementId(adPlacementId)
                    .setAdInstanceId(adInstanceId)
                    .setAdInstanceName(adInstanceName)
                    .setAdPrecision(adPrecision);
            // Extra properties are parsed in their own try so a malformed value is dropped while
            // the revenue event is still tracked.
            try {
                // optString returns a nested object's JSON text as well as a plain string, so
                // extra_properties may be sent either as an object or as an escaped JSON string.
                String extraProperties = json.optString("extra_properties");
                if (!TextUtils.isEmpty(extraProperties)) {
                    JSONObject extra = new JSONObject(extraProperties);
                    adRevenue.setExtra(extra);
                }
            } catch (Throwable ignored) {
            }
            EmAnalytics.trackAdRevenue(adRevenue);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void timeEvent(String event) {
        EmAnalytics.timeEvent(event);
    }

    public static void enableTrackScreenOrientation(boolean enable) {
        EmAnalytics.enableTrackScreenOrientation(enable);
    }

    /**
     * Converts the integer flags into AutoTrackEventType values through Utils.isAutoTrackEvent,
     * one check per type; zero or a negative value enables nothing and passes an empty list.
     */
    public static void enableAutoTrack(int eventTypes) {
        // Stored before anything is tracked because autoTrack passes this value to
        // EmAnalytics.autoTrack, including the #app_start call below.
        sAutoTrackEvents = eventTypes;
        List<EmAnalytics.AutoTrackEventType> types = new ArrayList<>();
        boolean hasLifecycle = false;
        if (eventTypes > 0) {
            EmAnalytics.AutoTrackEventType eventType = EmAnalytics.AutoTrackEventType.TRACK_INSTALL;
            if (Utils.isAutoTrackEvent(eventTypes, eventType)) {
                types.add(eventType);
            }
            eventType = EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE;
            // Remembered so the app start report below runs only when lifecycle tracking is among
            // the requested types.
            hasLifecycle = Utils.isAutoTrackEvent(eventTypes, eventType);
            if (hasLifecycle) {
                types.add(eventType);
            }
            eventType = EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW;
            if (Utils.isAutoTrackEvent(eventTypes, eventType)) {
                types.add(eventType);
            }
            eventType = EmAnalytics.AutoTrackEventType.TRACK_CLICK;
            if (Utils.isAutoTrackEvent(eventTypes, eventType)) {
                types.add(eventType);
            }
            eventType = EmAnalytics.AutoTrackEventType.TRACK_CRASH;
            if (Utils.isAutoTrackEvent(eventTypes, eventType)) {
                types.add(eventType);
            }
        }
        EmAnalytics.enableAutoTrack(types);
        if (hasLifecycle) {
            try {
                // Reported at most once: skipped when this bridge already sent it or when
                // AnalyseManager says an app start was already reported.
                if (!mAppStarted && !AnalyseManager.getInstance().hasReportAppStart()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("#resume_from_background", 0);
                    autoTrack(EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE.value(), "#app_start", jsonObject);
                    timeEvent("#app_exit");
                    // Set only after both calls succeed; if either throws, the catch below leaves
                    // it false and a later call may try again.
                    mAppStarted = true;
                    Log.i("Em Unity Bridge", "report app_start");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every auto-tracked event carries the flags last passed to enableAutoTrack, or 0 if it was
     * never called.
     */
    public static void autoTrack(int eventType, String eventName, JSONObject properties) {
        EmAnalytics.autoTrack(sAutoTrackEvents, eventType, eventName, properties);
    }

    public static void flush() {
        EmAnalytics.flush();
    }

    public static void setSuperProperties(JSONObject superProperties) {
        EmAnalytics.setSuperProperties(superProperties);
    }

    public static String getSuperProperties() {
        JSONObject superProperties = EmAnalytics.getSuperProperties();
        // null when the SDK has no super properties object, otherwise its JSON text.
        return superProperties == null ? null : superProperties.toString();
    }

    public static void clearSuperProperties() {
        EmAnalytics.clearSuperProperties();
    }

    public static void unsetSuperProperty(String... keys) {
        // A null key array is ignored; userUnset below performs no such check.
        if (keys == null) return;
        EmAnalytics.unsetSuperProperty(keys);
    }

    public static void login(String userId) {
        EmAnalytics.login(userId);
    }

    public static void signup(String distinctId) {
        EmAnalytics.signup(distinctId);
    }

    public static void logout() {
        EmAnalytics.logout();
    }

    public static void userSet(JSONObject profile) {
        EmAnalytics.userSet(profile);
    }

    public static void userSetOnce(JSONObject profile) {
        EmAnalytics.userSetOnce(profile);
    }

    /**
     * The JSON string is converted by Utils.str2MapNum before the SDK call; userAppend and
     * userUniqAppend use Utils.str2MapList instead.
     */
    public static void userAdd(String json) {
        EmAnalytics.userAdd(Utils.str2MapNum(json));
    }

    public static void userDelete() {
        EmAnalytics.userDelete();
    }

    public static void userAppend(String json) {
        EmAnalytics.userAppend(Utils.str2MapList(json));
    }

    public static void userUniqAppend(String json) {
        EmAnalytics.userUniqAppend(Utils.str2MapList(json));
    }

    public static void userUnset(String... keys) {
        EmAnalytics.userUnset(keys);
    }

    public static void setLogEnable(boolean logEnable) {
        EmAnalytics.setLogEnable(logEnable);
    }

    public static void navigateNotificationSettings() {
        EmPush.navigateNotificationSettings();
    }

    public static String getSDKVersion() {
        return EmAnalytics.getSDKVersion();
    }

    /* ---------------- Push ----------------- */

    /**
     * {@link #TYPE_FCM} or {@link #TYPE_HMS}
     */
    public static void registerPushToken(String token, int type) {
        // Unknown type codes fall through the switch and the token is silently dropped.
        switch (type) {
            case TYPE_FCM:
                EmPush.registerPushToken(token, EmPush.PushType.FCM);
                break;
            case TYPE_HMS:
                EmPush.registerPushToken(token, EmPush.PushType.HMS);
                break;
        }
    }

    public static boolean isNotificationPermissionGranted() {
        return EmPush.isNotificationPermissionGranted();
    }

    public static void requestNotificationPermission(boolean fallbackToSettings, IPushPermissionListener listener) {
        // The result is forwarded only when a listener was given; a null listener still triggers
        // the request.
        EmPush.requestNotificationPermission(fallbackToSettings, granted -> {
            if (null != listener) {
                listener.response(granted);
            }
        });
    }

    public static boolean showNotificationPermissionRationale() {
        boolean show = false;
        try {
            // Uses the activity Unity currently exposes; with no such activity, or on any error,
            // false is returned.
            Activity unityActivity = UnityPlayer.currentActivity;
            if (null != unityActivity) {
                show = EmPush.showNotificationPermissionRationale(unityActivity);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return show;
    }

    public static void setPushMessageListener() {
        setPushMessageListener(null);
    }

    public static void setPushMessageListener(IPushMessageListener listener) {
        // A null listener unregisters the current wrapper and discards it, so the next
        // registration creates a fresh one.
        if (null == listener) {
            EmPush.unregisterMessageListener(pushMessageListener);
            pushMessageListener = null;
        } else {
            // An existing wrapper is reused and only its target swapped, then registered again
            // with EmPush.
            if (null == pushMessageListener) {
                pushMessageListener = new InnerPushMessageListener();
            }
            pushMessageListener.setListener(listener);
            EmPush.registerMessageListener(pushMessageListener);
        }
    }

    public static boolean isEmPushMessage(String payload) {
        return EmPush.isEmPushMessage(payload);
    }

    public static void handleRemoteMessage(String payload) {
        EmPush.handleRemoteMessage(payload);
    }

    /* ---------------------- In-App Message ------------------------ */

    public static void setInAppMessageEnabled(boolean enabled) {
        EmPush.setInAppMessageEnabled(enabled);
    }

    public static boolean isInAppMessageEnabled() {
        return EmPush.isInAppMessageEnabled();
    }

    public static void setInAppMessageListener() {
        setInAppMessageListener(null);
    }

    public static void setInAppMessageListener(IInAppMessageListener listener) {
        // Same lifecycle as setPushMessageListener: null unregisters and discards the wrapper,
        // otherwise the wrapper is created if needed, retargeted and registered.
        if (listener == null) {
            EmPush.unregisterInAppMessageListener(inAppMessageListener);
            inAppMessageListener = null;
        } else {
            if (null == inAppMessageListener) {
                inAppMessageListener = new InnerInAppMessageListener();
            }
            inAppMessageListener.setListener(listener);
            EmPush.registerInAppMessageListener(inAppMessageListener);
        }
    }

    /* ---------------------------------------------------------- */

    public static void setTrackEventListener(ITrackEventListener listener) {
        if (listener == null) {
            // A null listener clears the SDK track callback.
            EmAnalytics.setTrackEventListener(null);
        } else {
            EmAnalytics.setTrackEventListener((eventType, eventName, properties) -> {
                String[] reply = listener.onTrackEvent(
                        eventType != null ? eventType.value() : 0, eventName,
                        properties == null ? "" : properties.toString()
                );
                // A null array from the listener makes the callback return false.
                if (reply == null) {
                    return false;
                }
                try {
                    boolean allow = true;
                    String allowStr = reply[0];
                    // Only the text false, in any letter case, sets allow to false; an empty
                    // string or any other text keeps it true. For example {"FALSE", ""} returns
                    // false, while {"no", ""} returns true.
                    if (!TextUtils.isEmpty(allowStr) && allowStr.equalsIgnoreCase("false")) {
                        allow = false;
                    }
                    try {
                        // A missing second element or malformed JSON is caught here and printed,
                        // leaving the properties as they were and the allow decision unchanged.
                        String propertiesStr = reply[1];
                        if (!TextUtils.isEmpty(propertiesStr)) {
                            JSONObject newProperties = new JSONObject(propertiesStr);
                            // The replacement is applied to the SDK's own properties object
                            // through Utils.removeKeys and Utils.putKeys rather than returned, and
                            // only when the second element is non-empty.
                            Utils.removeKeys(properties);
                            Utils.putKeys(properties, newProperties);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    return allow;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when reading the allow flag fails, for example on an empty array.
                return false;
            });
        }
    }

    /* ---------------- AB Testing ------------------ */

    public static void setABTestListener() {
        setABTestListener(null);
    }

    public static void setABTestListener(IABTestListener listener) {
        if (listener == null) {
            EmAnalytics.unregisterABTestListener(mABTestListener);
            mABTestListener = null;
        } else {
            // The wrapper captures the listener, so a new listener replaces the old wrapper.
            EmAnalytics.unregisterABTestListener(mABTestListener);
            mABTestListener = new ABTestListener() {
                @Override
                public void onGetABTestConfig() {
                    listener.onGetABTestConfig();
                }
            };
            EmAnalytics.registerABTestListener(mABTestListener);
        }
    }

    @Nullable
    public static String getABTestStringValue(String key, String defaultValue) {
        return EmAnalytics.getABTestValue(key, defaultValue, String.class);
    }

    public static boolean getABTestBoolValue(String key, boolean defaultValue) {
        try {
            Boolean value = EmAnalytics.getABTestValue(key, Boolean.valueOf(defaultValue), Boolean.class);
            // Only a non-null TRUE result gives true, so a null result gives false rather than
            // defaultValue; defaultValue is used only when the lookup throws.
            return Boolean.TRUE.equals(value);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return defaultValue;
    }

    public static double getABTestDoubleValue(String key, double defaultValue) {
        try {
            // Primitive double.class is requested; a null result makes doubleValue throw, which
            // the catch turns into defaultValue. The int and long getters below work the same way.
            return EmAnalytics.getABTestValue(key, Double.valueOf(defaultValue), double.class).doubleValue();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return defaultValue;
    }

    public static int getABTestIntValue(String key, int defaultValue) {
        try {
            return EmAnalytics.getABTestValue(key, Integer.valueOf(defaultValue), int.class).intValue();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return defaultValue;
    }

    public static long getABTestLongValue(String key, long defaultValue) {
        try {
            return EmAnalytics.getABTestValue(key, Long.valueOf(defaultValue), long.class).longValue();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return defaultValue;
    }

    @Nullable
    public static <T> T getABTestValue(String key, T defaultValue) {
        // The type is inferred from defaultValue, and unlike the typed getters there is no
        // exception handling.
        return EmAnalytics.getABTestValue(key, defaultValue);
    }

    /* ----------------------------------------------- */

    public static void enableThirdPartyDataSync(int type, JSONObject config) {
        // The JSON config is flattened by Utils.json2Map before forwarding;
        // enableConversionDataSync does the same with its values.
        EmAnalytics.enableThirdPartyDataSync(type, Utils.json2Map(config));
    }

    public static void enableConversionDataSync(int source, JSONObject values) {
        EmAnalytics.enableConversionDataSync(source, Utils.json2Map(values));
    }
}
