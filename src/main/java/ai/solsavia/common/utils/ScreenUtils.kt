/*
 * Converts density-independent pixels to pixels for the context's display.
 */
package ai.solsavia.common.utils

import android.content.Context
import androidx.annotation.Keep

@Keep
class ScreenUtils private constructor() {

    companion object {
        @JvmStatic
        fun dip2px(context: Context, dpValue: Float): Int =
            (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
