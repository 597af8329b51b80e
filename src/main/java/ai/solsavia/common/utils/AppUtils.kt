/*
 * Static helpers that read install and version facts about the host app from the package manager,
 * plus a persisted first-open timestamp, manifest meta-data lookups and an install check. The
 * three package-info readers share one context lookup: the application held softly in
 * ApplicationRef.applicationRef, or else one obtained by reflection on hidden platform methods,
 * which is then stored back into that shared reference for later callers. The version code,
 * meta-data and install checks catch failures and return a default, while the version name and
 * first install time let a NameNotFoundException reach the caller.
 */
package ai.solsavia.common.utils

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.Keep
import app.analytics.ApplicationRef
import app.analytics.EmPrefs
import app.analytics.ErrorLogger
import java.lang.ref.SoftReference

@Keep
class AppUtils private constructor() {

    companion object {

        @JvmStatic
        fun getAppVersionCode(): Int {
            // Stays 0 when no application can be resolved or the package lookup fails.
            var versionCode = 0
            // Use the cached application, otherwise resolve it via reflection and cache it.
            var context: Context? = ApplicationRef.applicationRef?.get()
            // Only reached when the cached reference was never set or its application has been
            // cleared, so the reflection below runs again on each such call.
            if (context == null) {
                var application: Application? = null
                try {
                    // ActivityThread.currentApplication is tried first, and
                    // AppGlobals.getInitialApplication is the fallback when it throws or yields
                    // null.
                    application = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null) as Application
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
                if (application == null) {
                    try {
                        application = Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication").invoke(null) as Application
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                }
                // The reference is stored even when both lookups failed, so it then holds null and
                // the next call repeats the reflection.
                val softReference = SoftReference(application)
                ApplicationRef.applicationRef = softReference
                context = softReference.get()
            }
            if (context != null) {
                try {
                    val packageInfo = context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.GET_PERMISSIONS
                    )
                    // From API 28 the long code is read and narrowed with toInt, which keeps only
                    // its low 32 bits; older releases expose the int field directly.
                    versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode.toInt()
                    } else {
                        packageInfo.versionCode
                    }
                } catch (e: Throwable) {
                    ErrorLogger.logError(e, StringBuilder().append("a").append(" Failed to get version code: "))
                }
            }
            return versionCode
        }

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getAppVersionName(): String {
            var context: Context? = ApplicationRef.applicationRef?.get()
            if (context == null) {
                var application: Application? = null
                try {
                    application = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null) as Application
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
                if (application == null) {
                    try {
                        application = Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication").invoke(null) as Application
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                }
                val softReference = SoftReference(application)
                ApplicationRef.applicationRef = softReference
                context = softReference.get()
            }
            // Without a context the empty string is returned instead of throwing.
            if (context != null) {
                val packageName = context.packageName
                val packageInfo = context.packageManager.getPackageInfo(
                    packageName, PackageManager.GET_PERMISSIONS
                )
                return packageInfo.versionName ?: ""
            }
            return ""
        }

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getFirstInstallTime(): Long {
            var firstTime = 0L
            var context: Context? = ApplicationRef.applicationRef?.get()
            if (context == null) {
                var application: Application? = null
                try {
                    application = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null) as Application
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
                if (application == null) {
                    try {
                        application = Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication").invoke(null) as Application
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                }
                val softReference = SoftReference(application)
                ApplicationRef.applicationRef = softReference
                context = softReference.get()
            }
            // The value is PackageInfo's install time in milliseconds since the epoch, and it
            // stays 0 when no context was found.
            if (context != null) {
                val packageName = context.packageName
                val packageInfo = context.packageManager.getPackageInfo(
                    packageName, PackageManager.GET_PERMISSIONS
                )
                firstTime = packageInfo.firstInstallTime
            }
            return firstTime
        }

        /**
         * Because the default is the current time, a stored value equal to it cannot be told apart
         * from no value, and writing it again does no harm. For example, a first call at 1000 ms
         * stores and returns 1000, and a later call at 5000 ms reads 1000 and returns it without
         * writing.
         */
        @JvmStatic
        fun getFirstOpenTime(): Long {
            val firstTime = System.currentTimeMillis()
            val dataAccessor = EmPrefs.accessor
            val savedFirstTime =
                dataAccessor.getPreferences().getLong("FirstOpenTime", firstTime)

            // Nothing stored yet: persist the current time as the first open time.
            if (savedFirstTime == firstTime) {
                dataAccessor.getPreferences()
                    .edit()
                    .putLong("FirstOpenTime", savedFirstTime)
                    .apply()
            }

            return savedFirstTime
        }

        @JvmStatic
        fun getMetaData(context: Context?, key: String?): String? {
            var value: String? = ""
            // If context is null, the app has no meta-data bundle or the lookup fails, the
            // exception is caught and the empty string is returned; a key missing from the bundle
            // yields null instead.
            try {
                val pi = context!!.packageManager.getApplicationInfo(context.packageName,
                        PackageManager.GET_META_DATA
                    )
                value = pi.metaData.getString(key)
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilder().append("a").append(" Failed to load meta-data, NameNotFound: "))
                value = ""
            }
            return value
        }

        @JvmStatic
        fun isApkInstalled(context: Context, pkgName: String?): Boolean {
            var isExist = false
            try {
                // Any lookup exception, including NameNotFoundException, leaves the result false,
                // and a null package name is looked up as the empty name.
                context.packageManager.getPackageInfo(pkgName ?: "", PackageManager.GET_GIDS)
                isExist = true
            } catch (throwable: Throwable) {
                // ignored
            }
            return isExist
        }
    }
}
