/*
 * Tracks activity lifecycle events for the whole app and turns them into foreground and background
 * signals. Each started activity's key goes into startedActivities. The first start fires
 * onForeground to every status listener, and the stop that empties the set fires onBackground.
 * After that, the raw event is forwarded to every registered lifecycle callback. hasStopped
 * records whether any stop has happened yet and is passed to status listeners as their second
 * argument.
 */
package app.analytics

import ai.solsavia.common.OnActivityLifecycleCallback
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.log.logI
import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.SoftReference
import java.util.concurrent.CopyOnWriteArrayList

internal object ActivityTracker : Application.ActivityLifecycleCallbacks {

    var currentActivityRef: SoftReference<Activity>? = null
    private var hasStopped = false   // 是否已经 stopped 过 ≥1 次
    var isForeground = false

    val startedActivities: MutableSet<String> by lazy {
        LinkedHashSet<String>()
    }

    val statusListeners: CopyOnWriteArrayList<OnAppStatusChangedListener> by lazy {
        CopyOnWriteArrayList()
    }

    val lifecycleCallbacks: CopyOnWriteArrayList<OnActivityLifecycleCallback> by lazy {
        CopyOnWriteArrayList()
    }

    /**
     * Combines the class name with the identity hash, so two live instances of one activity class
     * count as separate entries. A repeated start of the same instance does not grow the set.
     */
    fun activityKey(activity: Activity): String {
        return activity::class.java.name + "@" + System.identityHashCode(activity)
    }

    fun dispatchStatus(activity: Activity, isForeground: Boolean) {
        this.isForeground = isForeground
        if (statusListeners.isEmpty()) return
        // Iterates a snapshot of the copy-on-write list, so a listener added or removed during
        // dispatch does not affect this round.
        statusListeners.forEach {
            if (isForeground) {
                it.onForeground(activity, hasStopped)
            } else {
                it.onBackground(activity, hasStopped)
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        lifecycleCallbacks.forEach {
            it.onActivityDestroyed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        lifecycleCallbacks.forEach {
            it.onActivityPaused(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = SoftReference(activity)
        lifecycleCallbacks.forEach {
            it.onActivityResumed(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        logI("onActivitySaveInstanceState: ${activity.javaClass.name}")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivityRef = SoftReference(activity)
        lifecycleCallbacks.forEach {
            it.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        logI("EM LifecycleManager onActivityStarted: ${activityKey(activity)}")
        currentActivityRef = SoftReference(activity)

        startedActivities.add(activityKey(activity))
        // 第一个被 started 的，算前台
        if (startedActivities.size == 1) {
            dispatchStatus(activity, true)
        }
        lifecycleCallbacks.forEach {
            it.onActivityStarted(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        logI("EM LifecycleManager onActivityStopped: ${activityKey(activity)}")
        startedActivities.remove(activityKey(activity))
        // A stop for an activity that was never recorded also reaches this check, so it can fire
        // background whenever the set is already empty.
        if (startedActivities.isEmpty()) {
            dispatchStatus(activity, false)
        }
        lifecycleCallbacks.forEach {
            it.onActivityStopped(activity)
        }
        // Set only after the dispatch and forwarding above, so the first background event still
        // reports false while every later event reports true.
        hasStopped = true
    }
}
