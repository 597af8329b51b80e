/*
 * Acts as the function that receives an FCM token and completes a token request. A non-empty FCM
 * token is passed to the callback as FCM; otherwise an HMS token is fetched on the executor and
 * passed on as HMS. In every case the callback is invoked, with a null token when neither source
 * yields one.
 */
package ai.solsavia.push

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import android.content.Context
import com.huawei.hms.aaid.HmsInstanceId
import app.analytics.ErrorLogger
import app.analytics.HmsTokenHelper

/**
 * Receives the FCM token and falls back to fetching an HMS token when none is available.
 */
class FcmTokenHandler(private val callback: (EmPush.PushType, String?) -> Unit) :
    (String?) -> Unit {

    override fun invoke(token: String?) {
        logD("PushProvider request FCM token end... $token")
        if (token.isNullOrEmpty()) {
            // HmsInstanceId.getToken is a blocking network call, so it runs on the executor rather
            // than on the thread that delivered the FCM result.
            ExecutorUtils.execute { fetchHmsToken(callback) }
        } else {
            callback.invoke(EmPush.PushType.FCM, token)
        }
    }

    companion object {
        fun fetchHmsToken(callback: (EmPush.PushType, String?) -> Unit) {
            logD("PushProvider request HMS token..")
            var token: String? = null
            HmsTokenHelper.runCatching {
                val application = ContextUtils.getApplication() as Context
                val appId = getAppId()
                // Without an app id no HMS request is made, and the callback receives a null
                // token.
                if (appId != null) {
                    val hmsToken = HmsInstanceId.getInstance(application).getToken(appId, "HCM")
                    sLogW("i Fetching HMS registration token: $hmsToken")
                    token = hmsToken
                }
            }.onFailure {
                // Failures are only logged, and execution falls through so that the callback still
                // runs with whatever token was set.
                ErrorLogger.logError(it, StringBuilder().append("i").append(" Fetching HMS registration token error: "))
            }
            logD("PushProvider request HMS token end... $token")
            callback.invoke(EmPush.PushType.HMS, token)
        }
    }

}
