/*
 * An OnActivityLifecycleCallback that does nothing, for callers that want only some of its steps.
 */
package app.analytics

import ai.solsavia.common.OnActivityLifecycleCallback
import android.app.Activity
import android.os.Bundle

open class ActivityLifecycleAdapter : OnActivityLifecycleCallback {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
