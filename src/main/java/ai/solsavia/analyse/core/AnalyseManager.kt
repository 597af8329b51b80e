/*
 * Gathers the analytics API behind one singleton. Custom events, revenue, login state, super
 * properties, page views and clicks are checked, copied and handed to EventTracker. User profile
 * operations go to UserPropertyTracker. Building the singleton registers the app lifecycle, page time
 * and fragment callbacks, so the first getInstance() call wires up automatic tracking. Automatic
 * events are allowed either by a local type list from enableAutoTrack or by the InitConfig held by
 * InitManager; mAutoTrackPriority and mHasEnabled decide which source wins. Super properties, the
 * ssid and the login time are kept in SPUtils, while timers, listeners and ignore lists live only
 * in memory.
 */
package ai.solsavia.analyse.core

import ai.solsavia.analyse.EmAdRevenue
import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType
import ai.solsavia.analyse.EmUser
import ai.solsavia.analyse.IgnoreTrackAppClick
import ai.solsavia.analyse.IgnoreTrackAppViewScreen
import ai.solsavia.analyse.IgnoreTrackAppViewScreenAndAppClick
import ai.solsavia.analyse.InitListener
import ai.solsavia.analyse.TrackEventListener
import ai.solsavia.analyse.model.InitConfig
import ai.solsavia.analyse.util.JsonUtils
import ai.solsavia.analyse.util.SingleThreadUtils
import ai.solsavia.analyse.util.PropertyUtils
import ai.solsavia.common.BaseConstants
import ai.solsavia.common.OnIdChangeListener
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.sLogD
import ai.solsavia.common.log.sLogI
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.AppUtils
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.DeviceUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.SPUtils
import ai.solsavia.common.utils.isNullOrEmpty
import ai.solsavia.sdk.code.R

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.SensorManager
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.webkit.WebView

import androidx.annotation.Keep

import app.analytics.CrashTracker
import app.analytics.ErrorLogger
import app.analytics.FragmentTrackRegistrar
import app.analytics.EventTracker
import app.analytics.ConversionDataSyncer
import app.analytics.ScreenOrientationListener
import app.analytics.ViewContext
import app.analytics.ClickInfoInjector
import app.analytics.ReservedPropertyNames
import app.analytics.PageTimeTracker
import app.analytics.AppLifecycleTracker
import app.analytics.PageViewTracker
import app.analytics.TimeUtils
import app.analytics.LogUtils
import app.analytics.UserPropertyTracker
import app.analytics.ActivityResolver
import app.analytics.ViewClickTracker
import app.analytics.ElapsedTimer
import app.analytics.FragmentUtils
import app.analytics.AppInstallTracker
import app.analytics.PageInfoBuilder
import app.analytics.ScreenNames

import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@Keep
class AnalyseManager private constructor() {
    object SingletonHolder {
        @JvmField
        val INSTANCE = AnalyseManager()
    }

    /**
     * AutoTrack 优先级
     *
     */
    enum class AutoTrackPriority {
        /**
         * 普通
         */
        NORMAL,

        /**
         * 服务端优先
         */
        SERVER
    }

    /**
     * Stays null until enableAutoTrack gets a non-null list; each such call replaces the whole
     * contents. It is only consulted by isAutoTrackEventType when priority is NORMAL and
     * mHasEnabled is true.
     */
    private var mAutoTrackEventTypeList: MutableList<AutoTrackEventType?>? = null
    /**
     * Holds Class.hashCode() values rather than Class objects, so both ignore checks compare
     * classes by hash. It is created lazily as a CopyOnWriteArrayList the first time screens are
     * ignored.
     */
    private var mAutoTrackIgnoredCls: MutableList<Int>? = null
    /**
     * Matches view classes exactly (no subclass check here); nulls and duplicates are skipped when
     * adding. Other code reads it through getIgnoredViewTypeList.
     */
    private var mIgnoredViewTypeList: MutableList<Class<*>>? = null
    /**
     * Non-null only while orientation tracking is on; disabling drops it, so the next enable
     * builds a new listener.
     */
    private var mOrientationDetector: ScreenOrientationListener? = null
    private var mTrackEventListener: TrackEventListener? = null
    private var mLogEnabled = false
    /**
     * Set to true by the first enableAutoTrack call and never reset. While it is false, autoTrack
     * and isAutoTrackEventType follow the server config, whatever the priority.
     */
    private var mHasEnabled = false
    /**
     * Starts as NORMAL in init; only enableInitAutoTrack changes it afterwards.
     */
    private var mAutoTrackPriority: AutoTrackPriority?
    private val mOnIdChangeListeners = CopyOnWriteArrayList<OnIdChangeListener>()
    /**
     * Maps an event name to the timer started by timeEvent; obtainEventDur removes the entry it
     * reads. ConcurrentHashMap rejects null keys, so callers must pass a non-null name.
     */
    private val mTrackTimer: MutableMap<String?, ElapsedTimer?> = ConcurrentHashMap<String?, ElapsedTimer?>()

