/*
 * Provides the comparisons used to test configured conditions against values, through one shared
 * ConditionChecker instance. The checks treat a missing or empty comparison target as a match,
 * while a missing value to compare fails.
 */
package app.analytics

import ai.solsavia.common.utils.isNullOrEmpty
import java.util.Calendar
import org.json.JSONArray

internal object ConditionChecks {
    val evaluator = ConditionChecker()

    class ConditionChecker internal constructor() {

        // Moves the current local time back by value units. "Weeks" subtracts value times seven
        // days, so 2 Weeks is 14 days, and any other unit string leaves the current time
        // unchanged.
        fun timeAgoMillis(value: Int, unit: String): Long {
            val calendar = Calendar.getInstance()
            when (unit) {
                "Days" -> calendar.add(Calendar.DAY_OF_MONTH, -value)
                "Weeks" -> calendar.add(Calendar.DAY_OF_MONTH, -value * 7)
                "Month" -> calendar.add(Calendar.MONTH, -value)
            }
            return calendar.timeInMillis
        }

        fun isNotEmpty(value: Any?): Boolean {
            return !value?.toString().isNullOrEmpty()
        }

        fun containsValue(config: Any?, compareValue: Any?): Boolean {
            // Nothing to compare against counts as a match
            if (compareValue?.toString()?.isNotEmpty() != true) {
                return true
            }

            if (config != null) {
                // Non-array configs use a case-sensitive substring test, so "abc" contains "b".
                // Array configs need an element exactly equal to the value, so ["ab"] does not
                // match "b".
                if (config !is JSONArray) {
                    return config.toString().contains(compareValue.toString(), ignoreCase = false)
                }

                for (i in 0 until config.length()) {
                    if (config.optString(i) == compareValue.toString()) {
                        return true
                    }
                }
            }

            return false
        }

        fun matchesAny(config: Any?, list: JSONArray?): Boolean {
            return runCatching {
                if (list == null || list.isNullOrEmpty()) {
                    return@runCatching true
                }

                if (config == null) {
                    return@runCatching false
                }

                val isNumber = config is Number

                for (i in 0 until list.length()) {
                    try {
                        val element = list.optString(i)
                        // Numeric configs compare as doubles, so 5 matches "5.0". An element that
                        // does not parse throws, the exception is caught, and the loop moves on to
                        // the next element.
                        if (isNumber) {
                            val configValue = config.toString().toDouble()
                            val elementValue = element.toString().toDouble()
                            if (configValue == elementValue) {
                                return@runCatching true
                            }
                        } else if (config.toString() == element) {
                            return@runCatching true
                        }
                    } catch (e: Throwable) {
                    }
                }

                false
            }.getOrElse {
                false
            }
        }
    }
}
