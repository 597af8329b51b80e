/*
 * These are the same level-named wrappers around android.util.Log, but under the "EM:" tag and
 * gated by DebugFlags.checker.isLogEnabled() instead of the debug flag, so these lines and the
 * "EM-DEV:" ones can be switched on separately; the flag is read on every call.
 */
package ai.solsavia.common.log

import androidx.annotation.Keep
import app.analytics.DebugFlags

@Keep
fun sLogD(message: String) {
    if (DebugFlags.checker.isLogEnabled()) android.util.Log.d("EM:", message)
}

@Keep
fun sLogE(message: String) {
    if (DebugFlags.checker.isLogEnabled()) android.util.Log.e("EM:", message)
}

@Keep
fun sLogI(message: String) {
    if (DebugFlags.checker.isLogEnabled()) android.util.Log.i("EM:", message)
}

@Keep
fun sLogW(message: String) {
    if (DebugFlags.checker.isLogEnabled()) android.util.Log.w("EM:", message)
}

@Keep
fun sLogE(message: String, throwable: Throwable) {
    if (DebugFlags.checker.isLogEnabled()) android.util.Log.e("EM:", message, throwable)
}

@Keep
fun sLogE(throwable: Throwable) {
    if (DebugFlags.checker.isLogEnabled()) android.util.Log.e("EM:", android.util.Log.getStackTraceString(throwable))
}
