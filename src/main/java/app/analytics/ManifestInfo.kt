/*
 * Reads the app's manifest meta-data once, on first access to the lazy singleton, and keeps the
 * notification small icon and accent color found there. Each value may be stored as an Int or a
 * String: a String icon is looked up as a mipmap resource name and a String color is parsed as
 * hex. Any failure leaves the affected value null and is only logged.
 */
package app.analytics

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import java.math.BigInteger

class ManifestInfo private constructor() {

    var smallIcon: Int? = null
    var accentColor: Int? = null

    init {
        try {
            val context = ContextUtils.getApplication() as Context
            val packageManager = context.packageManager
            // Android 13 and later take the flags wrapped in ApplicationInfoFlags, while older
            // versions take the plain int flag.
            val applicationInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
                else packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
            val appBundle = applicationInfo.metaData
            val smallIcon = readMetaData(appBundle, "ai.solsavia.sdk.SMALL_ICON")
            this.smallIcon = if (smallIcon is Int) {
                smallIcon
            } else if (smallIcon is String) {
                resolveMipmapId(context, smallIcon)
            } else {
                null
            }
            // This try is nested so that a bad color string is logged without discarding the small
            // icon already resolved.
            try {
                val colorObject =
                    readMetaData(appBundle, "ai.solsavia.sdk.ACCENT_COLOR")
                accentColor = if (colorObject is Int) {
                    colorObject
                } else if (colorObject is String) {
                    // Parses the string as base 16 and keeps the low 32 bits, so an ARGB value
                    // such as "FF336699" becomes -13408615; a leading "#" throws and leaves
                    // accentColor null.
                    BigInteger(colorObject, 16).toInt()
                } else null
            } catch (e: Throwable) {
                logW("ManifestInfo get accent color error: ", e)
            }
        } catch (e: Throwable) {
            logW("ManifestInfo get meta data error: ", e)
        }
    }

    /**
     * Resolves the mipmap resource id for the given name, e.g. the value of the "ai.solsavia.sdk.SMALL_ICON" meta-data tag
     *
     * @param name the resource name, e.g ("my_icon_name"); 0 is returned when it is empty
     */
    private fun resolveMipmapId(context: Context, name: String?): Int {
        return if (!name.isNullOrEmpty()) context.resources
            .getIdentifier(name, "mipmap", context.packageName)
        else 0
    }

    /**
     * Returns null when the app has no meta-data bundle or the lookup throws.
     */
    private fun readMetaData(bundle: Bundle?, name: String?): Any? {
        if (bundle != null) {
            return try {
                bundle.get(name)
            } catch (e: Throwable) {
                null
            }
        }
        return null
    }

    companion object {
        /**
         * instance is the Lazy itself, so callers read instance.value.
         */
        val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ManifestInfo() }
    }
}
