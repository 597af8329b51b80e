/*
 * Public static push API of the SDK, routing each call to core singletons. Incoming payloads are
 * first checked as push messages and then split by runtime type. Each is either handed to
 * handleRemoteMessage or has its raw "SolsaVia" data sent through NotificationSender, and tokens
 * go to PushHandler. Message and In-App listeners live in the dispatcher and manager singletons. A
 * notification permission request runs through already-granted, activity, rationale and API level
 * checks before reaching a settings fallback, a failure result or the system prompt, and every
 * outcome is reported through the shared controller.
 */
package ai.solsavia.push

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.sLogD
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.push.components.PermissionsActivity
import ai.solsavia.push.iam.InAppMessageListener
import ai.solsavia.push.iam.InAppMessageManager
import android.app.Activity
import android.os.Build
import androidx.annotation.Keep
import app.analytics.FirebaseTokenProvider
import app.analytics.HmsTokenHelper
import app.analytics.NotificationHelper
import app.analytics.NotificationPermissionHandler
import app.analytics.NotificationSender
import app.analytics.PushHandler
import app.analytics.PushNotificationHandler
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Entry point for push message handling.
 * */
@Keep
class EmPush {

    @Keep
    enum class PushType(val value: String) {
        /**
         * Each constant carries a fixed string value, which for HMS is not the constant's
         * lowercase name.
         */
        FCM("fcm"),
        HMS("hps");
    }

    @Keep
    enum class ActionType(val value: Int) {
        /**
         * Each action carries a fixed integer code, and the codes are not contiguous (0, 1, 5, 6,
         * 7), so convert by value and never by ordinal.
         */
        ACTION_CUSTOM(0),
        ACTION_DEEPLINK(1),
        ACTION_OPEN_APP(5),
        ACTION_NAVIGATE(6),
        ACTION_NAVIGATE_NOTIFICATION_SETTINGS(7)
    }

    @Keep
    fun interface NotificationPermissionListener {
        fun response(granted: Boolean)
    }

