/*
 * Mutable holder for one attribute condition: name, operator, comparison values and data type
 * code.
 */
package app.analytics

import org.json.JSONArray

data class AttributeFilter(
    var name: String? = null,
    var values: JSONArray? = null,
    var value1: Any? = null,
    var value2: Any? = null,
    var operator: String? = null,
    var dataType: Int = 0
)
