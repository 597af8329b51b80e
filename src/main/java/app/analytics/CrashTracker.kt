/*
 * Reports app crashes as analytics events. On registration it joins the shared CrashHandler's
 * listeners and, the first time only, installs that handler as the default uncaught-exception
 * handler, remembering the one it replaces. When notified with a non-empty reason and crash
 * auto-tracking is on, it tracks a crash event carrying the reason, followed by an exit event.
 */
package app.analytics

import ai.solsavia.analyse.EmAnalytics
import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW

import android.text.TextUtils

import org.json.JSONObject

class CrashTracker : CrashHandler.CrashListener {
    companion object {
        private val logTag = "${CrashTracker::class.java.simpleName}: "
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CrashTracker() }

        @JvmStatic
        fun getInstance(): CrashTracker = lazyInstance.value
    }

    /**
     * Calling register again neither adds a second listener entry nor reinstalls the handler; the
     * handler swap happens once under the handler's lock.
     */
    fun register() {
        CrashHandler.instance.value.let {
            if (!it.listeners.contains(this)) {
                it.listeners.add(this)
            }
        }
        val crashHandler = CrashHandler.instance.value
        synchronized(crashHandler) {
            // 仅首次注册时接管默认未捕获异常处理器
            if (!CrashHandler.installed.get()) {
                try {
                    // Leaves defaultHandler untouched when the current default is already a
                    // CrashHandler, so the handler never records itself as its predecessor.
                    if (Thread.getDefaultUncaughtExceptionHandler() !is CrashHandler) {
                        CrashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
                    }
                    Thread.setDefaultUncaughtExceptionHandler(crashHandler)
                } catch (e: Throwable) {
                    logW("CrashUtils init error: ${e.message}")
                }
                // Set even when installing threw, so later register calls do not retry.
                CrashHandler.installed.set(true)
            }
        }
    }

    override fun onCrash(reason: String?) {
        if (TextUtils.isEmpty(reason))
            return
        val shouldTrackCrash = AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_CRASH)
        logD("$logTag handleAppCrash shouldTrackCrash: $shouldTrackCrash")
        if (!shouldTrackCrash) {
            return
        }
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject()
            jsonObject.put("#app_crashed_reason", reason)
            AnalyseManager.getInstance().trackInternal("#app_crash", jsonObject)
            // The exit event follows the crash event inside the same try, so a failure tracking
            // the crash also skips the exit event.
            AnalyseManager.getInstance().trackInternal("#app_exit", null)
        } catch (throwable: Throwable) {
            val msg = StringBuilder().append(logTag).append(" handleAppCrash uncaughtException error: ")
            ErrorLogger.logError(throwable, msg)
        }
    }
}
