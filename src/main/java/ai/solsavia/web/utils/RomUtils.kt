/*
 * Tells the device maker's ROM from Build's manufacturer and brand.
 */
package ai.solsavia.web.utils

import android.os.Build

object RomUtils {
    private fun isMaker(vararg names: String): Boolean =
        names.any { Build.MANUFACTURER.equals(it, true) || Build.BRAND.equals(it, true) }

    @JvmStatic
    fun isHuawei() = isMaker("huawei", "honor")

    @JvmStatic
    fun isOppo() = isMaker("oppo", "realme", "oneplus")

    @JvmStatic
    fun isVivo() = isMaker("vivo")

    @JvmStatic
    fun isXiaomi() = isMaker("xiaomi", "redmi")
}
