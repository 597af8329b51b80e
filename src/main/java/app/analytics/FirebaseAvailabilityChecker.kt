/*
 * Reports whether the Firebase messaging classes can be loaded by loading the RemoteMessage
 * class. Any Throwable, such as a missing class, is logged and gives false.
 */
package app.analytics

import com.google.firebase.messaging.RemoteMessage

internal object FirebaseAvailabilityChecker : () -> Boolean {
    override fun invoke(): Boolean {
        return try {
            RemoteMessage::class.java
            true
        } catch (tr: Throwable) {
            ErrorLogger.logError(tr, StringBuilder("Firebase messaging SDK not integration: "))
            false
        }
    }
}
