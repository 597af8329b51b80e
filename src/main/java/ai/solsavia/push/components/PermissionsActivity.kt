/*
 * A see-through activity that asks the user for one runtime permission and reports the answer to
 * the callback registered under its key: granted gives onAcknowledged(), denied gives
 * onResult(fallbackToSettings), which asks the callback to send the user to the settings. It then
 * finishes.
 */
package ai.solsavia.push.components

import ai.solsavia.common.utils.ContextUtils
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.Keep
import java.util.concurrent.ConcurrentHashMap

@Keep
class PermissionsActivity : Activity() {

    /**
     * onAcknowledged comes on a grant; onResult comes on a denial, and its result is the fallback
     * flag given to startPrompt, not the grant.
     */
    interface PermissionResultListener {
        fun onResult(result: Boolean)
        fun onAcknowledged()
    }

    companion object {
        private const val REQUEST_CODE = 2
        private const val EXTRA_FALLBACK = "fallback_to_settings"
        private const val EXTRA_KEY = "callback_key"
        private const val EXTRA_PERMISSION = "permission"
        /**
         * Listeners live in this static map because an intent cannot carry them; the activity
         * finds its listener through the key extra, and an entry stays until unregisterAsCallback
         * removes it.
         */
        private val callbacks = ConcurrentHashMap<String, PermissionResultListener>()

        @JvmStatic
        fun registerAsCallback(key: String, listener: PermissionResultListener) {
            // Registering a key again replaces the earlier listener.
            callbacks[key] = listener
        }

        @JvmStatic
        fun unregisterAsCallback(key: String) {
            callbacks.remove(key)
        }

        /**
         * callbackClass names the class registered under key.
         */
        @JvmStatic
        fun startPrompt(fallbackToSettings: Boolean, key: String, permission: String, callbackClass: Class<*>) {
            // Without an application context nothing is started and no callback is told.
            val application = ContextUtils.getApplication() ?: return
            ContextUtils.startActivity(Intent(application, PermissionsActivity::class.java).apply {
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_FALLBACK, fallbackToSettings)
                putExtra(EXTRA_KEY, key)
                putExtra(EXTRA_PERMISSION, permission)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permission = intent.getStringExtra(EXTRA_PERMISSION)
        // With no permission extra the activity finishes at once and calls no callback.
        if (permission == null) {
            finish()
            return
        }
        requestPermissions(arrayOf(permission), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The listener is looked up only when the answer arrives, so a key unregistered in the
        // meantime gets no call.
        val callback = intent.getStringExtra(EXTRA_KEY)?.let { callbacks[it] }
        // An empty grantResults, as on an interrupted request, counts as denied; for example,
        // grantResults [PERMISSION_DENIED] with fallback true gives onResult(true).
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback?.onAcknowledged()
        } else {
            callback?.onResult(intent.getBooleanExtra(EXTRA_FALLBACK, false))
        }
        // The activity finishes after either answer, even when no listener is found.
        finish()
    }
}
