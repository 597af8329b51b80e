/*
 * Gathers advertising identifiers: the Google advertising ID and its limit-ad-tracking flag
 * through GaidHelper, and an OAID through OaidProvider. prepareIds must run first. It resets the
 * shared DeferredCallbacks counter to 0 and queues the caller's callback. It then loads ad info
 * once while holding a lock on GaidHelper. Holding a lock on OaidProvider, it gets the OAID from
 * the MSA SDK, or from the Huawei HMS identifier SDK when only that one is loadable. getGaid and
 * getOaid return whatever the helpers hold, and isReady reports whether the counter has reached 2.
 */
package ai.solsavia.common

import ai.solsavia.common.log.logW
import android.content.Context
import androidx.annotation.Keep
import app.analytics.DeferredCallbacks
import app.analytics.GaidHelper
import app.analytics.DeferredInit
import app.analytics.OaidProvider
import app.analytics.TokenCallback
import com.huawei.hms.ads.identifier.AdvertisingIdClient

@Keep
class DeviceIdsManager private constructor() {

    @Keep
    companion object {
        @JvmStatic
        fun getGaid(context: Context?): String? {
            // one of type `String`, `null`
            return GaidHelper.getGaid(context)
        }

        @JvmStatic
        fun getOaid(): String? {
            // one of type `String`, `null`
            return OaidProvider.cachedOaid
        }

        /**
         * Return limit ad tracking if possible;
         * `false` if ad tracking advertising ID available
         * `true` if ad tracking is limited.
         * @param context application context
         * @return the limit ad tracking
         */
        @JvmStatic
        fun isLimitAdTrackingEnabled(context: Context?): Boolean {
            // Uses ad info cached by prepareIds if present; otherwise it fetches now, and a null
            // fetch result counts as limited, so the method returns true.
            val cached = GaidHelper.cachedInfo
            return if (cached != null) {
                cached.isLimitAdTrackingEnabled
            } else {
                GaidHelper.fetchAdvertisingIdInfo(context)?.isLimitAdTrackingEnabled ?: true
            }
        }

        @JvmStatic
        fun isReady() = DeferredCallbacks.initCount.get() >= 2

        @JvmStatic
        fun prepareIds(context: Context?, callback: () -> Unit) {
            // Because of this reset, a repeated prepareIds call makes isReady false until the
            // counter reaches 2 again.
            DeferredCallbacks.initCount.set(0)

            DeferredCallbacks.runner.actions.add(callback)

            // GAID: load the advertising info once, then report readiness
            synchronized(GaidHelper) {
                // Ad info is loaded only while none is cached, so later calls reuse the first
                // result.
                if (GaidHelper.cachedInfo == null) {
                    GaidHelper.cachedInfo = GaidHelper.getAdvertisingInfoReflect(context)
                }
                DeferredInit.invoke()
            }

            // OAID: MSA SDK if present, otherwise the Huawei HMS identifier SDK
            synchronized(OaidProvider) {
                try {
                    // When the OAID is already initialized, callWhenReady runs at once and the
                    // method returns without probing either SDK.
                    if (OaidProvider.loading.get()) {
                        OaidProvider.callWhenReady(DeferredInit)
                        return
                    }
                    // Class.forName probes whether the class can be loaded; any Throwable counts
                    // as absent.
                    val hasMsaSdk = try {
                        Class.forName("com.bun.miitmdid.core.InfoCode")
                        true
                    } catch (notFound: Throwable) {
                        logW("p com.bun.miitmdid.core.InfoCode Not Found error: " + notFound.message)
                        false
                    }
                    if (hasMsaSdk) {
                        // Precondition: this path needs a context. A null context makes !! throw,
                        // and the outer catch then still calls callWhenReady.
                        OaidProvider.fetchOaid(context!!, TokenCallback(DeferredInit))
                    } else {
                        val hasHmsSdk = try {
                            Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                            true
                        } catch (notFound: Throwable) {
                            false
                        }
                        if (hasHmsSdk) {
                            // With HMS present, the OAID becomes the HMS advertising ID, or an
                            // empty string when there is no context; with neither SDK, it is left
                            // as it was.
                            OaidProvider.cachedOaid = if (context == null) {
                                ""
                            } else {
                                AdvertisingIdClient.getAdvertisingIdInfo(context).id
                            }
                        }
                        OaidProvider.callWhenReady(DeferredInit)
                    }
                } catch (e: Throwable) {
                    // On failure callWhenReady is still called, as on the HMS and no-SDK paths; the
                    // MSA path instead passes TokenCallback to its listener.
                    e.printStackTrace()
                    OaidProvider.callWhenReady(DeferredInit)
                }
            }
        }
    }
}
