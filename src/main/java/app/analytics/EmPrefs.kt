/*
 * Gives SDK code the private "EmConfig" SharedPreferences without needing a Context from callers.
 * PrefsAccessor takes the Application from the shared AppContextHolder cache. If the cache is
 * empty, it finds the Application by reflection and writes it back to the cache.
 */
package app.analytics

import android.app.Application
import app.analytics.ApplicationRef as AppContextHolder
import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.SoftReference

/**
 * SDK 内部配置 SharedPreferences（EmConfig）
 */
internal object EmPrefs {

    val accessor = PrefsAccessor()

    internal class PrefsAccessor {

        fun getPreferences(): SharedPreferences {
            // 优先使用缓存的 Application，没有则通过反射获取并缓存
            var context: Context? = AppContextHolder.applicationRef?.get()
            if (context == null) {
                val currentApplication: Application? = try {
                    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
                val application: Application? = currentApplication ?: try {
                    Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application
                } catch (e: Throwable) {
                    e.printStackTrace()
                    null
                }
                // If both lookups fail, a reference to null is stored. The next call reads it as
                // empty and retries.
                context = SoftReference<Application>(application).also { AppContextHolder.applicationRef = it }.get()
            }
            if (context == null) {
                throw IllegalStateException("Context is null")
            }
            return context.getSharedPreferences("EmConfig", Context.MODE_PRIVATE)
        }
    }
}