    @Keep
    companion object {

        @JvmStatic
        fun handleRemoteMessage(payload: Any?) {
            // Payloads that PushHandler does not recognise as push messages are dropped without any
            // logging.
            if (PushHandler.isEmPushMessage(payload)) {
                val tag = PushHandler.TAG
                sLogD("$tag EM handleRemoteMessage payload: $payload")
                // Any Throwable raised in a branch is logged as a warning instead of reaching the
                // caller. A payload of any other type matches no branch and does nothing.
                PushHandler.runCatching {
                    // SDK availability is checked before the type test so absent SDK classes are never touched
                    when {
                        payload is String -> {
                            logD("$tag handleRemoteMessage remote message is String")
                            handleRemoteMessage(payload)
                        }

                        payload is JSONObject -> {
                            logD("$tag handleRemoteMessage remote message is JSONObject")
                            val rawData = payload.optString("SolsaVia")
                            NotificationSender.getInstance().send(rawData)
                        }

                        payload is Map<*, *> -> {
                            logD("$tag handleRemoteMessage remote message is Map")
                            val rawData = payload["SolsaVia"]
                            NotificationSender.getInstance().send(rawData.toString())
                        }

                        FirebaseTokenProvider.isAvailable && payload is RemoteMessage -> {
                            logD("$tag handleRemoteMessage remote message is firebase messaging")
                            val rawData = payload.data["SolsaVia"]
                            NotificationSender.getInstance().send(rawData)
                        }

                        // The Huawei class is written out in full because RemoteMessage already
                        // refers to the Firebase type. Its data string goes to handleRemoteMessage, the
                        // same way a String payload does.
                        HmsTokenHelper.hmsAvailableLazy.value && payload is com.huawei.hms.push.RemoteMessage -> {
                            logD("$tag handleRemoteMessage remote message is huawei messaging")
                            handleRemoteMessage(payload.data)
                        }
                    }
                }.onFailure {
                    sLogW("${PushHandler.TAG} handleRemoteMessage return, RemoteMessage data illegal: ${it.message}")
                }
            }
        }

        /**
         * Registers the push token of the given type; an empty token or a null type is ignored.
         */
        @JvmStatic
        fun registerPushToken(token: String?, type: PushType?) {
            PushHandler.registerPushToken(token, type)
        }

        /**
         * Determine whether it is a Push message through payload
         * @param payload RemoteMessage, String, JSONObject，Map<*, *>
         */
        @JvmStatic
        fun isEmPushMessage(payload: Any?): Boolean {
            return PushHandler.isEmPushMessage(payload)
        }

        /**
         * Registers a push message listener.
         */
        @JvmStatic
        fun registerMessageListener(listener: PushMessageListener?) {
            // A null listener is ignored and one already present is not added again, so
            // registering twice still gives a single callback.
            if (listener != null) {
                val dispatcher = PushNotificationHandler.instance
                if (!dispatcher.listeners.contains(listener)) {
                    dispatcher.listeners.add(listener)
                }
            }
        }

        /**
         * Unregisters a push message listener.
         */
        @JvmStatic
        fun unregisterMessageListener(listener: PushMessageListener?) {
            if (listener != null) {
                val dispatcher = PushNotificationHandler.instance
                // Removing a listener that was never registered changes nothing.
                dispatcher.listeners.remove(listener)
            }
        }

        /**
         * The user is required to authorize the notification.
         * @param fallbackToSetting If true, when the system does not respond
         * to the authorization, it will guide the user to the system settings
         * interface.
         * @param listener Operate callback, if the authorization is successful,
         * Listener.response (true) is invoked, otherwise listener.response
         * (false) is called.
         */
        @JvmStatic
        fun requestNotificationPermission(
            fallbackToSetting: Boolean,
            listener: NotificationPermissionListener?,
        ) {
            // The listener is stored on the shared controller before any check, so the paths that
            // report through the controller reach it. When there is no current activity, nothing
            // is reported at all.
            val controller = NotificationPermissionHandler.instance
            if (listener != null) {
                controller.listeners.add(listener)
            }
            if (NotificationHelper.areNotificationsEnabled()) {
                controller.notifyListeners(true)
                return
            }
            val activity = ContextUtils.getActivity()
            if (activity == null) {
                sLogW("CurrentActivity reference is null. SDK can't prompt the user with Notification Permission!")
                return
            }
            // A rationale flag of true normally follows an earlier denial; with fallbackToSetting
            // set, the user is sent straight to settings instead of seeing the prompt again.
            val showRationale = PushHandler.shouldShowRationale(activity)
            if (fallbackToSetting && showRationale) {
                controller.requestPermission()
                return
            }
            // The runtime permission exists only when both device and app target API 33+
            val canPrompt = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                val application = ContextUtils.getApplication()!!
                // If reading the target SDK throws, targetSdk stays 0 and the app counts as unable
                // to prompt. Example: on an API 34 device with an app targeting 31, canPrompt is
                // false, so the call goes to settings if fallbackToSetting is true and otherwise
                // reports false.
                var targetSdk = 0
                try {
                    targetSdk = application.applicationContext.applicationInfo.targetSdkVersion
                } catch (e: Throwable) {
                }
                targetSdk > Build.VERSION_CODES.S_V2
            } else {
                false
            }
            if (!canPrompt) {
                if (fallbackToSetting) {
                    controller.requestPermission()
                    return
                }
                controller.notifyListeners(false)
                return
            }
            // The callback is registered under "NOTIFICATION" before startPrompt runs with the
            // same key, so the prompt's result reaches the controller.
            PermissionsActivity.registerAsCallback("NOTIFICATION", controller)
            PermissionsActivity.startPrompt(
                fallbackToSetting,
                "NOTIFICATION",
                "android.permission.POST_NOTIFICATIONS",
                NotificationPermissionHandler::class.java
            )
        }

        /**
         * Determine if authorization is allowed.
         * @return true|false
         */
        @JvmStatic
        fun isNotificationPermissionGranted(): Boolean {
            return NotificationHelper.areNotificationsEnabled()
        }

        /**
         * Guide the user to the setting page of the notification bar
         * for pop-up authorization processing
         */
        @JvmStatic
        fun navigateNotificationSettings() {
            NotificationPermissionHandler.openSettings()
        }

        /**
         * Determine if you should show need to describe the authorized view
         */
        @JvmStatic
        fun showNotificationPermissionRationale(activity: Activity?): Boolean {
            return PushHandler.shouldShowRationale(activity)
        }

        /**
         * Enables or disables In-App messages.
         * */
        @JvmStatic
        fun setInAppMessageEnabled(enable: Boolean) {
            // The flag lives on the shared manager singleton, so changing it affects every caller
            // in the process.
            InAppMessageManager.instance.enabled = enable
        }


        /**
         * Whether the In-App message function is enabled.
         * */
        @JvmStatic
        fun isInAppMessageEnabled(): Boolean {
            return InAppMessageManager.instance.enabled
        }

        /**
         * Observer application In-App listening
         * */
        @JvmStatic
        fun registerInAppMessageListener(listener: InAppMessageListener?) {
            val manager = InAppMessageManager.instance
            // The same rules as for message listeners apply: null is ignored and duplicates are
            // skipped.
            if (listener != null && !manager.listeners.contains(listener)) {
                manager.listeners.add(listener)
            }
        }

        /**
         * Unsubscribe from observing the application's In-App message
         * */
        @JvmStatic
        fun unregisterInAppMessageListener(listener: InAppMessageListener?) {
            val manager = InAppMessageManager.instance
            if (listener != null) {
                manager.listeners.remove(listener)
            }
        }

    }

}
