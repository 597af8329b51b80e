/*
 * Converts millisecond amounts into seconds after rounding to whole milliseconds.
 */
package app.analytics

import java.util.Locale
import kotlin.math.round

internal object TimeUtils {

    @JvmStatic
    fun roundToSeconds(value: Float): Float {
        return round(value.toDouble()).toFloat() / 1000f
    }

    @JvmStatic
    fun elapsedSeconds(start: Long, end: Long): Float {
        val duration = end - start
        // A negative span, where end precedes start, returns 0 instead of a negative number of
        // seconds.
        if (duration < 0) {
            return 0f
        }
        return round(duration.toFloat().toDouble()).toFloat() / 1000f
    }

    @JvmField
    val CHINA_LOCALE: Locale = Locale.CHINA
}
