/*
 * Told about the SDK's push notifications, on the main thread; each payload is the push's data as
 * a map. Override what you need.
 */
package ai.solsavia.push

import androidx.annotation.Keep

@Keep
open class PushMessageListener {
    open fun onNotificationReceived(payload: Map<String, Any?>?) {}

    open fun onSilentNotificationReceived(payload: Map<String, Any?>?) {}

    open fun onNotificationClicked(payload: Map<String, Any?>?) {}

    open fun onNotificationDismissed(payload: Map<String, Any?>?, isClearAll: Boolean) {}

    open fun handleCustomAction(payload: Map<String, Any?>?) {}
}
