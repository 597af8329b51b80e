/*
 * Told when the user swipes a push notification away: reports it dismissed, not by a click.
 */
package ai.solsavia.push.components

import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.Utils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import app.analytics.PushNotificationHandler
import org.json.JSONObject

@Keep
class PushActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored here.
        if (intent.action != "em_dismiss_action") return
        try {
            // A missing payload ends the call quietly; text that is not a JSON object throws, and
            // the catch logs that as a warning so it does not escape onReceive.
            val payload = intent.getStringExtra("payload_data") ?: return
            // false marks a single swipe, not a clear-all; an empty payload object reaches the
            // handler as a null map.
            PushNotificationHandler.instance.notifyDismissed(Utils.json2Map(JSONObject(payload)), false)
        } catch (e: Throwable) {
            sLogW("PushActionReceiver handle dismiss failed: ${e.message}")
        }
    }
}
