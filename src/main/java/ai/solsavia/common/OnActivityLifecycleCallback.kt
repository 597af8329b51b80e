/*
 * An activity lifecycle callback that LifecycleManager forwards to, one method per lifecycle step.
 */
package ai.solsavia.common

import android.app.Activity
import android.os.Bundle

interface OnActivityLifecycleCallback {
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    fun onActivityStarted(activity: Activity)
    fun onActivityResumed(activity: Activity)
    fun onActivityPaused(activity: Activity)
    fun onActivityStopped(activity: Activity)
    fun onActivityDestroyed(activity: Activity)
}