    /**
     * The priority default is set before any tracker is registered, so callbacks fired during
     * registration already see NORMAL.
     */
    init {
        mAutoTrackPriority = AutoTrackPriority.NORMAL
        AppLifecycleTracker.getInstance().register()
        PageTimeTracker.getInstance().register()

        FragmentTrackRegistrar().registerFragmentCallbacks()
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is notified at most once
     * per updateId. The copy-on-write list lets updateId iterate while listeners are added.
     */
    fun addOnIdChangeListener(listener: OnIdChangeListener?) {
        if (listener != null && !mOnIdChangeListeners.contains(listener)) {
            mOnIdChangeListeners.add(listener)
        }
    }

    /**
     * type is the local bitmask of enabled auto-track kinds and eventType is the flag of this
     * event. Non-positive eventType or an empty name stops early. In local mode the event passes
     * only if every bit of eventType is set in type. For example, type 5 and eventType 4 give 5
     * and 4 = 4, so it is tracked; eventType 2 gives 0, so it is rejected.
     */
    fun autoTrack(type: Int, eventType: Int, trackEvent: String?, properties: JSONObject?) {
        val tag = TAG
        if (eventType <= 0) {
            sLogW("${tag}track event $trackEvent failed: eventType is empty.")
            return
        }

        if (TextUtils.isEmpty(trackEvent)) {
            sLogW("${tag}track event $trackEvent failed: eventName is empty.")
            return
        }

        // 服务端优先
        if (AutoTrackPriority.SERVER == mAutoTrackPriority || !mHasEnabled) {
            // The server path runs when priority is SERVER or enableAutoTrack was never called. If
            // InitManager has no config yet, the event is dropped silently, with no log.
            val initConfig = InitManager.getInstance().initConfig ?: return

            // Uses the int overload of isAutoTrack, so the same eventType bit that was validated
            // above decides the server answer.
            if (initConfig.isAutoTrack(eventType)) {
                trackInternal(trackEvent, properties)
            } else {
                sLogW("${tag}track event $trackEvent failed: config not allowed.")
            }
            return
        }

        //使用本地配置
        if ((type and eventType) == eventType) {
            trackInternal(trackEvent, properties)
        } else {
            sLogW("${tag}track event $trackEvent failed: AutoTrack not enable.")
        }
    }

    /**
     * 清除超级属性
     */
    fun clearSuperProperties() {
        // Stores an empty string rather than removing the key; the superProperties getter treats
        // empty as "no properties" and returns null. It runs on SingleThreadUtils, the route of
        // setSuperProperties and unsetSuperProperty, so the three take effect in call order: a
        // clear right after a set is not undone by the set's task running later.
        SingleThreadUtils.execute(Runnable {
            SPUtils.putString("key_super_properties", "")
        })
    }

    /**
     * 开启 Android 全埋点功能。
     *
     * @param autoTrackEventTypeList 需要响应的全埋点类型列表
     */
    fun enableAutoTrack(autoTrackEventTypeList: MutableList<AutoTrackEventType?>?) {
        // 将 hasEnabled 置为 true，表示已经 enableAutoTrack 过。
        mHasEnabled = true
        // mHasEnabled is set before this null check. A null list still switches gating to local
        // mode, and if no list was ever stored, isAutoTrackEventType then returns false for every
        // type under NORMAL priority.
        if (autoTrackEventTypeList == null) return
        try {
            if (mAutoTrackEventTypeList == null) {
                mAutoTrackEventTypeList = CopyOnWriteArrayList<AutoTrackEventType?>()
            }
            // Clear then addAll replaces the previous selection instead of adding to it, so
            // calling again with fewer types turns the others off.
            mAutoTrackEventTypeList!!.clear()
            mAutoTrackEventTypeList!!.addAll(autoTrackEventTypeList)
            // Install and crash tracking start as side effects of being listed. Removing them on a
            // later call does not undo what earlier calls set up. Install also needs the gate to
            // let it through, so with atkf 1 a mask without the install bit keeps it off.
            if (autoTrackEventTypeList.contains(AutoTrackEventType.TRACK_INSTALL)
                && isAutoTrackEventType(AutoTrackEventType.TRACK_INSTALL)) {
                AppInstallTracker.InstanceHolder.INSTANCE.trackInstallOnce()
            }
            if (autoTrackEventTypeList.contains(AutoTrackEventType.TRACK_CRASH)) {
                CrashTracker.getInstance().register()
            }
        } catch (e: Throwable) {
            sLogW("${TAG}enableAutoTrack failed: $e")
        }
    }

    /**
     * dataCode is a two-bit mask: bit 1 and bit 2 each start one sync kind with the same value.
     * For example, 3 runs both, 2 runs only kind 2, and 0 does nothing.
     */
    fun enableConversionDataSync(dataCode: Int, value: Any?) {
        if ((dataCode and 1) > 0) {
            ConversionDataSyncer.syncConversionData(1, value)
        }
        if ((dataCode and 2) > 0) {
            ConversionDataSyncer.syncConversionData(2, value)
        }
    }

    /**
     * A null config resets priority to NORMAL but leaves mHasEnabled untouched, so gating still
     * depends on whether enableAutoTrack was called.
     */
    fun enableInitAutoTrack(config: InitConfig?) {
        if (config == null) {
            mAutoTrackPriority = AutoTrackPriority.NORMAL
            return
        }

        try {
            // Whether the server config wins is decided only here; autoTrack and
            // isAutoTrackEventType read the field on every check.
            mAutoTrackPriority = if (config.isAutoTrackByServer) {
                AutoTrackPriority.SERVER
            } else {
                AutoTrackPriority.NORMAL
            }

            // Install and crash tracking can be started from here by the server config as well as
            // from enableAutoTrack by the local list, so both paths may reach these calls. Install
            // follows the same gate as every auto-track event (the mask when the server decides or
            // no local list was given, else the list), so a local list without TRACK_INSTALL
            // keeps #app_install off even when the mask has the bit.
            if (isAutoTrackEventType(AutoTrackEventType.TRACK_INSTALL)) {
                AppInstallTracker.InstanceHolder.INSTANCE.trackInstallOnce()
            }
            if (config.isAutoTrack(AutoTrackEventType.TRACK_CRASH)) {
                CrashTracker.getInstance().register()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 数据同步功能。
     *
     * @param dataCode 同步数据类型掩码
     * @param data     外部数据
     */
    fun enableThirdPartyDataSync(dataCode: Int, data: MutableMap<String?, Any?>?) {
        // The whole incoming map is written to the debug log before any keys are added.
        logD(ConversionDataSyncer.TAG + "enableThirdPartyDataSync: " + dataCode + "\ndata: " + data)

        // Cloning keeps the caller's map unchanged. The four identity keys are then added,
        // replacing any caller entries with the same names.
        val map = JsonUtils.cloneMap(data as Map<String, Any?>?) as MutableMap<String, Any?>
        map["appKey"] = SDKConfiguration.getSdkKey()
        map["ssid"] = getInstance().getSSID()
        map["emCdid"] = SDKConfiguration.getUserId()
        map["emUid"] = DeviceUtils.getUUID()

        // 通过数据同步类型掩码来判断同步什么类型的数据。
        if ((dataCode and 1) > 0) {
            // Same mask rule as enableConversionDataSync: bit 1 and bit 2 each send the enriched
            // map to their own sync kind.
            ConversionDataSyncer.syncConversionMap(1, map)
        }
        if ((dataCode and 2) > 0) {
            ConversionDataSyncer.syncConversionMap(2, map)
        }
    }

    /**
     * 开启屏幕旋转方向采集。
     *
     * @param enabled true 开启，false 禁止
     */
    fun enableTrackScreenOrientation(enabled: Boolean) {
        // Any failure, such as no application context being available, is only logged and leaves
        // the detector as it was before the failing step.
        try {
            val application = ContextUtils.getApplication()
            if (enabled) {
                // An existing detector is reused, so repeated enable calls only re-enable it and
                // set the rotation flag again.
                if (mOrientationDetector == null) {
                    mOrientationDetector = ScreenOrientationListener(
                        application,
                        SensorManager.SENSOR_DELAY_NORMAL
                    )
                }
                mOrientationDetector!!.enable()
                mOrientationDetector!!.rotationEnabled = true
            } else if (mOrientationDetector != null) {
                // Disable, clear the flag, then drop the reference; a later enable therefore
                // builds a fresh listener. Disabling when none exists does nothing.
                mOrientationDetector!!.disable()
                mOrientationDetector!!.rotationEnabled = false
                mOrientationDetector = null
            }
        } catch (e: Throwable) {
            sLogW("${TAG}enableTrackScreenOrientation error: ${e.message}")
        }
    }

    fun flush() {
        // Sending is asynchronous, so events may still be queued when this returns.
        if (!isEnabled) return
        EventTracker.SingletonHolder.INSTANCE.flushEventsAsync()
    }

    fun getIgnoredViewTypeList(): MutableList<Class<*>>? {
        return mIgnoredViewTypeList
    }

    fun getSDKVersion(): String {
        // The version the requests carry (sdk_ver, X-SDK-Version).
        return BaseConstants.SDK_VERSION
    }

    fun getSSID(): String {
        // Returns an empty string until updateId has stored a non-empty ssid.
        return SPUtils.getString("ssid", "")
    }

    fun getOrientationDetector(): ScreenOrientationListener? {
        return mOrientationDetector
    }

    /**
     * Each read parses a new JSONObject from storage, so the result is detached: changes to it
     * persist only when written back, as setSuperProperties and unsetSuperProperty do. Empty
     * storage or JSON that fails to parse yields null.
     */
    val superProperties: JSONObject?
        get() {
            try {
                val superProperty = SPUtils.getString(
                    "key_super_properties",
                    ""
                )
                if (!TextUtils.isEmpty(superProperty)) {
                    return JSONObject(superProperty)
                }
            } catch (e: Throwable) {
                //ignore
            }
            return null
        }

    fun getTrackEventListener(): TrackEventListener? {
        return mTrackEventListener
    }

    fun hasReportAppStart(): Boolean {
        // Reflects the flag kept by AppLifecycleTracker, which this class registered in its init.
        return AppLifecycleTracker.getInstance().appStarted
    }

    /**
     * Only each class's hashCode is recorded, skipping nulls and hashes already present. A null or
     * empty list returns without creating the list.
     */
    fun ignoreAutoTrackScreens(screenList: MutableList<Class<*>?>?) {
        if (!isEnabled) return
        if (screenList == null || screenList.isEmpty()) return
        if (mAutoTrackIgnoredCls == null) {
            mAutoTrackIgnoredCls = CopyOnWriteArrayList<Int>()
        }
        for (cls in screenList) {
            if (cls == null) {
                continue
            }
            val clsCode = cls.hashCode()
            if (mAutoTrackIgnoredCls!!.contains(clsCode)) {
                continue
            }
            mAutoTrackIgnoredCls!!.add(clsCode)
        }
    }

    /**
     * The view is marked by the tag R.id.em_analytics_tag_view_ignored set to "1". The ScreenNames
     * class monitor is taken before ScreenNames.lock; any code that takes both should use the same
     * order.
     */
    fun ignoreView(view: View?) {
        if (!isEnabled) return
        if (view != null) {
            synchronized(ScreenNames::class.java) {
                synchronized(ScreenNames.lock) {
                    view.setTag(R.id.em_analytics_tag_view_ignored, "1")
                }
            }
        }
    }

    /**
     * Adds each non-null class once. Entries are never removed, so an ignored type stays ignored
     * for the life of the process.
     */
    fun ignoreViewTypes(viewList: MutableList<Class<*>?>?) {
        if (!isEnabled) return
        if (viewList == null || viewList.isEmpty()) return
        if (mIgnoredViewTypeList == null) {
            mIgnoredViewTypeList = CopyOnWriteArrayList<Class<*>>()
        }
        for (cls in viewList) {
            if (cls == null) {
                continue
            }
            if (mIgnoredViewTypeList!!.contains(cls)) {
                continue
            }
            mIgnoredViewTypeList!!.add(cls)
        }
    }

    /**
     * Same as the two-argument init with no listener, so the caller gets no completion callback.
     */
    fun init(appKey: String?) {
        InitManager.getInstance().startInit(appKey, null)
    }

    /**
     * 判断一个类是否被忽略 $AppClick 事件统计。
     *
     * @param cls 类名
     * @return 是否被忽略
     */
    fun isAutoTrackAppClickIgnored(cls: Class<*>?): Boolean {
        // A null class counts as not ignored. Checks run in order: the hash list from
        // ignoreAutoTrackScreens, then the combined annotation, then the click-only annotation.
        // The annotations are read with getAnnotation, so only ones visible at runtime on this
        // exact class count.
        if (cls == null) return false
        if (mAutoTrackIgnoredCls != null && mAutoTrackIgnoredCls!!.contains(cls.hashCode())) {
            return true
        }
        if (cls.getAnnotation(IgnoreTrackAppViewScreenAndAppClick::class.java) != null) {
            return true
        }
        return cls.getAnnotation(IgnoreTrackAppClick::class.java) != null
    }

    /**
     * 判断一个类是否被忽略 $AppViewScreen 事件统计。
     *
     * @param cls 类名
     * @return 是否被忽略
     */
    fun isAutoTrackAppViewScreenIgnored(cls: Class<*>?): Boolean {
        // Mirrors the click check but ends with the screen-only annotation, so a class annotated
        // for clicks alone is still tracked for screens.
        if (cls == null) return false
        if (mAutoTrackIgnoredCls != null && mAutoTrackIgnoredCls!!.contains(cls.hashCode())) {
            return true
        }
        if (cls.getAnnotation(IgnoreTrackAppViewScreenAndAppClick::class.java) != null) {
            return true
        }
        return cls.getAnnotation(IgnoreTrackAppViewScreen::class.java) != null
    }

    /**
     * 判断某一类全埋点事件是否被配置为 true，需要被统计。
     *
     * @param eventType AutoTrackEventType 常量
     * @return 是否被配置为 true，要被统计
     */
    fun isAutoTrackEventType(eventType: AutoTrackEventType?): Boolean {
        // A null type is logged at debug level and treated as not tracked.
        if (eventType == null) {
            sLogD("${TAG}AutoTrackEventType ignored: eventType is empty, return")
            return false
        }

        // Same rule as autoTrack: server priority, or no enableAutoTrack call yet, defers to
        // EventTracker's view of the init config.
        if (AutoTrackPriority.SERVER == mAutoTrackPriority || !mHasEnabled) {
            //如果是服务端优先配置，则使用初始化配置的 AutoTrack 开关
            return EventTracker.isAutoTrackEnabled(eventType)
        }

        // Local mode with no stored list, for example after enableAutoTrack(null), disables every
        // type.
        if (mAutoTrackEventTypeList == null) {
            return false
        }

        val contain = mAutoTrackEventTypeList!!.contains(eventType)
        if (!contain) {
            sLogD("${TAG}AutoTrackEventType ignored: " + eventType.name)
        }
        return contain
    }

    val isEnabled: Boolean
        get() = true

    fun isLogEnabled(): Boolean {
        return mLogEnabled
    }

    /**
     * An empty id is rejected, and re-login with the current id sends nothing. Otherwise the id is
     * stored, the wall-clock login time is saved for logout's duration, and "#user_login" is
     * tracked after the id changes.
     */
    fun login(accountId: String?) {
        if (TextUtils.isEmpty(accountId)) {
            sLogW("${TAG}accountId is empty, return")
            return
        }
        if (accountId == SDKConfiguration.getUserId()) {
            sLogW("${TAG}accountId is unchanged, return")
            return
        }

        SDKConfiguration.setUserId(accountId)
        SPUtils.putLong("key_login_time", System.currentTimeMillis())
        trackInternal("#user_login", null)
    }

    /**
     * The user id is cleared before the logout event is built. "#duration" is added only when a
     * login time was stored and TimeUtils.elapsedSeconds gives a positive value. The time is then
     * reset to 0, so a second logout sends no duration. Any exception is swallowed, and the reset
     * is skipped if it comes earlier.
     */
    fun logout() {
        try {
            SDKConfiguration.setUserId("")

            val loginTime = SPUtils.getLong("key_login_time", 0)
            var duration: Float? = null
            if (loginTime > 0) {
                duration =
                    TimeUtils.elapsedSeconds(loginTime, System.currentTimeMillis())
            }

            var attribute: JSONObject? = null
            if (duration != null && duration > 0) {
                attribute = JSONObject()
                attribute.put("#duration", duration)
            }
            trackInternal("#user_logout", attribute)
            SPUtils.putLong("key_login_time", 0L)
        } catch (e: Throwable) {
            //ignore
        }
    }

    /**
     * Removing the entry means each timer can be read once; a second call, or an event never
     * started, returns 0. The result is SystemClock.elapsedRealtime() minus the timer's startTime.
     */
    fun obtainEventDur(event: String?): Long {
        val timer = mTrackTimer.remove(event)
        if (timer != null) {
            return (SystemClock.elapsedRealtime() - timer.startTime)
        }
        return 0
    }

    /**
     * The app key comes from the manifest meta-data entry "ai.solsavia.sdk.APP_KEY"; if it is
     * missing or empty, init is never called.
     */
    fun preInit(context: Context?) {
        val key = AppUtils.getMetaData(
            context,
            "ai.solsavia.sdk.APP_KEY"
        )
        if (TextUtils.isEmpty(key)) {
            sLogI("AppKey is empty in AndroidManifest.xml")
            return
        }
        init(key)
    }

    fun removeOnIdChangeListener(listener: OnIdChangeListener?) {
        // Unregistering a listener that was never added leaves the list unchanged.
        if (listener == null) return
        mOnIdChangeListeners.remove(listener)
    }

    /**
     * WebView methods must be called on the UI thread, so all setup is posted there and may run
     * after this returns. JavaScript and DOM storage are switched on, and a new JsInterface is
     * exposed to page scripts under the global name "EventTracker_JS_Bridge".
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setJsBridge(webView: WebView?) {
        if (webView == null) {
            sLogW("${TAG}SetJsBridge failed due to parameter webView is null")
            return
        }

        // 确保在主线程执行
        ExecutorUtils.runOnUiThread {
            //补充 WebView 设置
            val settings = webView.getSettings()
            settings.setJavaScriptEnabled(true)
            settings.setDomStorageEnabled(true)
            webView.addJavascriptInterface(JsInterface(), "EventTracker_JS_Bridge")
        }
    }

    fun setLogEnable(enabled: Boolean) {
        // Sets the local flag read by isLogEnabled and also forwards it to SDKConfiguration's
        // debug setting.
        mLogEnabled = enabled
        SDKConfiguration.setDebug(enabled)
    }

    /**
     * 保存用户自定义的超级属性。
     *
     * @param property 用户自定义的静态公共属性
     */
    fun setSuperProperties(property: JSONObject?) {
        // Null or empty input returns at once without queuing any work. The read-merge-write runs
        // inside a SingleThreadUtils task, the same route unsetSuperProperty uses, and the caller
        // gets no result or error back.
        if (property == null) {
            return
        }
        if (property.length() == 0) {
            return
        }

        SingleThreadUtils.execute(Runnable {
            try {

                // The clone keeps the validator and the merge from changing the caller's
                // JSONObject.
                val propertyCopy = JsonUtils.cloneJson(property)
                // Validation is against the "#" prefix; if it fails, nothing is stored and the
                // existing super properties are kept.
                if (!PropertyUtils.checker.sanitize(propertyCopy, "#")) {
                    sLogW("${TAG}setSuperProperties failed, The properties contains invalid key or value: $property")
                    return@Runnable
                }

                var superProperties = this.superProperties
                if (superProperties == null) {
                    superProperties = JSONObject()
                }
                // The new keys are merged into the stored object, which is then written back
                // whole, so keys set earlier stay unless overwritten by the same name.
                JsonUtils.mergeJSONObject(propertyCopy, superProperties)
                SPUtils.putString(
                    "key_super_properties",
                    superProperties.toString()
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        })
    }

    fun setTrackEventListener(trackEventListener: TrackEventListener?) {
        // Replaces any previous listener; passing null clears it.
        mTrackEventListener = trackEventListener
    }

    /**
     * The argument is stored as the "#signup_type" value of "#user_signup"; JSON errors are
     * swallowed.
     */
    fun signup(emCdid: String?) {
        try {
            val properties = JSONObject()
            properties.put("#signup_type", emCdid)
            trackInternal("#user_signup", properties)
        } catch (e: Throwable) {
            //ignore
        }
    }

    /**
     * An empty name is rejected. Calling again with the same name replaces the timer, which
     * restarts the measurement.
     */
    fun timeEvent(timeEvent: String?) {
        if (!isEnabled) return

        if (TextUtils.isEmpty(timeEvent)) {
            sLogW("Check event name failed: event name is empty")
            return
        }
        mTrackTimer.put(timeEvent, ElapsedTimer(TimeUnit.SECONDS))
    }

    /**
     * 自定义事件跟踪
     *
     * @param event          事件名称，不能为空，且不能以"#"开头
     * @param properties 事件属性，可为空
     */
    fun track(event: String?, properties: JSONObject?) {
        if (!isEnabled) {
            sLogW(TAG + "track event " + event + " failed: SDK disabled")
            return
        }

        if (TextUtils.isEmpty(event)) {
            sLogW(TAG + "track event " + event + " failed: event name is empty")
            return
        }

        if (event!!.startsWith("#")) {
            sLogW(TAG + "Check event name failed: event name starts with '" + '#' + "' is not allowed: " + event)
            return
        }

        val property = JsonUtils.cloneJson(properties)
        if (!PropertyUtils.checker.sanitize(property, "#")) {
            sLogW(TAG + "track event " + event + " failed: properties is not allowed.")
        }
        trackInternal(event, property)
    }

    fun trackAdRevenue(revenue: EmAdRevenue?) {
        // A null revenue is ignored; otherwise the object tracks itself.
        revenue?.track()
    }

    /**
     * 跟踪应用购买事件。
     *
     * @param revenue      收入价格
     * @param currencyCode 货币类型
     * @param properties   事件属性，可为空
     */
    fun trackIAP(revenue: Double, currencyCode: String?, properties: JSONObject?) {
        // Caller properties are validated first, and "#em_revenue" and "#currency" are added
        // afterwards, so these reserved keys come only from the SDK and replace any caller values
        // with the same names. Failures are logged through LogUtils and nothing is sent.
        try {
            val property = JsonUtils.cloneJson(properties)
            if (!PropertyUtils.checker.sanitize(property, "#")) {
                sLogW(TAG + "trackIAP properties failed: properties is not allowed.")
            }

            property.put("#em_revenue", revenue)
            property.put("#currency", currencyCode)

            trackInternal("#iap", property)
        } catch (e: Throwable) {
            LogUtils.logError(StringBuilder(), TAG, "trackIAP failed: ", e)
        }
    }

    /**
     * 内部的事件跟踪接口
     *
     * @param event          事件名称
     * @param properties 事件属性，可为空
     */
    fun trackInternal(event: String?, properties: JSONObject?) {
        // No name or property checks happen here, which is how the "#" events of this class get
        // through. Public entry points must validate before calling it.
        EventTracker.SingletonHolder.INSTANCE.trackEventAsync(event, properties)
    }

    /**
     * 跟踪Fragment离开事件。
     *
     * @param fragment Fragment类型的页面
     */
    fun trackPageLeave(fragment: Any?) {
        // The start record is kept in PageViewTracker.pageStartTimes under fragment.hashCode(),
        // and removing it lets each view be closed once. The stored elapsedRealtime start is taken
        // out so it is not reported, and "#duration" is added only when positive. With no record,
        // null page info is passed on.
        val tag = PageViewTracker.logTag
        try {
            if (!getInstance().isEnabled) {
                sLogW("${tag}EM SDK not enable, trackViewScreen return")
                return
            }

            if (!FragmentUtils.isFragment(fragment)) {
                sLogW("${tag}Not valid Fragment, trackViewScreen return, $fragment")
                return
            }

            val pageInfos = PageViewTracker.pageStartTimes.remove(
                fragment.hashCode()
            )
            if (pageInfos != null) {
                val pageStartTime = pageInfos.optLong("key_page_start_time")
                pageInfos.remove("key_page_start_time")
                val trackTime = SystemClock.elapsedRealtime()
                val duration = TimeUtils.elapsedSeconds(pageStartTime, trackTime)
                if (duration > 0) {
                    pageInfos.put("#duration", duration)
                }
            }
            PageViewTracker.trackPageLeave(fragment, pageInfos)
        } catch (e: Throwable) {
            LogUtils.logError(StringBuilder(), PageViewTracker.logTag, "trackPageLeaveEvent failed: ", e)
        }
    }

    /**
     * 跟踪Fragment页面浏览事件。
     *
     * @param fragment Fragment类型的页面
     */
    fun trackPageView(fragment: Any?) {
        // The fragment's start record is created before the view event is sent, which is what
        // trackPageLeave later removes to compute "#duration". Non-fragments are rejected before
        // any state changes.
        val tag = PageViewTracker.logTag
        try {
            if (!getInstance().isEnabled) {
                sLogW("${tag}EM SDK not enable, trackViewScreen return")
                return
            }

            if (!FragmentUtils.isFragment(fragment)) {
                sLogW("${tag}Not valid Fragment, trackViewScreen return, $fragment")
                return
            }

            // 开启 Fragment 的计时器
            PageViewTracker.trackFragmentStart(fragment)
            //调用进行触发Fragment的PageView事件
            val pageInfos =
                PageInfoBuilder.getFragmentPageInfo(null, fragment)
            val screenUrl = PageInfoBuilder.getScreenUrl(fragment)
            PageViewTracker.trackPageView(fragment, screenUrl, pageInfos)
        } catch (e: Throwable) {
            LogUtils.logError(StringBuilder(), PageViewTracker.logTag, "trackFragmentViewScreen fragment failed: ", e)
        }
    }

    /**
     * 跟踪应用购买事件。
     *
     * @param properties   事件属性，可为空
     * @param currencyCode 货币类型
     * @param revenue      收入价格
     */
    fun trackRevenue(
        revenueEvent: String?,
        revenue: Double,
        currencyCode: String?,
        properties: JSONObject?
    ) {
        // Like trackIAP, but with a caller-chosen name that must not be empty or start with "#".
        // flush() is called right after to start sending at once. Any exception is swallowed.
        try {
            if (TextUtils.isEmpty(revenueEvent)) {
                sLogW(TAG + "track revenue event " + revenueEvent + " failed: event name is empty")
                return
            }

            if (revenueEvent!!.startsWith("#")) {
                sLogW(TAG + "Check event name failed: event name starts with '" + '#' + "' is not allowed: " + revenueEvent)
                return
            }

            val property = JsonUtils.cloneJson(properties)
            if (!PropertyUtils.checker.sanitize(property, "#")) {
                sLogW(TAG + "trackIAP properties failed: properties is not allowed.")
            }

            property.put("#em_revenue", revenue)
            property.put("#currency", currencyCode)

            trackInternal(revenueEvent, property)
            flush()
        } catch (e: Throwable) {
            //ignore
        }
    }

    fun trackUser(user: EmUser?) {
        // A null user is ignored; otherwise the user object tracks itself.
        user?.track()
    }

    /**
     * 跟踪 View 的 onClick 事件。
     *
     * @param view View
     */
    fun trackViewClick(view: View?) {
        // The view's activity and fragment are resolved into a ViewContext. Without a view or
        // context, nothing is tracked. If injectClickInfo returns null, the click is dropped;
        // otherwise the filled properties go to ViewClickTracker. Errors are logged through
        // ErrorLogger.
        val clickHelper = ViewClickTracker.clickHelper
        try {
            val context: Context? = view?.context
            var viewContext: ViewContext? = null
            if (view != null && context != null) {
                val activity = ActivityResolver.findActivity(context, view)
                val fragment = FragmentUtils.findFragmentForView(view, activity)
                viewContext = ViewContext(activity, fragment, view)
            }
            viewContext?.let {
                val properties = JSONObject()
                val isPressed = if (view != null) view.isPressed else false
                ClickInfoInjector.injectClickInfo(it, properties, isPressed)?.apply {
                    clickHelper.trackClick(this, view)
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder().append(ViewClickTracker.logTag).append(" trackViewOnClick error: "))
        }
    }

    /**
     * No names means nothing is queued. Inside the task, missing or empty stored properties end it
     * without a write; removing a name that is not stored has no effect.
     */
    fun unsetSuperProperty(vararg properties: String?) {
        if (properties.isEmpty()) return
        SingleThreadUtils.execute(Runnable {
            try {
                val superProperties = this.superProperties
                if (superProperties == null || superProperties.length() == 0) {
                    return@Runnable
                }

                for (property in properties) {
                    superProperties.remove(property)
                }
                SPUtils.putString(
                    "key_super_properties",
                    superProperties.toString()
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        })
    }

    /**
     * An empty id is ignored and listeners are not called. The ssid is saved before notifying, so
     * listeners that call getSSID see the new value. Listeners run on the caller's thread over a
     * snapshot of the copy-on-write list, so adding or removing one during the loop doesn't throw.
     */
    fun updateId(emSsid: String?) {
        if (TextUtils.isEmpty(emSsid)) return
        SPUtils.putString("ssid", emSsid)

        if (mOnIdChangeListeners.isEmpty()) return
        //noinspection ForLoopReplaceableByForEach
        for (listener in mOnIdChangeListeners) {
            listener.onIdChange(emSsid)
        }
    }

    /**
     * 对用户的数字类型的profile增加数值。
     *
     * @param properties 增加的用户属性数值
     */
    fun userAdd(properties: Map<String?, Number?>?) {
        // Null returns silently and empty only warns. The map is turned into a JSONObject through
        // its Map constructor, and "#user_add" is sent when at least one entry remains.
        if (properties == null) return
        if (properties.isEmpty()) {
            sLogW(UserPropertyTracker.TAG + " userAdd return, The properties is empty")
        } else {
            try {
                val property = JSONObject(properties)
                if (!PropertyUtils.checker.sanitize(property, "#")) {
                    sLogW(UserPropertyTracker.TAG + " The properties contains invalid key or value: " + property)
                }
                if (property.length() != 0) {
                    UserPropertyTracker.getDispatcher().send("#user_add", property)
                }
            } catch (e: Throwable) {
                sLogW(UserPropertyTracker.TAG + " userAdd error: " + e.message)
            }
        }
    }

    /**
     * 对用户的集合类型的profile添加元素。
     *
     * @param properties 需要设置的用户属性
     */
    fun userAppend(properties: MutableMap<String?, MutableList<Any?>?>?) {
        // Passed on unchanged; any null handling or validation for list values happens in
        // UserPropertyTracker.
        UserPropertyTracker.getDispatcher().track("#user_append", properties as Map<String, List<Any?>?>?)
    }

    /**
     * 直接删除 profile 所有用户属性。
     */
    fun userDelete() {
        // Sends "#user_del" with no properties.
        UserPropertyTracker.getDispatcher().send("#user_del", null)
    }

    /**
     * 以指定的操作事件名上报用户属性
     *
     * @param operation 操作事件名
     * @param properties  用户属性
     */
    fun userOperation(operation: String?, properties: JSONObject?) {
        // The operation name and properties go to UserPropertyTracker unchecked, so the caller picks the
        // event name.
        UserPropertyTracker.getDispatcher().send(operation, properties)
    }

    /**
     * 设置用户的profile属性,如果属性已存在将被覆盖。
     *
     * @param properties 需要设置的用户属性
     */
    fun userSet(properties: JSONObject?) {
        // Null or empty input only warns. The clone is checked against the "#" prefix and
        // ReservedPropertyNames.utmParamKeys, and "#user_set" is sent only if the copy still has keys.
        if (properties.isNullOrEmpty()) {
            sLogW(UserPropertyTracker.TAG + " userSet return, The properties is empty")
        } else {
            try {
                val property = JsonUtils.cloneJson(properties)
                if (!PropertyUtils.checker.sanitize(property, "#", ReservedPropertyNames.utmParamKeys)) {
                    sLogW(UserPropertyTracker.TAG + " The properties contains invalid key or value: " + properties)
                }
                if (property.length() == 0) {
                    sLogW(UserPropertyTracker.TAG + " userSet return, the property is empty")
                } else {
                    UserPropertyTracker.getDispatcher().send("#user_set", property)
                }
            } catch (e: Throwable) {
                sLogW(UserPropertyTracker.TAG + " userSet error: " + e.message)
            }
        }
    }

    /**
     * 设置用户的profile属性,不会覆盖已有的属性。
     *
     * @param properties 需要设置的用户属性
     */
    fun userSetOnce(properties: JSONObject?) {
        // Same flow as userSet, but it sends "#user_set_once", with the same prefix and
        // reserved-name check.
        if (properties.isNullOrEmpty()) {
            sLogW(UserPropertyTracker.TAG + " userSetOnce return, The properties is empty")
        } else {
            try {
                val property = JsonUtils.cloneJson(properties)
                if (!PropertyUtils.checker.sanitize(property, "#", ReservedPropertyNames.utmParamKeys)) {
                    sLogW(UserPropertyTracker.TAG + " The properties contains invalid key or value: " + properties)
                }
                if (property.length() == 0) {
                    sLogW(UserPropertyTracker.TAG + " userSetOnce return, the property is empty")
                } else {
                    UserPropertyTracker.getDispatcher().send("#user_set_once", property)
                }
            } catch (e: Throwable) {
                sLogW(UserPropertyTracker.TAG + " userSetOnce error: " + e.message)
            }
        }
    }

    /**
     * 用户的集合类型的profile添加元素,去除重复的值。
     *
     * @param properties 需要设置的用户属性
     */
    fun userUniqAppend(properties: MutableMap<String?, MutableList<Any?>?>?) {
        // Passed on unchanged, as in userAppend, with "#user_uniq_append" as the event name.
        UserPropertyTracker.getDispatcher().track("#user_uniq_append", properties as Map<String, List<Any?>?>?)
    }

    /**
     * 删除用户属性。
     */
    fun userUnset(vararg properties: String?) {
        // Each non-empty name becomes a key with value 0, and null or empty names are skipped. For
        // example, userUnset("a", "", null) builds {"a":0}. If every name is skipped, no event is
        // sent.
        if (properties.isEmpty()) {
            sLogW("userUnset return, The properties is empty")
            return
        }

        try {
            if (getInstance().isEnabled && properties.isNotEmpty()) {
                val property = JSONObject()
                for (name in properties) {
                    try {
                        if (!TextUtils.isEmpty(name)) {
                            property.put(name!!, 0)
                        }
                    } catch (e: Throwable) {
                        //ignore
                    }
                }
                if (!PropertyUtils.checker.sanitize(property, "#", ReservedPropertyNames.utmParamKeys)) {
                    sLogW(UserPropertyTracker.TAG + " The properties contains invalid key or value: " + property)
                }
                if (property.length() > 0) {
                    UserPropertyTracker.getDispatcher().send("#user_unset", property)
                }
            }
        } catch (e: Throwable) {
            sLogW(UserPropertyTracker.TAG + " userUnset failed: " + e.message)
        }
    }

    /**
     * Both init overloads go to InitManager.startInit; the listener is handed over as given.
     */
    fun init(appKey: String?, listener: InitListener?) {
        InitManager.getInstance().startInit(appKey, listener)
    }

    companion object {
        /**
         * Ends with ": " so log calls can append their message directly after it.
         */
        private val TAG = AnalyseManager::class.java.getSimpleName() + ": "

        @JvmStatic
        fun getInstance(): AnalyseManager {
            return SingletonHolder.INSTANCE
        }
    }
}
