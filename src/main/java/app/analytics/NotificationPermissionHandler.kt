/*
 * Runs the notification-permission flow and reports the outcome to registered listeners. A true
 * dialog result, or a direct requestPermission call, opens the app's notification settings and
 * waits for the app to come back to the foreground. It then reports whether notifications are
 * enabled. A false dialog result reports false at once. Each report calls every listener, clears
 * them and unregisters from PermissionsActivity, so listeners get one answer per request.
 */
package app.analytics

import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.push.EmPush
import ai.solsavia.push.components.PermissionsActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.safedk.android.utils.Logger
import java.util.Collections
import java.util.HashSet

class NotificationPermissionHandler : PermissionsActivity.PermissionResultListener, OnAppStatusChangedListener {
    /**
     * Set before settings open and cleared on the next foreground, so only the first return to the
     * app after a request is reported.
     */
    private var pendingPermission: Boolean = false
    /**
     * Listeners are dropped after each report, and an object added twice is kept once.
     */
    val listeners: MutableSet<EmPush.NotificationPermissionListener> = Collections.synchronizedSet(HashSet())

    override fun onResult(result: Boolean) {
        // A true result sends the user to settings instead of reporting success; the answer comes
        // later from onForeground.
        if (result) {
            requestPermission()
        } else {
            notifyListeners(false)
        }
    }

    override fun onAcknowledged() {
        notifyListeners(true)
    }

    fun requestPermission() {
        pendingPermission = true
        openSettings()
        // Registering for app status lets the return from the settings page arrive as
        // onForeground.
        LifecycleManager.addOnAppStatusChangedListener(this)
    }

    fun notifyListeners(granted: Boolean) {
        for (listener in listeners) {
            listener.response(granted)
        }
        // After clearing, a listener must be added again to hear about the next request.
        listeners.clear()

        PermissionsActivity.unregisterAsCallback("NOTIFICATION")
    }

    override fun onBackground(activity: Activity, hasStoppedBefore: Boolean) {

    }

    override fun onForeground(activity: Activity, hasStoppedBefore: Boolean) {
        if (pendingPermission) {
            pendingPermission = false
            // The reported value is the real enabled state when the user comes back, whatever was
            // done in settings.
            notifyListeners(NotificationHelper.areNotificationsEnabled())
            // Removing itself keeps later foregrounds from reaching this handler.
            LifecycleManager.removeOnAppStatusChangedListener(this)
        }
    }

    companion object {
        private val lazyInstance: Lazy<NotificationPermissionHandler> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NotificationPermissionHandler() }
        val instance: NotificationPermissionHandler by lazyInstance

        /**
         * Opens the app's notification settings page. The intent carries the older app_package and
         * app_uid extras and the standard APP_PACKAGE extra, so the page can open on old and new
         * Android versions. A null application throws at the !! and is only logged.
         */
        fun openSettings() {
            try {
                val application: Context? = ContextUtils.getApplication()
                val intent = Intent()
                // NEW_TASK is needed because the start uses the application context, not an
                // activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", application!!.packageName)
                intent.putExtra("app_uid", application.applicationInfo.uid)
                intent.putExtra(
                    "android.provider.extra.APP_PACKAGE",
                    application.packageName
                )
                startActivity(application, intent)
            } catch (throwable: Throwable) {
                sLogW("Open notification setting page failed: ${throwable.message}")
            }
        }

        // Starts the activity through SafeDK's logged call
        fun startActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null intent returns after the log line, without starting anything.
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
