/*
 * Conversion helpers, of which the JSON ones delegate to JsonValueConverter.
 */
package ai.solsavia.common.utils

import androidx.annotation.Keep
import app.analytics.JsonValueConverter
import org.json.JSONArray

@Keep
class ConvertUtils private constructor() {

    companion object {

        @JvmStatic
        fun convertHeaderToMap(headerMap: Map<String, List<String>?>?): Map<String, String?>? {
            headerMap ?: return null
            // Each header's values are joined with '#', so ["a=1", "b=2"] becomes "a=1#b=2", and a
            // null list maps to null.
            return headerMap.mapValues { it.value?.joinToString("#") }.toMap()
        }

        @JvmStatic
        fun toArray(obj: Any?): JSONArray? {
            return JsonValueConverter.toJsonArray(obj)
        }

        @JvmStatic
        fun wrap(obj: Any?): Any? {
            return JsonValueConverter.wrapValue(obj)
        }
    }
}
