/*
 * Reports whether the device currently has a network offering internet. NetworkAccessor resolves
 * the Application the same way as the preferences accessor, sharing the AppContextHolder cache. It
 * then asks ConnectivityManager about the active network; any failure is logged and reported as no
 * network.
 */
package app.analytics

import ai.solsavia.common.log.logW
import android.app.Application
import app.analytics.ApplicationRef as AppContextHolder
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.lang.ref.SoftReference

/**
 * 网络是否可用的判断
 */
object NetworkUtils {

    val accessor = NetworkAccessor()

    class NetworkAccessor {

        // Any Throwable, including a context that could not be resolved at all, ends in the outer
        // catch and yields false instead of propagating.
        fun isNetworkAvailable(): Boolean = try {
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
                context = SoftReference<Application>(application).also { AppContextHolder.applicationRef = it }.get()
            }
            ((context as Context).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let { cm ->
                cm.activeNetwork?.let {
                    // No active network, or no capabilities for it, falls through the null chain
                    // to false. True only needs NET_CAPABILITY_INTERNET to be declared.
                    cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                } ?: false
            }
        } catch (t: Throwable) {
            logW("isNetworkAvailable error: ${Log.getStackTraceString(t)}")
            false
        }
    }
}
