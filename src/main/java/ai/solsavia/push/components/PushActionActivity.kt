/*
 * Started by a tapped push notification: hands the notification's id and payload to the click
 * handling, then finishes.
 */
package ai.solsavia.push.components

import ai.solsavia.common.log.sLogW
import android.app.Activity
import android.os.Bundle
import androidx.annotation.Keep
import app.analytics.PushNotificationHandler

@Keep
class PushActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val payload = intent.getStringExtra("payload_data")
            if (payload != null) {
                PushNotificationHandler.instance.handleClick(this, intent.getIntExtra("notification_id", 0), payload)
            }
        } catch (e: Throwable) {
            sLogW("PushActionActivity handle click failed: ${e.message}")
        }
        finish()
    }
}
