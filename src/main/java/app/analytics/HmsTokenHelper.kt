/*
 * Probes whether the HMS Push SDK is present and reads the app id from the agconnect options.
 * Failures are logged through ErrorLogger instead of thrown.
 */
package app.analytics

import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import android.content.Context
import com.huawei.agconnect.AGConnectOptionsBuilder

internal object HmsTokenHelper {

    /**
     * The probe runs once, on the first read of value, and its result is kept for later reads.
     * lazy's default mode synchronizes that first run.
     */
    val hmsAvailableLazy = lazy(HmsAvailabilityCheck)

    object HmsAvailabilityCheck : () -> Boolean {
        override fun invoke(): Boolean {
            return try {
                // 检查是否集成了 HMS Push SDK
                Class.forName("com.huawei.hms.push.RemoteMessage")
                true
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilder().append("i").append(" HMS messaging SDK not integration: "))
                false
            }
        }
    }

    fun getAppId(): String? {
        return try {
            val context = ContextUtils.getApplication() as Context
            // Any failure while building the options or reading "client/app_id" is logged and
            // returns null.
            val options = AGConnectOptionsBuilder().build(context)
            val appId = options.getString("client/app_id")
            sLogW("i Fetching HMS registration token appId: $appId")
            appId
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e,
                StringBuilder().append("i").append(" Fetching HMS registration token check availability failed: ")
            )
            null
        }
    }
}
