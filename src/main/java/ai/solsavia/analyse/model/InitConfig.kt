/*
 * Holds the init settings parsed from the init JSON and answers questions derived from them.
 * initFormat reads every field with opt getters, so a missing key becomes 0, an empty string or
 * null; any parse failure is logged and returns null. The getters then apply fallbacks: intervals
 * under 10 become 600, and the auto-track checks test bits of the atk mask. The cache type does
 * not come from the JSON and is set separately.
 */
package ai.solsavia.analyse.model

import ai.solsavia.analyse.EmAnalytics

import android.text.TextUtils

import androidx.annotation.Keep

import app.analytics.ErrorLogger
import app.analytics.StringBuilders

import org.json.JSONObject

@Keep
class InitConfig {
    @JvmField
    var debug: Int = 0
    private var mSSID: String? = null
    var autoTrackEvents: Long = 0
    @JvmField
    var quiet: Int = 0
    @JvmField
    var idle: Int = 0
    @JvmField
    var originalString: String? = null
    @JvmField
    var fetchInterval: Int = 0
    @JvmField
    var abTestInterval: Int = 0
    @JvmField
    var iamConfig: JSONObject? = null
    @JvmField
    var atkf: Int = 0
    @JvmField
    var ci: Int = 0
    @JvmField
    var mn: Int = 0
    /**
     * Starts as NO and changes only through setCacheType; isRemoteCache is true just for REMOTE.
     */
    private var cacheType: CacheType = CacheType.NO

    @Keep
    enum class CacheType {
        NO, LOCAL, REMOTE
    }

    val isRemoteCache: Boolean get() = cacheType == CacheType.REMOTE

    fun setCacheType(type: CacheType) {
        this.cacheType = type
    }

    /**
     * Only an atkf of exactly 1 counts; 0 and 2 both give false.
     */
    val isAutoTrackByServer: Boolean
        get() = atkf == 1

    // Intervals below 10 fall back to 600
    val aBFetchInterval: Int
        get() = if (abTestInterval < 10) 600 else abTestInterval

    /**
     * Same fallback as aBFetchInterval: ci 5 gives 600, and ci 30 gives 30.
     */
    fun getFetchInterval(): Int {
        return if (fetchInterval < 10) 600 else fetchInterval
    }

    fun getSSID(): String {
        // Null and empty both become an empty string, so callers never get null.
        if (TextUtils.isEmpty(mSSID)) {
            mSSID = ""
        }
        return mSSID ?: ""
    }

    fun setSSID(ssid: String?) {
        mSSID = ssid
    }

    fun isAutoTrack(eventType: EmAnalytics.AutoTrackEventType?): Boolean {
        if (eventType == null || eventType.value() <= 0) {
            return false
        }
        // A zero or negative mask turns off all auto tracking before any bit is tested.
        if (autoTrackEvents <= 0) {
            return false
        }
        val typeBits = eventType.value().toLong()
        // Every bit of the type must be set in the mask. With mask 6 and type 2, 6 and 2 is 2, so
        // true; with type 3, 6 and 3 is 2, not 3, so false.
        return (autoTrackEvents.and(typeBits)) == typeBits
    }

    fun isAutoTrack(eventType: Int): Boolean {
        if (eventType <= 0) {
            return false
        }
        if (autoTrackEvents <= 0) {
            return false
        }
        val typeBits = eventType.toLong()
        return (autoTrackEvents.and(typeBits)) == typeBits
    }

    companion object {
        @JvmStatic
        fun initFormat(initJson: String, isRemote: Boolean): InitConfig? {
            try {
                var debug: Int = 0
                var ssid: String? = null
                var autoTrack: Long = 0
                var idle: Int = 0
                var quiet: Int = 0
                var autoTrackFlag: Int = 0
                val json = JSONObject(initJson)
                debug = json.optInt("d")
                // For a missing key, optString returns an empty string, which getSSID keeps as
                // empty.
                ssid = json.optString("ssid")
                autoTrack = json.optLong("atk")
                json.optJSONObject("sesc")?.let {
                    idle = it.optInt("idle")
                    quiet = it.optInt("quiet")
                }
                autoTrackFlag = json.optInt("atkf")
                val config = InitConfig()
                // The top-level ci is the fetch interval. The "ci" inside "ab" and inside "evc"
                // are separate values that share the key name.
                config.fetchInterval = json.optInt("ci")
                json.optJSONObject("ab")?.let {
                    config.abTestInterval = it.optInt("ci")
                }
                json.optJSONObject("evc")?.let {
                    val mn = it.optInt("mn")
                    val ci = it.optInt("ci")
                    config.mn = mn
                    config.ci = ci
                }
                config.originalString = initJson
                config.debug = debug
                config.setSSID(ssid)
                config.autoTrackEvents = autoTrack
                config.quiet = quiet
                config.idle = idle
                config.atkf = autoTrackFlag
                config.iamConfig = json.optJSONObject("iam")
                return config
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilders.newBuilder("InitConfig initFormat error: "))
            }
            return null
        }
    }
}
