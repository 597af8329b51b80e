/*
 * Each helper reads DebugFlags.checker.isDebugEnabled() on every call and, only when it returns
 * true, forwards to android.util.Log at the matching level; otherwise the message is dropped,
 * although the caller has already built the string.
 */
package ai.solsavia.common.log

import androidx.annotation.Keep
import app.analytics.DebugFlags

/**
 * Debug logging functions. Messages are written under the "EM-DEV:" tag only while
 * debug logging is enabled.
 */

@Keep
fun logD(message: String) {
    if (DebugFlags.checker.isDebugEnabled()) android.util.Log.d("EM-DEV:", message)
}

@Keep
fun logE(message: String) {
    if (DebugFlags.checker.isDebugEnabled()) android.util.Log.e("EM-DEV:", message)
}

@Keep
fun logI(message: String) {
    if (DebugFlags.checker.isDebugEnabled()) android.util.Log.i("EM-DEV:", message)
}

@Keep
fun logW(message: String) {
    if (DebugFlags.checker.isDebugEnabled()) android.util.Log.w("EM-DEV:", message)
}

@Keep
fun logE(message: String, throwable: Throwable) {
    if (DebugFlags.checker.isDebugEnabled()) android.util.Log.e("EM-DEV:", message, throwable)
}

@Keep
fun logW(message: String, throwable: Throwable) {
    if (DebugFlags.checker.isDebugEnabled()) android.util.Log.w("EM-DEV:", message, throwable)
}

@Keep
fun logE(throwable: Throwable) {
    // The stack trace is turned into text and logged as the message itself, so this overload
    // writes no separate message.
    if (DebugFlags.checker.isDebugEnabled()) android.util.Log.e("EM-DEV:", android.util.Log.getStackTraceString(throwable))
}
