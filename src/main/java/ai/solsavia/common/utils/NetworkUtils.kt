/*
 * Reads connectivity and carrier facts from Android system services. Each method first resolves an
 * application Context. It takes the one cached in AppContextHolder.applicationRef and, when that
 * is missing or cleared, tries ActivityThread.currentApplication and then
 * AppGlobals.getInitialApplication by reflection. The result is stored back as a SoftReference
 * even when both lookups fail, so a later call simply retries. With no Context, the string methods
 * return an empty string and getConnectType returns TYPE_UNKNOWN.
 */
package ai.solsavia.common.utils

import app.analytics.ApplicationRef as AppContextHolder
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.annotation.Keep
import java.lang.ref.SoftReference
import java.lang.reflect.Method

@Keep
internal class NetworkUtils private constructor() {

    @Keep
    companion object {

        /**
         * Maps the active network to one code from the TYPE_ list below: ethernet and Wi-Fi map
         * directly, and mobile is split further by radio generation. Example: a Wi-Fi connection
         * yields 2, and a mobile connection reporting network type 13 yields TYPE_4G, 6.
         */
        @JvmStatic
        fun getConnectType(): Int {
            // Network types constants (mirror android.telephony.TelephonyManager values)
            val NETWORK_TYPE_GPRS = 1
            val NETWORK_TYPE_EDGE = 2
            val NETWORK_TYPE_UMTS = 3
            val NETWORK_TYPE_CDMA = 4
            val NETWORK_TYPE_EVDO_0 = 5
            val NETWORK_TYPE_EVDO_A = 6
            val NETWORK_TYPE_1xRTT = 7
            val NETWORK_TYPE_HSDPA = 8
            val NETWORK_TYPE_HSUPA = 9
            val NETWORK_TYPE_HSPA = 10
            val NETWORK_TYPE_IDEN = 11
            val NETWORK_TYPE_EVDO_B = 12
            val NETWORK_TYPE_LTE = 13
            val NETWORK_TYPE_EHRPD = 14
            val NETWORK_TYPE_HSPAP = 15
            val NETWORK_TYPE_GSM = 16
            val NETWORK_TYPE_TD_SCDMA = 17
            val NETWORK_TYPE_NR = 20

            // Connection types returned to callers
            val TYPE_UNKNOWN = 0
            val TYPE_ETHERNET = 1
            val TYPE_WIFI = 2
            val TYPE_MOBILE = 3
            val TYPE_2G = 4
            val TYPE_3G = 5
            val TYPE_4G = 6
            val TYPE_5G = 7

            // The garbage collector can clear a SoftReference under memory pressure, so a null
            // here does not mean the cache was never filled.
            var context = AppContextHolder.applicationRef?.get()
            if (context == null) {
                var app: Application? = null
                try {
                    @SuppressLint("PrivateApi") val method: Method =
                        Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                    // If invoke returns null, the cast to a non-null Application throws and the
                    // catch below handles it, leaving app null so the next lookup is tried.
                    app = method.invoke(null) as Application
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                if (app == null) {
                    try {
                        @SuppressLint("PrivateApi") val method: Method =
                            Class.forName("android.app.AppGlobals")
                                .getMethod("getInitialApplication")
                        app = method.invoke(null) as Application
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
                // This is stored even when app is null; the next call then finds no context and
                // repeats both reflective lookups.
                AppContextHolder.applicationRef = SoftReference(app)
                context = AppContextHolder.applicationRef?.get()
            }
            var type = TYPE_UNKNOWN
            if (context != null) {
                // The safe casts make a missing service behave like having no connection.
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val networkInfo = cm?.activeNetworkInfo
                // activeNetworkInfo is null when there is no connection, and any connection type
                // other than the three listed also maps to null.
                val allowed = when (networkInfo?.type) {
                    ConnectivityManager.TYPE_ETHERNET -> TYPE_ETHERNET
                    ConnectivityManager.TYPE_WIFI -> TYPE_WIFI
                    ConnectivityManager.TYPE_MOBILE -> TYPE_MOBILE
                    else -> null
                }
                // type is still TYPE_UNKNOWN here, so this early return reports 0.
                if (allowed == null) {
                    // no active network or an unsupported connection type
                    return type
                }
                if (allowed == TYPE_MOBILE) {
                    try {
                        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                        // Unrecognised codes, for example 0 or 18, fall to TYPE_MOBILE (3); a
                        // missing telephony service gives null, which also reaches that else
                        // branch.
                        val currentNetwork = tm?.networkType
                        type = when (currentNetwork) {
                            NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT,
                            NETWORK_TYPE_IDEN, NETWORK_TYPE_GSM -> TYPE_2G
                            NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A, NETWORK_TYPE_HSDPA,
                            NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPA, NETWORK_TYPE_EVDO_B, NETWORK_TYPE_EHRPD,
                            NETWORK_TYPE_HSPAP, NETWORK_TYPE_TD_SCDMA -> TYPE_3G
                            NETWORK_TYPE_LTE -> TYPE_4G
                            NETWORK_TYPE_NR -> TYPE_5G
                            else -> TYPE_MOBILE // mobile connection of an unrecognised generation
                        }
                    } catch (_: Throwable) {
                        // Any throwable from the telephony lookup still reports a mobile
                        // connection of unknown generation instead of failing the call.
                        type = TYPE_MOBILE
                    }
                } else {
                    type = allowed
                }
            }
            return type
        }

        /**
         * Joins the configuration's mcc and mnc as plain decimal numbers with no padding or
         * separator: mcc 310 and mnc 4 give "3104", and when both are undefined (0) the result is
         * "00".
         */
        @JvmStatic
        fun getMCCMNC(): String {
            var context = AppContextHolder.applicationRef?.get()
            if (context == null) {
                var app: Application? = null
                try {
                    @SuppressLint("PrivateApi") val method: Method =
                        Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                    app = method.invoke(null) as Application
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                if (app == null) {
                    try {
                        @SuppressLint("PrivateApi") val method: Method =
                            Class.forName("android.app.AppGlobals")
                                .getMethod("getInitialApplication")
                        app = method.invoke(null) as Application
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
                AppContextHolder.applicationRef = SoftReference(app)
                context = AppContextHolder.applicationRef?.get()
            }
            return if (context != null) {
                "${context.resources.configuration.mcc}${context.resources.configuration.mnc}"
            } else {
                ""
            }
        }

        /**
         * Prefers the SIM's country code and falls back to the registered network's code when the
         * SIM value is null or empty. The whole body sits in one try, so any error gives an empty
         * string; null comes back only when the telephony service is unavailable.
         */
        @JvmStatic
        fun getNetworkCountryIso(): String? {
            try {
                var context = AppContextHolder.applicationRef?.get()
                if (context == null) {
                    var app: Application? = null
                    try {
                        @SuppressLint("PrivateApi") val method: Method =
                            Class.forName("android.app.ActivityThread")
                                .getMethod("currentApplication")
                        app = method.invoke(null) as Application
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                    if (app == null) {
                        try {
                            @SuppressLint("PrivateApi") val method: Method =
                                Class.forName("android.app.AppGlobals")
                                    .getMethod("getInitialApplication")
                            app = method.invoke(null) as Application
                        } catch (ex: Throwable) {
                            ex.printStackTrace()
                        }
                    }
                    AppContextHolder.applicationRef = SoftReference(app)
                    context = AppContextHolder.applicationRef?.get()
                }
                return if (context != null) {
                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    val simCountryIso = telephonyManager?.simCountryIso
                    if (!TextUtils.isEmpty(simCountryIso)) {
                        simCountryIso
                    } else {
                        telephonyManager?.networkCountryIso
                    }
                } else {
                    ""
                }
            } catch (t: Throwable) {
                return ""
            }
        }

        /**
         * Returns the registered network's operator name: null when the telephony service is
         * unavailable, and an empty string when no Context can be found. Unlike
         * getNetworkCountryIso, this method has no outer try, so an exception from the service
         * calls reaches the caller.
         */
        @JvmStatic
        fun getNetworkOperator(): String? {
            var context = AppContextHolder.applicationRef?.get()
            if (context == null) {
                var app: Application? = null
                try {
                    @SuppressLint("PrivateApi") val method: Method =
                        Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                    app = method.invoke(null) as Application
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                if (app == null) {
                    try {
                        @SuppressLint("PrivateApi") val method: Method =
                            Class.forName("android.app.AppGlobals")
                                .getMethod("getInitialApplication")
                        app = method.invoke(null) as Application
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
                AppContextHolder.applicationRef = SoftReference(app)
                context = AppContextHolder.applicationRef?.get()
            }
            return if (context != null) {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                telephonyManager?.networkOperatorName
            } else {
                ""
            }
        }

        @JvmStatic
        fun isNetworkAvailable(): Boolean = app.analytics.NetworkUtils.accessor.isNetworkAvailable()
    }
}
