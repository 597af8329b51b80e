/*
 * Fetches the FCM registration token and reports it through a callback, and exposes whether the
 * messaging SDK is present. fetchToken first initializes FirebaseApp when an application exists,
 * then requests the token. callback passes the token on when the task succeeds and passes null
 * when it fails.
 */
package app.analytics

import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

object FirebaseTokenProvider {
    fun callback(onToken: (String?) -> Unit, task: Task<String>) {
        // A failed task yields null rather than an exception.
        val registrationToken = if (task.isSuccessful) task.result else null

        sLogW("FirebaseUtil Fetching FCM registration token: $registrationToken")
        onToken(registrationToken)
    }

    fun fetchToken(onToken: (String?) -> Unit) {
        try {
            val application = ContextUtils.getApplication()
            if (application != null) {
                FirebaseApp.initializeApp(application)
            }

            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                callback(onToken, task)
            }
        } catch (throwable: Throwable) {
            sLogW("FirebaseUtil Fetching FCM registration token failed: ${throwable.message}")

            // Synchronous failures, such as a missing SDK, also report null, so callers handle a
            // single null outcome for both failure paths.
            onToken(null)
        }
    }

    /**
     * The availability check runs on the first read of isAvailable, and its result is cached after
     * that.
     */
    private val lazyAvailable: Lazy<Boolean> = lazy(FirebaseAvailabilityChecker)

    val isAvailable: Boolean by lazyAvailable
}
