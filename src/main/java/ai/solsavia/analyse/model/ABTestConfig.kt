/*
 * Wraps an A/B test configuration parsed from a JSON string. init keeps only the object under the
 * top-level "data" key, while initAbConfig keeps the whole parsed object. Both return null for
 * null input, or when parsing throws after the error is logged. Valid JSON that has no "data"
 * object gives a config whose getABConfig returns null.
 */
package ai.solsavia.analyse.model

import androidx.annotation.Keep

import app.analytics.ErrorLogger
import app.analytics.StringBuilders

import org.json.JSONObject

@Keep
class ABTestConfig {
    private var abConfig: JSONObject? = null
    fun getABConfig(): JSONObject? {
        return abConfig
    }

    @Keep
    companion object {
        @JvmStatic
        fun init(info: String?): ABTestConfig? {
            if (info == null) {
                return null
            }
            try {
                val config = ABTestConfig()
                config.abConfig = JSONObject(info).optJSONObject("data")
                return config
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilders.newBuilder("ABTestConfig init error: "))
            }
            return null
        }

        @JvmStatic
        fun initAbConfig(info: String?): ABTestConfig? {
            if (info == null) {
                return null
            }
            try {
                val config = ABTestConfig()
                config.abConfig = JSONObject(info)
                return config
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilders.newBuilder("ABTestConfig init error: "))
            }
            return null
        }
    }
}
