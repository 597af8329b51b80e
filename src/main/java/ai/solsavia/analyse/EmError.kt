/*
 * An SDK failure: a code (an HTTP status from the server, or 1004 for the SDK's own failures) and
 * a message. A 403 from the server means it refused the app key, which disables the app.
 */
package ai.solsavia.analyse

import androidx.annotation.Keep

@Keep
data class EmError(@JvmField val code: Int, @JvmField val msg: String?) {
    val isAppDisabled: Boolean
        get() = code == 403
}
