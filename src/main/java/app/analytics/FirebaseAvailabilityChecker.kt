/*
 * Reports whether the Firebase messaging classes can be loaded by touching a RemoteMessage
 * constant. Any Throwable, such as a missing class, is logged and gives false.
 */
package app.analytics

import com.google.firebase.messaging.RemoteMessage

internal object FirebaseAvailabilityChecker : () -> Boolean {
    override fun invoke(): Boolean {
        return try {
            RemoteMessage.PRIORITY_UNKNOWN
            true
        } catch (tr: Throwable) {
            StringBuilder("Firebase messaging SDK not integration: ").logError(tr)
            false
        }
    }
}
