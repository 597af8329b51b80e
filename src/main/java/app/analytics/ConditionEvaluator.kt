/*
 * Decides whether an event meets a campaign's attribute filters. evaluate reads each filter's
 * property, operator, type and values from JSON, resolves the property from the common request
 * fields when it starts with $, otherwise from the event and then from bps, and applies the
 * operator. Filters combine by short-circuit: OR returns true at the first passing filter, AND
 * returns false at the first failing one. Callers reach it through the shared evaluator in the
 * companion.
 */
package app.analytics

import ai.solsavia.analyse.core.RequestBuilder
import ai.solsavia.analyse.core.SDKConfiguration
import ai.solsavia.common.log.logD
import ai.solsavia.common.utils.isNullOrEmpty
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * 逻辑计算器类（元）
 *
 */
internal class ConditionEvaluator {
    class Evaluator {
        /**
         * 是否满足显示规则下的属性筛选条件
         *
         * @param eid                事件 id
         * @param operator           条件组合方式 "AND" / "OR"
         * @param campaignConditions 属性筛选条件
         * @param eventProps         事件属性 用于计算判断
         * @return true or false
         */
        fun evaluate(
            eid: String,
            operator: String?,
            campaignConditions: JSONArray?,
            eventProps: JSONObject?
        ): Boolean {
            // An empty or missing condition list imposes no restriction.
            if (isNullOrEmpty(campaignConditions)) return true

            var isFilterSatisfied = false // 初始的属性筛选条件是否满足
            val filterCount = campaignConditions!!.length()

            // The common request fields plus cdid and eid become the values for $-prefixed
            // properties; bps is pulled out as the fallback source for plain names, and after
            // removal $bps resolves to nothing.
            val requestPayload = RequestBuilder.buildBaseRequestFields()
            requestPayload.put("cdid", SDKConfiguration.getUserId())
            requestPayload.put("eid", eid)

            val bps = requestPayload.optJSONObject("bps")
            requestPayload.remove("bps")

            // Filters are checked in array order, which matters because the first decisive one
            // ends the loop.
            for (i in 0..<filterCount) {
                val filterObj = campaignConditions.optJSONObject(i)

                val filter = AttributeFilter()
                // A null or malformed filter object leaves the remaining fields at
                // AttributeFilter's defaults; errors only print a stack trace and the filter is
                // still evaluated.
                try {
                    if (filterObj != null) {
                        filter.name = filterObj.optString("prop")
                        filter.operator  = filterObj.optString("op")
                        filter.dataType = filterObj.optInt("dt")
                        filter.values = filterObj.optJSONArray("vs")

                        // value1 and value2 are the first two vs entries; bt and nb need both, and
                        // with only one entry value2.toString() gives "null", which fails to
                        // parse, so they are false for a numeric attribute.
                        if (!isNullOrEmpty(filter.values)) {
                            filter.value1 = filter.values!!.opt(0)
                            if (filter.values!!.length() > 1) {
                                filter.value2 = filter.values!!.opt(1)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

                // AttributeValue for evaluation.
                var attributeValue: Any? = null
                // Check if the attribute key exists in events json
                val filterName = filter.name
                if (filterName == null || filterName.isEmpty()) {
                    // 没有 name 规则字段 直接分组通过
                    isFilterSatisfied = true
                } else {
                    if (filterName.startsWith("$")) {
                        attributeValue =
                            requestPayload.opt(filterName.substring(1)) // 以 $ 开头的属性取自请求公共字段
                    } else {
                        // Event attributes take precedence; bps is used only when the event has no
                        // such key.
                        attributeValue = eventProps?.opt(filterName) ?: bps?.opt(filterName)
                    }

                    // attribute value for json parse number value
                    val numericAttributeValue = attributeValue as? Number

                    val value1 = filter.value1
                    val value2 = filter.value2
                    // Thresholds are parsed from their string form, so 10 and "10" compare alike,
                    // and an unparsable threshold fails the filter. Example: attribute 12.5 with
                    // gt and vs [10] gives 12.5 > 10.0, true.
                    isFilterSatisfied = when (filter.operator) {
                        // >
                        "gt" -> {
                            // A comparison without a threshold passes.
                            if (value1 == null) {
                                true
                            } else try {
                                numericAttributeValue != null && (numericAttributeValue.toDouble() > value1.toString()
                                    .toDouble())
                            } catch (e: Throwable) {
                                false
                            }
                        }
                        // <
                        "lt" -> {
                            if (value1 == null) {
                                true
                            } else try {
                                numericAttributeValue != null && (numericAttributeValue.toDouble() < value1.toString()
                                    .toDouble())
                            } catch (e: Throwable) {
                                false
                            }
                        }
                        // >=
                        "ge" -> {
                            if (value1 == null) {
                                true
                            } else try {
                                numericAttributeValue != null && (numericAttributeValue.toDouble() >= value1.toString()
                                    .toDouble())
                            } catch (e: Throwable) {
                                false
                            }
                        }
                        // <=
                        "le" -> {
                            if (value1 == null) {
                                true
                            } else try {
                                numericAttributeValue != null && (numericAttributeValue.toDouble() <= value1.toString()
                                    .toDouble())
                            } catch (e: Throwable) {
                                false
                            }
                        }
                        // between
                        "bt" -> {
                            if (numericAttributeValue == null) {
                                false
                            } else try {
                                // Bounds may come in either order: vs [20, 5] with attribute 7
                                // checks 5 <= 7 <= 20 and passes.
                                val value = numericAttributeValue.toDouble()
                                val between1 = value1.toString().toDouble()
                                val between2 = value2.toString().toDouble()
                                (value >= min(between1, between2) && value <= max(between1, between2))
                            } catch (e: Throwable) {
                                false
                            }
                        }
                        // not between
                        "nb" -> {
                            try {
                                if (numericAttributeValue == null) {
                                    false
                                } else {
                                    // The bounds themselves are excluded: with [5, 20], 5 and 20
                                    // fail while 4 and 21 pass.
                                    val value = numericAttributeValue.toDouble()
                                    val between1 = value1.toString().toDouble()
                                    val between2 = value2.toString().toDouble()
                                    (value < min(between1, between2) || value > max(between1, between2))
                                }
                            } catch (e: Throwable) {
                                false
                            }
                        }
                        // <>
                        "ne" -> !ConditionChecks.evaluator.matchesAny(attributeValue, filter.values)
                        // ==
                        "eq" -> ConditionChecks.evaluator.matchesAny(attributeValue, filter.values)
                        // contains
                        "ct" -> ConditionChecks.evaluator.containsValue(attributeValue, value1)
                        // not contains
                        "nc" -> !ConditionChecks.evaluator.containsValue(attributeValue, value1)
                        // exists / is set
                        "st" -> ConditionChecks.evaluator.isNotEmpty(attributeValue)
                        // not exists / is not set
                        "ns" -> !ConditionChecks.evaluator.isNotEmpty(attributeValue)
                        // 晚于相对时间点
                        "al" -> {
                            // The attribute is compared with ConditionChecks.evaluator.timeAgoMillis of value1
                            // truncated to an int and value2 as a string, so "2.9" counts as 2; al
                            // needs a strictly later value.
                            try {
                                numericAttributeValue != null && numericAttributeValue.toDouble() > ConditionChecks.evaluator.timeAgoMillis(
                                    value1.toString().toDouble().toInt(), value2.toString()
                                )
                            } catch (e: Throwable) {
                                false
                            }
                        }
                        // 早于相对时间点
                        "bl" -> {
                            // Strictly earlier than the same reference point used by al.
                            try {
                                numericAttributeValue != null && numericAttributeValue.toDouble() < ConditionChecks.evaluator.timeAgoMillis(
                                    value1.toString().toDouble().toInt(), value2.toString()
                                )
                            } catch (e: Throwable) {
                                false
                            }
                        }
                        // invalid operator
                        else -> false
                    }
                }
                logD(
                    "InApp ConditionEvaluator evaluate() : " +
                            "FilterOperator: " + filter +
                            ", Attribute for evaluation: " + filterName +
                            ", isFilterSatisfied: " + isFilterSatisfied
                )

                // 终止判断
                if (isFilterSatisfied && "OR" == operator) {
                    return true
                }
                if (!isFilterSatisfied && "AND" == operator) {
                    return false
                }
            }
            // Reached when no early return fired: under AND every filter passed, under OR none
            // did, and any other operator yields the last filter's result.
            return isFilterSatisfied
        }
    }

    /**
     * The evaluator keeps no state, so one instance is shared and exposed to Java as a static
     * field.
     */
    companion object {
        @JvmField
        val evaluator = Evaluator()
    }
}
