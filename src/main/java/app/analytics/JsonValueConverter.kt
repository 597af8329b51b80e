/*
 * Turns arbitrary Kotlin values into forms org.json accepts, recursing through object arrays and
 * handing collections and maps to the org.json constructors.
 */
package app.analytics

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object JsonValueConverter {
    fun toJsonArray(values: Any?): JSONArray {
        // Only object arrays pass. Primitive arrays such as IntArray are not Array<*> and raise
        // JSONException.
        if (values !is Array<*>) {
            throw JSONException("Not a primitive array: ${values?.javaClass}")
        }

        val array = JSONArray()
        for (value in values) {
            array.put(wrapValue(value))
        }
        return array
    }

    fun wrapValue(value: Any?): Any? {
        return when {
            value == null -> JSONObject.NULL
            value is JSONArray || value is JSONObject || value == JSONObject.NULL -> value
            value is Collection<*> -> JSONArray(value)
            value is Array<*> -> toJsonArray(value)
            value is Map<*, *> -> JSONObject(value)
            value is Number || value is Boolean || value is String || value is Char -> value
            else -> value.toString()
        }
    }
}
