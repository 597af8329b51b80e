/*
 * Turns the JSON payload of an in-app click into an action with a type, target url, action id and
 * optional custom key-value data. create accepts null and falls back to type -1, an empty url and
 * id -1.
 */
package ai.solsavia.push.iam.model

import ai.solsavia.common.utils.Utils

import androidx.annotation.Keep

import app.analytics.ErrorLogger

import org.json.JSONObject

@Keep
data class InAppAction(val actionType: Int,
                       val url: String,
                       val actionId: Int,
                       var customData: Map<String, Any>? = null) {
    @Keep
    companion object {
        @JvmStatic
        fun create(data: JSONObject?): InAppAction {
            val actionType = data?.optInt("type") ?: -1
            val url = data?.optString("url") ?: ""
            val actionId = data?.optInt("actId") ?: -1
            var customData: Map<String, Any>? = null
            // kvs is a JSON object encoded as a string. If it is missing or fails to parse,
            // customData stays null and the error is logged.
            data?.optString("kvs")?.let { kvsJson ->
                try {
                    customData = Utils.json2Map(JSONObject(kvsJson))
                } catch (e: Throwable) {
                    ErrorLogger.logError(e, StringBuilder("InApp.InAppAction customData data parse exception: "))
                }
            }
            return InAppAction(actionType, url, actionId, customData)
        }
    }
}
