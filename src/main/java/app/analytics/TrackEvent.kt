/*
 * Turns one tracked event into outgoing JSON, either reusing a prebuilt object or building one
 * from the id, creation time and properties. The current user id is attached at serialization
 * time, not at construction.
 */
package app.analytics

import ai.solsavia.analyse.core.SDKConfiguration
import android.text.TextUtils
import org.json.JSONObject

class TrackEvent {

    @JvmField
    var eventId: String? = null
    var timestamp: Long = 0
    var cachedJson: JSONObject? = null
    @JvmField
    var props: JSONObject? = null

    constructor(eid: String?) {
        eventId = eid
        timestamp = System.currentTimeMillis()
    }

    /**
     * The timestamp is set to creation time; toJson writes it when the cached JSON (a web page's
     * event) carries no "ts" of its own.
     */
    constructor(eventJson: JSONObject?, eid: String?, props: JSONObject?) {
        eventId = eid
        timestamp = System.currentTimeMillis()
        cachedJson = eventJson
        this.props = props
    }

    /**
     * Cached JSON is returned as the same object with cdid (and ts, when it has none) added in
     * place, so repeated calls modify it. Otherwise a fresh {ts, eid, cdid, props} is built,
     * leaving out an empty user id or empty props. Any exception yields null.
     */
    fun toJson(): JSONObject? {
        return try {
            val cdid = SDKConfiguration.getUserId()
            if (this.cachedJson != null) {
                if (!this.cachedJson!!.has("ts")) {
                    this.cachedJson?.put("ts", this.timestamp)
                }
                if (!TextUtils.isEmpty(cdid)) {
                    this.cachedJson?.put("cdid", cdid)
                }
                return this.cachedJson
            }
            val jsonObject = JSONObject()
            jsonObject.put("ts", this.timestamp)
            jsonObject.put("eid", this.eventId)
            if (!TextUtils.isEmpty(cdid)) {
                jsonObject.put("cdid", cdid)
            }
            if (this.props != null && this.props!!.length() > 0) {
                jsonObject.put("props", this.props)
            }
            jsonObject
        } catch (e: Throwable) {
            null
        }
    }
}
