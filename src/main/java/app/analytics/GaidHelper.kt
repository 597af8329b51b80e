/*
 * Obtains the Google advertising ID and limit-ad-tracking flag and caches them in a companion
 * field. getGaid first asks the Play services client through reflection; if no id results it
 * schedules a background prefetch that binds the identifier service and reads it over raw Binder
 * transactions. A prefetched result only shows up on a later getGaid call. Both lookups return
 * null on the main thread and are synchronized on the companion object.
 */
package app.analytics

import ai.solsavia.common.log.logI
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ExecutorUtils
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcel.obtain
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class GaidHelper {

    companion object GaidFetcher {

        private val TAG: String = GaidHelper::class.java.simpleName

        /**
         * Replaced as a whole by each lookup; an AdInfo whose id is null or empty is treated the
         * same as no cached value.
         */
        @Volatile
        var cachedInfo: AdInfo? = null

        fun getGaid(context: Context?): String? {
            // On the main thread the reflective lookup returns null, so a first call there always
            // returns null and only queues the prefetch.
            if (cachedInfo?.id.isNullOrEmpty()) {
                cachedInfo = getAdvertisingInfoReflect(context)
            }
            if (cachedInfo?.id.isNullOrEmpty()) {
                ExecutorUtils.execute { prefetch(context) }
            }
            return cachedInfo?.id
        }

        @Synchronized
        fun getAdvertisingInfoReflect(context: Context?): AdInfo? {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                logI("$TAG reflect getAdvertisingInfo Cannot be called from the main thread")
                return null
            }
            try {
                val advertisingIdClientClass = AdvertisingIdClient::class.java
                val getInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context::class.java)
                // getAdvertisingIdInfo is static, so reflection ignores the receiver argument
                // passed here.
                val adInfo = getInfoMethod.invoke(advertisingIdClientClass, context)
                val getIdMethod = adInfo.javaClass.getMethod("getId")
                val isLATMethod = adInfo.javaClass.getMethod("isLimitAdTrackingEnabled")
                val gaid = getIdMethod.invoke(adInfo)?.toString()
                val isLimitAdTrackingEnabled = isLATMethod.invoke(adInfo) as Boolean
                // A null id throws here and is caught below, so the reflective path never caches
                // an AdInfo without an id.
                return AdInfo(gaid!!, isLimitAdTrackingEnabled)
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilder("getAdvertisingInfo failed: "))
                return null
            }
        }

        @Synchronized
        fun fetchAdvertisingIdInfo(context: Context?): AdInfo? {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                logI("$TAG getAdvertisingIdInfo Cannot be called from the main thread")
                return null
            }
            val connection = AdServiceConnection()
            return try {
                val intent = Intent("com.google.android.gms.ads.identifier.service.START")
                intent.setPackage("com.google.android.gms")
                // A failed bind returns null, but the finally block below still tries to unbind
                // the connection.
                if (!context!!.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    return null
                }
                // a connection may only be used once
                check(!connection.bound)
                connection.bound = true
                // Waits up to 3000 ms for the service callback; a timeout yields null, which fails
                // the non-null IBinder assignment and ends in the catch as a null result.
                val binder: IBinder = connection.binderQueue.poll(3000, TimeUnit.MILLISECONDS)
                val data: Parcel = obtain()
                val reply: Parcel = obtain()
                val id: String? = try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    binder.transact(1, data, reply, 0)
                    // readException must come before reading the payload so a remote error is
                    // rethrown instead of being parsed as the id.
                    reply.readException()
                    reply.readString()
                } finally {
                    // Both parcels are recycled even when transact or a read throws.
                    reply.recycle()
                    data.recycle()
                }
                val limitData: Parcel = obtain()
                val limitReply: Parcel = obtain()
                val isLimited = try {
                    limitData.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    limitData.writeInt(1)
                    binder.transact(2, limitData, limitReply, 0)
                    limitReply.readException()
                    // Any non-zero int in the reply is read as limit ad tracking enabled.
                    limitReply.readInt() != 0
                } finally {
                    limitReply.recycle()
                    limitData.recycle()
                }
                AdInfo(id, isLimited)
            } catch (e: Throwable) {
                logW("$TAG get GAID error: ${e.message}")
                null
            } finally {
                try {
                    // Runs after every outcome, including a failed bind or a timeout; unbind
                    // errors are ignored.
                    context?.unbindService(connection)
                } catch (ignored: Throwable) {
                    // ignore
                }
            }
        }

        fun prefetch(context: Context?) {
            cachedInfo = fetchAdvertisingIdInfo(context)
        }

        class AdServiceConnection : ServiceConnection {

            /**
             * Capacity one hands the binder from the connection callback to the thread waiting in
             * poll; a second put would block until the first is taken.
             */
            val binderQueue = LinkedBlockingQueue<IBinder>(1)
            var bound = false

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                try {
                    binderQueue.put(service)
                } catch (ignored: Throwable) {
                    // ignore
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
    }

    /**
     * id is nullable because the service reply can carry a null string.
     */
    data class AdInfo(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
