/*
 * Holds debug switches. logEnabled is read once, when the object loads, from the system property
 * debug.log.enable and is true only for the exact string "true". Checker combines it with the
 * mutable forceDebug and debugOverride flags.
 */
package app.analytics

internal object DebugFlags {
    private var logEnabled: Boolean = "true" == (
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, "debug.log.enable", "") as String
    )
    @JvmField var forceDebug = false
    @JvmField var debugOverride = false
    @JvmField val checker: Checker = Checker()

    internal class Checker {
        // forceDebug turns on isDebug without turning on logging, while either log flag turns on
        // both.
        fun isDebugEnabled(): Boolean = forceDebug || isLogEnabled()
        fun isLogEnabled(): Boolean = logEnabled || debugOverride
    }
}
