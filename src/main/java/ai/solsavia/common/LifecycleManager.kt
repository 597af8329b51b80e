/*
 * Static facade over the single ActivityTracker instance. registerLifecycleCallback attaches the
 * tracker to an Application, and the add and remove methods manage the tracker's
 * lifecycle-callback and app-status-listener lists. The activity and isAppForeground properties
 * read the tracker's current-activity reference and foreground flag.
 */
package ai.solsavia.common

import android.app.Activity
import android.app.Application
import androidx.annotation.Keep
import app.analytics.ActivityTracker

@Keep
class LifecycleManager private constructor() {

    @Keep
    companion object {

        private val tracker = ActivityTracker

        /**
         * 注册activity生命周期的监听器
         */
        @JvmStatic
        fun addOnActivityLifecycleCallback(callback: OnActivityLifecycleCallback?) {
            // The contains check keeps each callback registered once, so adding the same instance
            // again has no effect; null is ignored. The app-status listener method below follows
            // the same rule.
            val newCallback = callback?.takeUnless { tracker.lifecycleCallbacks.contains(it) }
            if (newCallback != null) {
                tracker.lifecycleCallbacks.add(newCallback)
            }
        }

        /**
         * Add application status changed listener.
         * @param listener application status changed listener
         */
        @JvmStatic
        fun addOnAppStatusChangedListener(listener: OnAppStatusChangedListener?) {
            val newListener = listener?.takeUnless { tracker.statusListeners.contains(it) }
            if (newListener != null) {
                tracker.statusListeners.add(newListener)
            }
        }

        @JvmStatic
        fun registerLifecycleCallback(application: Application?) {
            application?.also {
                // Unregistering first means repeated calls leave the tracker registered only once
                // with this Application.
                it.unregisterActivityLifecycleCallbacks(tracker)
                it.registerActivityLifecycleCallbacks(tracker)
            }
        }

        /**
         * 移除activity生命周期的监听器
         */
        @JvmStatic
        fun removeOnActivityLifecycleCallback(callback: OnActivityLifecycleCallback?) {
            if (callback != null) {
                tracker.lifecycleCallbacks.remove(callback)
            }
        }

        @JvmStatic
        fun removeOnAppStatusChangedListener(listener: OnAppStatusChangedListener?) {
            if (listener != null) {
                tracker.statusListeners.remove(listener)
            }
        }

        @JvmStatic
        val activity: Activity?
            get() = ActivityTracker.currentActivityRef?.get()

        @JvmStatic
        fun hash(activity: Activity) = tracker.activityKey(activity)

        @JvmStatic
        val isAppForeground: Boolean
            get() = ActivityTracker.isForeground
    }
}
