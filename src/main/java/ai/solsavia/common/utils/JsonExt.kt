/*
 * Null-or-empty checks for org.json objects and arrays.
 */
package ai.solsavia.common.utils

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject?.isNullOrEmpty(): Boolean = this == null || length() == 0

fun JSONArray?.isNullOrEmpty(): Boolean = this == null || length() == 0

/**
 * The JVM name keeps this plain function apart from the JSONArray extension above, which compiles
 * to the same static signature; Java calls isArrayNullOrEmpty.
 */
@JvmName("isArrayNullOrEmpty")
fun isNullOrEmpty(array: JSONArray?): Boolean = array.isNullOrEmpty()
