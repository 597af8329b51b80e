/*
 * Normalises org.json data for sending: java.util.Date values become their epoch-millisecond time,
 * and nested objects and arrays are rebuilt as new instances. formatJSONObject(src, tz) and
 * formatJSONArray call each other recursively. The three-argument mergeJSONObject copies keys into
 * a target through them, and cloneJson builds its deep copy that way. The in-place
 * formatJSONObject and the two-argument merges work only on top-level keys and log failures
 * through ErrorLogger. The tz argument is passed along at every level but never read.
 */
package ai.solsavia.analyse.util

import android.text.TextUtils
import androidx.annotation.Keep
import app.analytics.ErrorLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone

@Keep
internal class JsonUtils private constructor() {

    @Keep
    companion object {

        val TAG = JsonUtils::class.java.simpleName

        /**
         * Builds a deep copy through mergeJSONObject, so nested objects and arrays are new
         * instances and Dates become longs; a null source gives an empty object.
         */
        @JvmStatic
        fun cloneJson(src: JSONObject?): JSONObject {
            if (src == null) {
                return JSONObject()
            }
            val target = JSONObject()
            // Any failure is swallowed, so the result may hold only the keys copied before the
            // error instead of throwing.
            try {
                mergeJSONObject(src, target, null)
            } catch (e: Throwable) {
            }
            return target
        }

        /**
         * Copies by serialising src to text and parsing it back, then writes top-level Date
         * entries as their millisecond time. If anything throws, src itself is returned, so
         * callers cannot count on getting a separate object.
         */
        @JvmStatic
        fun cloneJsonObject(src: JSONObject?): JSONObject {
            if (src == null) {
                return JSONObject()
            }
            return try {
                val destination = JSONObject(src.toString())

                for (key in src.keys()) {
                    val value = src.get(key)
                    if (value is java.util.Date) {
                        destination.put(key, value.time)
                    }
                }
                destination
            } catch (e: java.lang.Exception) {
                src
            }
        }

        /**
         * Returns a new HashMap without entries whose key is empty, for example {"": 1, "a": 2}
         * becomes {"a": 2}. A null map gives an empty map, and if iteration throws, the original
         * map is returned unchanged.
         */
        @JvmStatic
        fun cloneMap(src: Map<String, Any?>?): Map<String, Any?>? {
            if (src == null) {
                return HashMap()
            }
            val result = HashMap<String, Any?>()
            try {
                src.forEach { (key, value) ->
                    if (!TextUtils.isEmpty(key)) {
                        result[key] = value
                    }
                }
            } catch (e: Throwable) {
                return src
            }

            return result
        }


        /**
         * Rebuilds the array in the same order and returns an empty array for null input, for
         * example [Date(1000), [Date(2000)]] becomes [1000, [2000]].
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun formatJSONArray(array: JSONArray?, tz: TimeZone?): JSONArray? {
            val result = JSONArray()
            if (array == null) {
                return result
            }
            for (i in 0 until array.length()) {
                var value = array[i]
                if (value is JSONObject) {
                    // recursive invoke for JSONObject type property
                    value = formatJSONObject(value, tz)
                } else if (value is JSONArray) {
                    value = formatJSONArray(value, tz)
                } else if (value is java.util.Date) {
                    value = value.time
                }
                result.put(value)
            }
            return result
        }

        /**
         * If the original value is [Date], change it to timestamp
         * If the original value is [JSONObject] or [JSONArray], process recursively
         * Traverse all properties: create a new JSONObject object
         * @param src original object
         * @param tz time zone
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun formatJSONObject(src: JSONObject?, tz: TimeZone?): JSONObject? {
            // A new object is returned even for null input, so the caller never gets src back; a
            // JSONException from get propagates because nothing here catches it.
            val dist = JSONObject()
            if (src == null) {
                return dist
            }
            for (key in src.keys()) {
                var value = src.get(key)
                if (value is JSONObject) {
                    // recursive invoke for JSONObject type property
                    value = formatJSONObject(value, tz)
                } else if (value is JSONArray) {
                    value = formatJSONArray(value, tz)
                } else if (value is java.util.Date) {
                    value = value.time
                }
                dist.put(key, value)
            }
            return dist
        }

        /**
         * Merge properties: if it is time property, convert it to timestamp format
         * If the original value is [JSONObject] or [JSONArray], process recursively
         * @param src original object
         * @param dist target object
         * @param tz time zone
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun mergeJSONObject(src: JSONObject?, dist: JSONObject?, tz: TimeZone?) {
            if (src == null || dist == null) {
                return
            }
            // Keys that already exist in dist are overwritten, keys found only in dist are kept,
            // and values of other types are stored as the same reference.
            for (key in src.keys()) {
                var value = src.get(key)
                if (value is java.util.Date) {
                    dist.put(key, value.time)
                } else if (value is JSONArray) {
                    value = formatJSONArray(value, tz)
                    dist.put(key, value)
                } else if (value is JSONObject) {
                    // recursive invoke for JSONObject type property
                    value = formatJSONObject(value, tz)
                    dist.put(key, value)
                    continue
                } else {
                    dist.put(key, value)
                }
            }
        }

        /**
         * Format properties in place: [Boolean] values become 1 or 0,
         * time properties are converted to timestamp format
         * @param src original object
         */
        @JvmStatic
        fun formatJSONObject(src: JSONObject?) {
            if (src == null) {
                return
            }
            // Only top-level values change, and each key has its own try, so one failing key does
            // not stop the rest. Example: {"vip": true, "at": Date(5)} becomes {"vip": 1, "at":
            // 5}.
            src.keys().forEach { key ->
                try {
                    var value = src.get(key)
                    if (value is Boolean) {
                        src.put(key, if (value) 1 else 0)
                    } else if (value is java.util.Date) {
                        src.put(key, value.time)
                    } else {
                        src.put(key, value)
                    }
                } catch (ex: Throwable) {
                    ErrorLogger.logError(ex, StringBuilder("formatJSONObject error: "))
                }
            }
        }

        /**
         * Merge properties: if it is time property, convert it to timestamp format
         * @param src original object
         * @param dist target object
         */
        @JvmStatic
        fun mergeJSONObject(src: JSONObject?, dist: JSONObject?) {
            if (src == null || dist == null) {
                return
            }
            val keys = src.keys()
            // Unlike the three-argument overload, nested objects and arrays are put by reference.
            // Per-key error handling lets the remaining keys merge after a failure.
            keys.forEach { key ->
                try {
                    var value = src.get(key)
                    if (value is java.util.Date) {
                        value = value.time
                    }
                    dist.put(key, value)
                } catch (ex: Throwable) {
                    ErrorLogger.logError(ex, StringBuilder("mergeJSONObject error: "))
                }
            }
        }

        /**
         * Overwrites only keys that dist already has, for example src {a:1, b:2} into dist {a:0}
         * gives {a:1}. One try wraps the whole loop, so an error stops the merge after the earlier
         * keys have been written.
         */
        @JvmStatic
        fun mergeDuplicateProperty(src: JSONObject?, dist: JSONObject?) {
            if (src == null || dist == null) {
                return
            }
            try {
                src.keys().forEach { key ->
                    if (dist.has(key)) {
                        var value = src.get(key)
                        if (value is java.util.Date) {
                            value = value.time
                        }
                        dist.put(key, value)
                    }
                }
            } catch (ex: Throwable) {
                ErrorLogger.logError(ex, StringBuilder("mergeDuplicateProperty error: "))
            }

        }

        /**
         * Adds only keys that dist lacks, so existing dist values win: src {a:1, b:2} into dist
         * {a:0} gives {a:0, b:2}. Errors end the loop without being logged.
         */
        @JvmStatic
        fun mergeDistinctProperty(src: JSONObject?, dist: JSONObject?) {
            if (src == null || dist == null) {
                return
            }

            try {
                src.keys().forEach { key ->
                    if (!dist.has(key)) {
                        var value = src.get(key)
                        if (value is java.util.Date) {
                            value = value.time
                        }
                        dist.put(key, value)
                    }
                }
            } catch (ex: Throwable) {
            }
        }
    }
}
