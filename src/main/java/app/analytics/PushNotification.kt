/*
 * Turns a push payload into notification fields as soon as it is constructed. Missing keys fall
 * back to org.json defaults: optLong gives 0 and optString gives an empty string, so campaignId,
 * title, alert and image fields are non-null after a successful parse.
 */
package app.analytics

import ai.solsavia.common.log.sLogW
import org.json.JSONObject

internal class PushNotification(json: JSONObject) {
    var notificationId = 0
    var campaignId: Long? = null
    var campaignExpire: Long? = 0L
    var title: String? = null
    var alert: String? = null
    var summary: String? = null
    var channelId = "SolsaVia"
    var channelName = "General"
    var bigImage: String? = null
    var largeIcon: String? = null
    var contentAvailable = false

    init {
        parse(json)
    }

    fun parse(json: JSONObject) {
        try {
            // The millisecond sum is narrowed with toInt, keeping only its low 32 bits, so the id
            // can be negative.
            notificationId = (System.currentTimeMillis() + kotlin.random.Random.nextInt()).toInt()
            campaignId = json.optLong("campaign_id")
            json.optLong(
                "campaign_sub_id"
            )
            json.optString("campaign_name")
            campaignExpire = json.optLong("campaign_expire")
            alert = json.optString("alert")
            title = json.optString("title")
            summary = json.optString("summary")
            channelId = json.optString("channel_id", "SolsaVia")
            channelName = json.optString("channel_name", "General")
            json.optInt(
                "type",
                -1
            )
            json.optString("url")
            // Only the string "1" counts as true; optString also turns a numeric 1 into "1".
            contentAvailable = "1" == json.optString("content_available")
            json.optString("custom")
            bigImage = json.optString("big_image")
            largeIcon = json.optString("large_icon")
            json.optLong("journey_id")
            json.optLong("journey_sub_id")
            json.optLong("trigger_id")

        } catch (e: Throwable) {
            sLogW("PusNotification parse error: " + e.message)
        }
    }
}
