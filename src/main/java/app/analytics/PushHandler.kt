/*
 * Connects push messaging to analytics. It records a device's push token and provider as user
 * properties and hands incoming payloads to the notification helper. It also tells whether a
 * message carries this SDK's payload key. isEmPushMessage accepts JSON strings, JSONObjects, maps,
 * and Firebase or Huawei message objects, touching provider types only when those libraries are
 * available, and turns any error into false.
 */
package app.analytics

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.sLogD
import ai.solsavia.common.log.sLogW
import ai.solsavia.push.EmPush

import android.Manifest
import android.app.Activity
import android.os.Build

import androidx.core.app.ActivityCompat

import com.google.firebase.messaging.RemoteMessage as FirebaseRemoteMessage
import com.huawei.hms.push.RemoteMessage as HuaweiRemoteMessage

import org.json.JSONObject

object PushHandler {
    val TAG: String = PushHandler::class.java.simpleName

    @JvmStatic
    fun shouldShowRationale(activity: Activity?) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later this asks whether the permission rationale should be shown;
            // with no activity it yields true.
            activity?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.POST_NOTIFICATIONS) } ?: true
        } else {
            !NotificationHelper.areNotificationsEnabled()
        }

    fun registerPushToken(token: String?, type: EmPush.PushType?) {
        if (token.isNullOrEmpty()) {
            sLogW("$TAG registerPushToken return, token is empty")
            return
        }
        if (type == null) {
            sLogW("$TAG registerPushToken return, PushType is empty")
            return
        }
        // Token and type are set together in one user-set operation; an empty token or null type
        // returns early and leaves the stored properties unchanged.
        JSONObject().apply {
            put("#push_token", token)
            put("#push_type", type.value)
        }.let { properties ->
            AnalyseManager.getInstance().userOperation("#user_set", properties)
        }
    }

    fun handleRemoteMessage(message: String?) {
        sLogD("$TAG handleRemoteMessage payload: $message")
        // JSONObject throws on malformed text and nothing here catches it; a null message passes
        // null on to send.
        val jsonObject: JSONObject? = if (message != null) JSONObject(message) else null
        NotificationSender.getInstance().send(jsonObject?.optString("SolsaVia"))
    }

    /**
     * 是否为本SDK的推送消息
     */
    @Suppress("UNCHECKED_CAST")
    fun isEmPushMessage(message: Any?): Boolean {
        if (message == null) {
            sLogW("$TAG isEmPushMessage return, FCM RemoteMessage is empty")
            return false
        }
        // String, JSONObject and Map are tested first; each provider branch checks its lazy
        // availability flag before the type test, so the provider class is only examined when its
        // library is present.
        return runCatching {
            when {
                message is String -> {
                    logD("$TAG isEmPushMessage remote message is String")
                    isEmPushJsonData(message)
                }

                message is JSONObject -> {
                    logD("$TAG isEmPushMessage remote message is JSONObject")
                    val payload = message.optString("SolsaVia")
                    !(payload.isNullOrEmpty())
                }

                message is Map<*, *> -> {
                    logD("$TAG isEmPushMessage remote message is Map")
                    // Any non-null value whose toString is non-empty counts, whatever its type.
                    val payload = message["SolsaVia"]
                    payload != null && payload.toString().isNotEmpty()
                }

                FirebaseTokenProvider.isAvailable && message is FirebaseRemoteMessage -> {
                    logD("$TAG isEmPushMessage remote message is firebase messaging")
                    val data = message.data
                    // Firebase message data is a map, so the key is looked up directly.
                    data.isNotEmpty() &&
                            !data["SolsaVia"].isNullOrEmpty()
                }

                HmsTokenHelper.hmsAvailableLazy.value && message is HuaweiRemoteMessage -> {
                    logD("$TAG isEmPushMessage remote message is huawei messaging")
                    // Huawei message data is read as a JSON string and checked by
                    // isEmPushJsonData.
                    isEmPushJsonData(message.data)
                }

                else -> false
            }
        }.getOrElse {
            sLogW("$TAG isEmPushMessage return false: ${it.message}")
            false
        }
    }

    fun isEmPushJsonData(jsonData: String?): Boolean {
        if (jsonData.isNullOrEmpty()) {
            sLogW("$TAG isEmPushMessage return, RemoteMessage data is empty: $jsonData")
            return false
        }
        return runCatching {
            val dataJson = JSONObject(jsonData)
            // An empty object, a missing or empty key, or text that is not JSON all yield false.
            dataJson.length() != 0 && !dataJson.optString("SolsaVia").isNullOrEmpty()
        }.getOrElse {
            sLogW("$TAG isEmPushMessage return, RemoteMessage data not json data: $jsonData")
            false
        }
    }
}
