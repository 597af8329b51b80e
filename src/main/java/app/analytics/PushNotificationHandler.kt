/*
 * Turns push-notification events into analytics events and listener callbacks, and carries out the
 * action a clicked notification asks for. handleClick parses the click payload and reports the
 * click. It then either opens the app and shows an in-app preview, or dispatches on the payload's
 * type to a custom action, a deeplink, the launcher, a named activity or the notification
 * settings. Finally it cancels the notification and reports it dismissed. Every notify method
 * first tracks an event through trackAction and then calls the registered listeners on the UI
 * thread.
 */
package app.analytics

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.Utils
import ai.solsavia.push.EmPush
import ai.solsavia.push.PushMessageListener
import ai.solsavia.push.iam.InAppMessageManager
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class PushNotificationHandler {

    companion object {
        /**
         * Built once, on first access of instance. SYNCHRONIZED mode makes concurrent first calls
         * share the single handler created by PushHandlerFactory.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED, PushHandlerFactory)

        val instance: PushNotificationHandler
            get() = lazyInstance.value
    }

    /**
     * Read by every notify method on the UI thread. CopyOnWriteArrayList iterates over a snapshot,
     * so concurrent changes cannot throw ConcurrentModificationException during dispatch.
     */
    val listeners = CopyOnWriteArrayList<PushMessageListener>()

    /**
     * Handles a tap on the notification identified by notificationId. The payload must be valid
     * JSON, because the JSONObject constructor otherwise throws out of this method before anything
     * is tracked or cancelled.
     */
    fun handleClick(
        activity: Activity,
        notificationId: Int,
        payload: String
    ) {
        val jsonObject = JSONObject(payload)
        val dataMap = Utils.json2Map(jsonObject)
        // A null or empty map ends handling early, so the notification is neither tracked nor
        // cancelled here.
        if (dataMap == null || dataMap.isEmpty()) {
            sLogW("NotificationManager onClick failed: DataMap is empty")
            return
        }
        // A missing or non-numeric type becomes -1. That value matches no action branch, leaving
        // only the click report, the cancel and the dismiss report.
        val type = jsonObject.optInt("type", -1)
        // The click is tracked before any action runs, so it is recorded even if the action later
        // fails.
        notifyClicked(dataMap)
        val previewId = jsonObject.optString("iam_preview_id")
        // optString gives an empty string for a missing key, so this is in effect a non-empty
        // check. A preview payload bypasses the type dispatch entirely.
        if (previewId != null && previewId.isNotEmpty()) {
            openApp(activity, dataMap["custom"]?.toString())
            val inAppMessageManager = InAppMessageManager.instance
            val previewMessageId = jsonObject.optString("iam_preview_id")
            // The preview is skipped, with only a debug log, when in-app messages are disabled or
            // one is already on screen. The app has been opened in either case.
            if (!inAppMessageManager.enabled) {
                logD("InApp.InAppMessageManager show preview in app failed, in app message is not enabled")
            } else if (inAppMessageManager.showing.get()) {
                logD("InApp.InAppMessageManager show preview in app failed, in app message is already showing")
            } else {
                inAppMessageManager.repository.requestPreview(previewMessageId)
            }
        } else {
            logD("PushHelper notification clicked action: " + type + ", " + dataMap["title"])
            // The ActionType values are compared in order; a type matching none of them performs
            // no action.
            if (type == EmPush.ActionType.ACTION_CUSTOM.value) {
                handleCustomAction(dataMap)
            } else if (type == EmPush.ActionType.ACTION_DEEPLINK.value) {
                openDeeplink(activity, dataMap["url"]?.toString(), dataMap["custom"]?.toString())
            } else if (type == EmPush.ActionType.ACTION_OPEN_APP.value) {
                openApp(activity, dataMap["custom"]?.toString())
            } else if (type == EmPush.ActionType.ACTION_NAVIGATE.value) {
                openActivityByClass(activity, dataMap["url"]?.toString(), dataMap["custom"]?.toString())
            } else if (type == EmPush.ActionType.ACTION_NAVIGATE_NOTIFICATION_SETTINGS.value) {
                NotificationPermissionHandler.openSettings()
            }
        }
        logD("PushHelper cancelNotification: $notificationId")
        // 仅获取实例，结果不使用
        NotificationSender.getInstance()
        try {
            // A null application throws from !! and is caught below. A failed cancel is therefore
            // logged without stopping the dismiss report.
            val application = ContextUtils.getApplication()!!
            val notificationManager =
                application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e,
                StringBuilder().append("NotificationManager cancel notification ").append(notificationId)
                    .append(" failed: ")
            )
        }
        // Reports the notification as dismissed with clicked=true, whichever action ran above.
        notifyDismissed(dataMap, true)
    }

    /**
     * Falls back to the application when no context is given, and ends silently when there is no
     * launcher intent. FLAG_ACTIVITY_NEW_TASK is required because starting an activity from a
     * non-Activity context, such as the application, needs it.
     */
    fun openApp(context: Context?, customData: String?) {
        try {
            val app = if (context == null) ContextUtils.getApplication() else context
            val intent = ContextUtils.getLauncherIntent(app) ?: return
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addCustomData(intent, customData)
            app?.startActivity(intent)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("PushHelper Open APP action notification click failed: "))
        }
    }

    fun openDeeplink(
        context: Context?,
        deeplink: String?,
        customData: String?
    ) {
        try {
            val app = if (context == null) ContextUtils.getApplication() else context
            // A null or empty deeplink is only logged, and no intent is started.
            if (deeplink == null || deeplink.isEmpty()) {
                logD("PushHelper Deeplink notification clicked return: url is empty")
                return
            }
            // Any failure, including no activity handling the URI, is caught below and logged,
            // with no fallback to the launcher.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addCustomData(intent, customData)
            app?.startActivity(intent)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("PushHelper Deeplink notification click failed: "))
        }
    }

    /**
     * Starts the activity whose fully qualified class name came in the payload's url field. When
     * that name is null, the launcher activity is started instead.
     */
    fun openActivityByClass(
        context: Context?,
        activityName: String?,
        customData: String?
    ) {
        try {
            val app = if (context == null) ContextUtils.getApplication() else context
            logD("PushHelper Deeplink notification click: $activityName")
            // An unknown class name makes Class.forName throw. The catch below then opens the app
            // through openApp with the same custom data.
            val intent = if (activityName != null) Intent(
                app,
                Class.forName(activityName)
            ) else ContextUtils.getLauncherIntent(app)
            // A null intent is only logged. This happens only when activityName was null and no
            // launcher intent exists.
            intent?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addCustomData(it, customData)
                app?.startActivity(it)
            } ?: logD("PushHelper Deeplink notification click failed: intent is empty")
        } catch (e: Throwable) {
            logW("PushHelper Deeplink notification click failed: " + e.message)
            openApp(context, customData)
        }
    }

    /**
     * Merges the custom data into the intent's extras. customData must be a JSON object string:
     * for example, "[1]" makes the JSONObject constructor throw, which is logged and leaves the
     * intent without extras.
     */
    private fun addCustomData(intent: Intent, customData: String?) {
        if (customData == null || customData.isEmpty()) {
            logD("PushHelper addCustomData return, customData is empty")
            return
        }
        try {
            val objData = JSONObject(customData.toString())
            val bundle = Utils.json2Bundle(objData)
            // A null bundle from json2Bundle adds nothing.
            if (bundle != null) {
                intent.putExtras(bundle)
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("PushHelper addCustomData failed not json data: "))
        }
    }

    /**
     * Passes the parsed "custom" field to every listener's handleCustomAction on the UI thread.
     * When "custom" is absent, nothing is dispatched.
     */
    private fun handleCustomAction(dataMap: Map<String, Any>) {
        val customData = dataMap["custom"]
        logD("PushHelper handleCustomAction: $customData")
        if (customData != null) {
            var customDataMap: Map<String, Any>? = null
            try {
                customDataMap = Utils.string2Map(customData.toString())
            } catch (e: Throwable) {
                // A parse failure is logged, and listeners still receive a null map.
                ErrorLogger.logError(e, StringBuilder("PushHelper handleCustomAction data parse exception: "))
            }
            // Copied to a val so the UI-thread lambda captures a fixed value.
            val finalCustomDataMap = customDataMap
            ExecutorUtils.runOnUiThread {
                for (listener in listeners) {
                    listener.handleCustomAction(finalCustomDataMap)
                }
            }
        }
    }

    /**
     * Tracks "#notification_clicked" first, then hands the full payload map to listeners on the UI
     * thread.
     */
    private fun notifyClicked(dataMap: Map<String, Any>) {
        logD("PushHelper onNotificationClicked: " + dataMap["title"])
        trackAction("#notification_clicked", dataMap)
        ExecutorUtils.runOnUiThread {
            for (listener in listeners) {
                listener.onNotificationClicked(dataMap)
            }
        }
    }

    /**
     * dataMap may be null here. In that case trackAction skips the event, but listeners are still
     * called.
     */
    fun notifyDismissed(
        dataMap: Map<String, Any>?,
        clicked: Boolean
    ) {
        logD("PushHelper onNotificationDismissed: " + dataMap?.get("title") + ", clicked: " + clicked)
        trackAction("#notification_dismissed", dataMap)
        ExecutorUtils.runOnUiThread {
            for (listener in listeners) {
                listener.onNotificationDismissed(dataMap, clicked)
            }
        }
    }

    /**
     * Tracked under "#notification_received", the same event name notifyReceived uses; only the
     * listener method differs.
     */
    fun notifySilentReceived(emDataMap: Map<String, Any?>) {
        logD("PushHelper onSilentNotificationReceived: $emDataMap")
        trackAction("#notification_received", emDataMap)
        ExecutorUtils.runOnUiThread {
            for (listener in listeners) {
                listener.onSilentNotificationReceived(emDataMap)
            }
        }
    }

    /**
     * Listeners receive the whole map, while the log shows only its title.
     */
    fun notifyReceived(emDataMap: Map<String, Any?>) {
        logD("PushHelper onNotificationReceived: " + emDataMap["title"])
        trackAction("#notification_received", emDataMap)
        ExecutorUtils.runOnUiThread {
            for (listener in listeners) {
                listener.onNotificationReceived(emDataMap)
            }
        }
    }

    /**
     * Sends eventName with campaign attributes through AnalyseManager.trackInternal, and sends
     * nothing when the map is null, empty or lacks campaign_id. For example, {campaign_id=7,
     * journey_id="0", trigger_id=12} yields {"#campaign_id":"7","#trigger_id":"12"}. The "0"
     * journey id is dropped, and the absent sub id and name are put as null, which JSONObject.put
     * treats as removing the key.
     */
    private fun trackAction(eventName: String, dataMap: Map<String, Any?>?) {
        if (dataMap == null || dataMap.isEmpty()) {
            logD("PushHelper trackNotificationAction return: DataMap is empty")
            return
        }
        try {
            val campaignId = dataMap["campaign_id"]?.toString()
            if (campaignId != null) {
                val jsonData = JSONObject()
                jsonData.put("#campaign_id", campaignId)
                jsonData.put("#campaign_sub_id", dataMap["campaign_sub_id"]?.toString())
                jsonData.put("#campaign_name", dataMap["campaign_name"])
                var journeyId = dataMap["journey_id"]?.toString()
                // "0" counts as no journey, just like null or empty, so the key is left out.
                if (!TextUtils.isEmpty(journeyId) && "0" != journeyId) {
                    jsonData.put("#journey_id", journeyId)
                }
                journeyId = dataMap["journey_sub_id"]?.toString()
                if (!TextUtils.isEmpty(journeyId) && "0" != journeyId) {
                    jsonData.put("#journey_sub_id", journeyId)
                }
                val triggerId = dataMap["trigger_id"]?.toString()
                if (!TextUtils.isEmpty(triggerId) && "0" != triggerId) {
                    jsonData.put("#trigger_id", triggerId)
                }
                AnalyseManager.getInstance().trackInternal(eventName, jsonData)
            }
        } catch (ignore: Throwable) {
            // Any failure, such as JSONObject.put rejecting a value, drops the event with only a
            // warning, and the caller's notification flow continues.
            logW("PushHelper trackNotificationAction failed: $eventName")
        }
    }

}
