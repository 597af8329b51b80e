/*
 * Keeps the push token current and reports the notification subscription status to analytics. init
 * requests a token, trying FCM first with an HMS fallback, and subscribes to foreground and user
 * id changes; each of these events requests a token again. The isRequestToken flag stops a new
 * request while one is in flight. On each foreground, the permission state is compared with the
 * last one seen and sent as a user property on the first foreground or whenever it changes.
 */
package ai.solsavia.push

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.OnIdChangeListener
import ai.solsavia.common.log.logD
import android.app.Activity
import androidx.annotation.Keep
import app.analytics.FirebaseTokenProvider
import app.analytics.NotificationHelper
import app.analytics.PushHandler
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

@Keep
class PushProvider private constructor() : OnAppStatusChangedListener, OnIdChangeListener {

    @Keep
    companion object {
        @JvmStatic
        val instance: PushProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::PushProvider)
    }

    /**
     * Null until the first foreground, and afterwards the permission state seen at the most recent
     * foreground.
     */
    private var lastPermission: Boolean? = null
    private val isRequestToken = AtomicBoolean(false)

    private fun requestToken() {
        // Checked and set in one step: init and foreground come on the main thread, an id change
        // on the background thread that received the init answer.
        if (!isRequestToken.compareAndSet(false, true)) {
            logD("PushProvider request token ongoing return..")
            return
        }
        // The flag is cleared as soon as any answer arrives, even one with no token, and only a
        // non-empty token is registered.
        getToken { pushType, token ->
            isRequestToken.set(false)
            if (!token.isNullOrEmpty()) {
                PushHandler.registerPushToken(token, pushType)
            }
        }
    }


    private fun getToken(callback: (EmPush.PushType, String?) -> Unit) {
        logD("PushProvider request FCM token...")
        FirebaseTokenProvider.fetchToken(FcmTokenHandler(callback))
    }

    fun init() {
        requestToken()
        LifecycleManager.addOnAppStatusChangedListener(this)
        AnalyseManager.getInstance().addOnIdChangeListener(this)
    }

    override fun onIdChange(id: String?) {
        logD("User SSID change, request push token..")
        requestToken()
    }

    override fun onForeground(activity: Activity, hasStoppedBefore: Boolean) {
        requestToken()
        val hasPermission = NotificationHelper.areNotificationsEnabled()
        (lastPermission != hasPermission).takeIf { it || lastPermission == null }?.let {
            val property = JSONObject().apply {
                put("#push_subscribe_status", if (hasPermission) "opt-in" else "unsubscribe")
            }
            AnalyseManager.getInstance().userOperation("#user_set", property)
        }
        lastPermission = hasPermission
    }

    override fun onBackground(activity: Activity, hasStoppedBefore: Boolean) = Unit

}
