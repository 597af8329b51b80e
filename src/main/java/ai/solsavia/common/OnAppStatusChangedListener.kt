/*
 * Told when the app comes to the foreground or goes to the background; the flag says whether any
 * activity has stopped before.
 */
package ai.solsavia.common

import android.app.Activity

interface OnAppStatusChangedListener {
    fun onForeground(activity: Activity, hasStoppedBefore: Boolean)
    fun onBackground(activity: Activity, hasStoppedBefore: Boolean)
}
