/*
 * Obtains the device OAID through the MdidSdkHelper SDK and hands it, or null, to a caller's
 * callback. fetchOaid loads the native library, sets up the certificate once per process, and then
 * starts the SDK with an OaidIdentifierListener that wraps the callback. The SDK's return code
 * decides what happens next: return at once, schedule a one-second timeout, or answer immediately
 * with onSupport(null). The shared loading flag ties DelayedOaidCallback to callWhenReady, so the
 * timeout's null result is only delivered while the flag is still clear.
 */
package app.analytics

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ExecutorUtils
import android.content.Context
import com.bun.miitmdid.core.InfoCode
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class OaidProvider {

    companion object {
        private val cachedCallbacks = CopyOnWriteArrayList<() -> Unit>()
        /**
         * fetchOaid clears this flag and callWhenReady sets it. DelayedOaidCallback reads it to
         * decide whether its timeout result is still needed.
         */
        val loading = AtomicBoolean(false)
        /**
         * Becomes true only after InitCert succeeds. A failed certificate load is therefore
         * retried on the next fetchOaid, while a successful one is never repeated.
         */
        private var certLoaded = false
        var cachedOaid: String = ""

        /**
         * Handles one OAID request. It first clears loading, so a callWhenReady from an earlier
         * request cannot suppress the timeout that this call may schedule.
         */
        fun fetchOaid(context: Context, callback: (String?) -> Unit) {
            //region msa init
            loading.set(false)
            try {
                // A missing library throws UnsatisfiedLinkError, which is caught as a Throwable
                // and logged, so SDK initialisation is still attempted.
                System.loadLibrary("msaoaidsec")
            } catch (th: Throwable) {
                ErrorLogger.logError(th, StringBuilder("p get Oaid error: "))
            }
            // A mismatch only produces a warning; fetching continues with whatever SDK version is
            // present.
            if (MdidSdkHelper.SDK_VERSION_CODE != 20220815) {
                logW("p SDK version not match: " + MdidSdkHelper.SDK_VERSION_CODE)
            }
            if (!certLoaded) {
                val pemContent = try {
                    // Reads the certificate from an asset named after the package plus
                    // ".cert.pem". Each line is re-terminated with '\n' so the PEM line structure
                    // survives.
                    val reader = BufferedReader(InputStreamReader(context.assets.open(context.packageName + ".cert.pem")))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line).append('\n')
                    }
                    sb.toString()
                } catch (t: Throwable) {
                    // Any read failure falls through to an empty PEM string, which is still passed
                    // to InitCert.
                    ErrorLogger.logError(t, StringBuilder("p loadPemFromAssetFile failed: "))
                    ""
                }
                certLoaded = MdidSdkHelper.InitCert(context, pemContent)
                if (!certLoaded) {
                    logW("p" + "getDeviceIds: cert init failed")
                }
            }

            val oaidListener = OaidIdentifierListener(callback)
            // Each return code is handled as its log message describes. Every code except the
            // async-delay one and the synchronous-success one falls through to onSupport(null)
            // below.
            when (val ret = MdidSdkHelper.InitSdk(context, true, oaidListener)) {
                1008611 -> logW("p" + "manufacturer not supported")
                1008612 -> logW("p" + "device not supported")
                1008613 -> logW("p" + "failed to load config file")
                InfoCode.INIT_INFO_RESULT_DELAY -> {
                    logD("p" + "result delay (async)")
                    // The result will arrive later, so a timeout is scheduled one second out. It
                    // delivers onSupport(null) unless callWhenReady has set loading by then.
                    ExecutorUtils.schedule(
                        DelayedOaidCallback(oaidListener),
                        1,
                        TimeUnit.SECONDS
                    )
                    return
                }
                1008615 -> logW("p" + "sdk call error")
                InfoCode.INIT_INFO_RESULT_OK -> {
                    logD("p" + "result ok (sync)")
                    // Synchronous success returns without the fallback call below.
                    return
                }
                1008616 -> logW("p" + "cert not init or check not pass")
                else -> logW("p" + "getDeviceIds: unknown code: " + ret)
            }

            // Reached for every failure or unknown code, so those paths still answer the callback,
            // here with no identifier.
            oaidListener.onSupport(null)
            //endregion
        }

        /**
         * Sets loading before running the callback. From the main thread the callback is handed to
         * ExecutorUtils.execute; from any other thread it runs inline on the caller.
         */
        fun callWhenReady(callback: () -> Unit) {
            loading.set(true)
            if (ExecutorUtils.isMainThread()) {
                ExecutorUtils.execute {
                    callback.invoke()
                }
            } else {
                callback.invoke()
            }
        }
    }

    /**
     * Timeout task scheduled after an asynchronous InitSdk result. If the listener is null, it
     * only logs.
     */
    class DelayedOaidCallback(private val listener: IIdentifierListener?) : Runnable {
        override fun run() {
            logW("p get oaid result delay timeout")
            //如果回调已触发，则不必要再触发超时调用
            if (listener != null && !loading.get()) {
                listener.onSupport(null)
            }
        }
    }
}
