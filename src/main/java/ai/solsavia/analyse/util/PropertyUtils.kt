/*
 * Validates event properties in place on the caller's JSONObject. The shared checker's sanitize
 * removes entries that have an empty name or a name starting with the given prefix, unless that
 * name is whitelisted. It also removes entries whose values are not String, Number, Boolean, Date,
 * JSONArray or JSONObject. Arrays, collections and maps are first converted to org.json containers
 * and written back. The two-argument sanitize delegates with no whitelist.
 */
package ai.solsavia.analyse.util

import android.text.TextUtils
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ConvertUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

internal class PropertyUtils {

    companion object {
        /**
         * Matches a letter followed by up to 63 letters, digits or underscores, so accepted names
         * are 1 to 64 characters long.
         */
        private val KEY_PATTERN: Pattern =
            Pattern.compile("^[a-zA-Z][a-zA-Z\\d_]{0,63}$", Pattern.CASE_INSENSITIVE)

        @JvmField
        val checker = PropertyChecker()
    }

    class PropertyChecker {
        fun sanitize(properties: JSONObject?, prefix: String): Boolean {
            return sanitize(properties, prefix, null)
        }

        /**
         * Check property names and values; invalid properties are removed from [properties]
         * @param properties property json object
         * @param prefix property name prefix filter
         * @param whiteSet white list. Property name in white list will be allowed
         * @return always `true`
         */
        fun sanitize(
            properties: JSONObject?,
            prefix: String,
            whiteSet: Set<String>?
        ): Boolean {
            if (properties == null || properties.length() == 0) {
                return true
            }
            // Walking a copy lets the loop remove keys from properties while it iterates.
            val jsonProperties = JsonUtils.cloneJsonObject(properties)
            for (key in jsonProperties.keys()) {
                var errorMsg: String? = null

                if (TextUtils.isEmpty(key)) {
                    errorMsg = "PropertyUtils Empty property name is not allowed."
                }
                // 在白名单中的属性，会被允许
                else if (key.startsWith(prefix) && (whiteSet == null || !whiteSet.contains(
                        key
                    ))
                ) {
                    errorMsg =
                        "PropertyUtils Check property failed: property name starts with '${prefix}' is not allowed: $key"
                }
                // Example: with prefix "#" and no whitelist, "#time" is logged and removed, while
                // "time" goes on to the value check.
                if (!TextUtils.isEmpty(errorMsg)) {
                    logW(errorMsg!!)
                    properties.remove(key)
                    continue
                }

                try {
                    // Values are read from properties, not the copy, so conversions act on the
                    // caller's object. A missing key (null) or JSONObject.NULL fails the type
                    // check below and is removed.
                    var value = properties.opt(key)
                    if (value != null) {
                        if (value.javaClass.isArray) {
                            value = ConvertUtils.toArray(value)
                            properties.put(key, value)
                        } else if (value is Collection<*>) {
                            value = JSONArray(value)
                            properties.put(key, value)
                        } else if (value is Map<*, *>) {
                            value = JSONObject(value)
                            properties.put(key, value)
                        }
                    }
                    if (value !is String
                        && value !is Number
                        && value !is Boolean
                        && value !is java.util.Date
                        && value !is JSONArray
                        && value !is JSONObject
                    ) {
                        logW("PropertyUtils Property value must be type String, Number, Boolean, Date, JSONObject or JSONArray")
                        properties.remove(key)
                    }
                } catch (e: JSONException) {
                    // A JSONException only logs, so that key stays in properties.
                    logW("PropertyUtils Unexpected parameters: " + e.message)
                }

            }
            return true
        }
    }
}
