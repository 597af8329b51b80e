/*
 * Turns a map of list-valued properties into a JSON object and sends it as an event. track copies
 * each non-empty key into a JSONArray, storing Date values as epoch milliseconds, and runs a
 * property check. It then calls send, which drops the event while analysis is disabled and
 * otherwise hands it to EventTracker for async tracking. One dispatcher is shared through
 * getDispatcher.
 */
package app.analytics

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.analyse.util.PropertyUtils
import ai.solsavia.common.log.sLogW
import android.text.TextUtils
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

object UserPropertyTracker {
    val TAG: String = UserPropertyTracker::class.java.simpleName + ": "

    class TrackEventDispatcher {

        fun track(eventId: String, properties: Map<String, List<Any?>?>?) {
            if (properties.isNullOrEmpty()) {
                sLogW("$TAG track $eventId return, The properties is empty")
                return
            }
            try {
                val copyJson = JSONObject()
                for (key in properties.keys) {
                    if (!TextUtils.isEmpty(key)) {
                        // A null list still keeps its key with an empty array: {"tags": null}
                        // becomes {"tags": []}.
                        val value = properties[key]
                        val jsonArray = JSONArray()
                        if (value != null) {
                            for (item in value) {
                                if (item is Date) {
                                    jsonArray.put(item.time)
                                } else {
                                    jsonArray.put(item)
                                }
                            }
                        }
                        copyJson.put(key, jsonArray)
                    }
                }
                // A failed check only logs; the event is still sent with the same properties.
                if (!PropertyUtils.checker.sanitize(copyJson, "#")) {
                    sLogW("$TAG The properties contains invalid key or value: $copyJson")
                }
                // The object is empty only when every key was empty; a map whose only key is ""
                // sends nothing.
                if (copyJson.length() > 0) {
                    send(eventId, copyJson)
                }
            } catch (e: Throwable) {
                sLogW("$TAG userAppend failed: ${e.message}")
            }
        }

        fun send(eventId: String?, properties: JSONObject?) {
            if (!AnalyseManager.getInstance().isEnabled) {
                return
            }
            EventTracker.SingletonHolder.INSTANCE.trackEventAsync(eventId, properties)
        }
    }

    private val dispatcher: TrackEventDispatcher = TrackEventDispatcher()

    internal fun getDispatcher(): TrackEventDispatcher {
        return dispatcher
    }
}
