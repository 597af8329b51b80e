/*
 * Posts push notifications built from a JSON payload string. send checks for an application
 * context and a non-empty payload, then hands the work to ExecutorUtils, so parsing, bitmap
 * loading and posting run off the caller's thread. sendNotification parses the payload into a
 * PushNotification. A content-available payload goes only to the silent listener. Any other
 * payload gets its channel created, its campaign recorded and its listeners told, and is then
 * built through buildNotification and applyStyle and posted. All callers share one instance from
 * getInstance.
 */
package app.analytics

import ai.solsavia.analyse.core.db.CampaignManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.Utils
import ai.solsavia.push.components.PushActionActivity
import ai.solsavia.push.components.PushActionReceiver
import ai.solsavia.sdk.code.R
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.Html
import androidx.core.app.NotificationCompat
import org.json.JSONObject

internal class NotificationSender {

    fun send(payload: String?) {
        val context: Application? = ContextUtils.getApplication()
        if (context == null) {
            sLogW("NotificationManager send Notification failed: Context is null")
            return
        }
        if (payload == null || payload.isEmpty()) {
            sLogW("NotificationManager send Notification return: Push payload is empty")
            return
        }
        // Any failure inside sendNotification is caught and logged there, so nothing is reported
        // back to the caller of send.
        ExecutorUtils.execute { sendNotification(context, payload) }
    }

    private fun sendNotification(context: Application, emDataString: String?) {
        if (emDataString == null || emDataString.isEmpty()) {
            sLogW("NotificationManager send Notification failed: EM data is empty.")
            return
        }
        try {
            // Permission is checked before parsing, so while notifications are blocked no payload
            // is parsed and no listener is called.
            if (!NotificationHelper.areNotificationsEnabled()) {
                sLogW("NotificationManager send Notification failed: Notification permission not granted.")
                return
            }
            // A payload that is not valid JSON throws here and is caught by the outer handler at
            // the end, which logs and drops the push.
            val json: JSONObject = JSONObject(emDataString)
            var notification: PushNotification? = null
            // If the JSON does not fit PushNotification, notification stays null and the check
            // below stops with a warning instead of throwing.
            try {
                notification = PushNotification(json)
            } catch (e: Throwable) {
                e.printStackTrace()
                logW("PushNotification create error: parse json failed: $json")
            }
            if (notification == null) {
                sLogW("NotificationManager send Notification failed: PushNotification is empty.")
                return
            }
            // Missing channel fields fall back to fixed defaults, so every payload without them
            // shares one channel.
            val channelId: String =
                notification.channelId ?: "SolsaVia"
            val channelName: String =
                notification.channelName ?: "General"
            // Silent payloads never create a channel, record a campaign or post anything; only the
            // silent listener sees the payload, flattened to a map.
            if (notification.contentAvailable) {
                val data: Map<String, Any>? = Utils.json2Map(json)
                // An empty map is treated the same as a failed conversion.
                if (data == null || !data.isNotEmpty()) {
                    sLogW("NotificationManager send silent Notification failed: Data is empty.")
                    return
                }
                PushNotificationHandler.instance.notifySilentReceived(data)
                return
            }
            val manager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android O. Creating a channel whose id already exists does
            // not change its sound, vibration or importance, so those settings apply only the
            // first time a channel id is seen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val channel = NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.enableVibration(true)
                channel.setSound(
                    soundUri,
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                )
                manager.createNotificationChannel(channel)
            }
            // This check also catches a channel the user has switched off (IMPORTANCE_NONE);
            // before O only the app-wide switch applies.
            if (!NotificationHelper.areNotificationsEnabled() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager).getNotificationChannel(channelId)
                    ?.importance == NotificationManager.IMPORTANCE_NONE)
            ) {
                sLogW("NotificationManager send Notification failed: Notification Channel permission not granted.")
                return
            }
            // The campaign is recorded before the listener call and the post, so it stays stored
            // even if a later step throws.
            CampaignManager.insert(notification.campaignId, notification.campaignExpire)
            val dataMap: Map<String, Any>? = Utils.json2Map(json)
            if (dataMap == null || !dataMap.isNotEmpty()) {
                sLogW("NotificationManager send Notification failed: Bundle is empty.")
                return
            }
            // Listeners hear about the push before it is shown; an exception from a listener
            // reaches the outer catch and the notification is never posted.
            PushNotificationHandler.instance.notifyReceived(dataMap)
            val builder: NotificationCompat.Builder =
                buildNotification(context, emDataString, channelId, notification)
            applyStyle(notification, builder)
            // The largeIcon field sets the large icon; if it is missing or the load fails, the
            // notification has no large icon.
            val largeIcon: Bitmap? = NotificationHelper.loadBitmap(notification.largeIcon)
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }
            // A configured non-zero small icon is used; null, zero or any error while reading the
            // config falls back to the bundled icon, so an icon is always applied before posting.
            try {
                val smallIcon: Int? = ManifestInfo.instance.value.smallIcon
                if (smallIcon != null && smallIcon != 0) {
                    builder.setSmallIcon(smallIcon)
                } else {
                    builder.setSmallIcon(R.mipmap.em_notification_small_icon)
                }
            } catch (e: Throwable) {
                builder.setSmallIcon(R.mipmap.em_notification_small_icon)
            }
            // Accent color is optional: zero counts as unset, and errors are ignored, which leaves
            // the default color.
            try {
                val accentColor: Int? = ManifestInfo.instance.value.accentColor
                if (accentColor != null && accentColor != 0) {
                    builder.setColor(accentColor)
                }
            } catch (e: Throwable) {
            }
            // notificationId comes from the payload, so a later push with the same id replaces the
            // one already shown.
            manager.notify(notification.notificationId, builder.build())
            logD("NotificationManager notify Notification: ${notification.notificationId}")
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("NotificationManager create notification failed: "))
        }
    }

    /**
     * Creates the base builder. It adds open and dismiss intents that carry the raw payload, the
     * HTML-rendered title, text and summary, high priority and the default notification sound.
     * Null payload fields are skipped, not cleared.
     */
    private fun buildNotification(
        context: Context,
        payload: String,
        channelId: String,
        notification: PushNotification
    ): NotificationCompat.Builder {
        val notificationId: Int = notification.notificationId
        val sdkInt: Int = Build.VERSION.SDK_INT
        // The activity gets both the raw payload and the id, so it can act on the push and refer
        // to the matching notification. NEW_TASK is needed because the start comes from outside an
        // activity.
        val openIntent: Intent = Intent(context, PushActionActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("payload_data", payload)
            putExtra("notification_id", notificationId)
        }
        // The request code is the current time cut to Int, so it usually differs between pushes.
        // That keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's
        // PendingIntent.
        val openPI: PendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The receiver tells this intent apart by its action string; only the payload goes with
        // it, not the notification id.
        val dismissIntent: Intent =
            Intent(context, PushActionReceiver::class.java).apply {
                putExtra("payload_data", payload)
                action = "em_dismiss_action"
            }
        // From Android S a PendingIntent must state its mutability, so the flag is added only
        // there; older versions get only FLAG_CANCEL_CURRENT.
        val dismissPI: PendingIntent = PendingIntent.getBroadcast(
            context,
            System.currentTimeMillis().toInt(),
            dismissIntent,
            if (sdkInt >= Build.VERSION_CODES.S) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
            else PendingIntent.FLAG_CANCEL_CURRENT
        )
        val defaultNotificationUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
        notification.title?.let {
            // FROM_HTML_MODE_LEGACY exists only from N, so older versions use the one-argument
            // fromHtml and payload markup renders on both.
            val title = if (sdkInt >= Build.VERSION_CODES.N)
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(it)
            if (title != null) {
                builder.setContentTitle(title)
            }
        }
        notification.alert?.let {
            val message = if (sdkInt >= Build.VERSION_CODES.N)
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(it)
            if (message != null) {
                builder.setContentText(message)
                builder.setTicker(message)
            }
        }
        builder.setAutoCancel(true)
        builder.setContentIntent(openPI)
        builder.setDeleteIntent(dismissPI)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setSound(defaultNotificationUri)
        notification.summary?.let {
            val summary = if (sdkInt >= Build.VERSION_CODES.N)
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(it)
            if (summary != null) {
                builder.setSubText(summary)
            }
        }
        return builder
    }

    /**
     * Picks the expanded style. If the bigImage field loads as a bitmap, it uses a picture style
     * with title and alert. Otherwise it uses a text style with title, alert and summary. setStyle
     * is always called, so any style set on the builder earlier is replaced.
     */
    private fun applyStyle(
        notification: PushNotification,
        builder: NotificationCompat.Builder
    ) {
        // loadBitmap is resolved through NotificationHelper. A null title, alert or summary passes
        // null on to the style setters.
        with(NotificationHelper) {
            val bigImage = loadBitmap(notification.bigImage)
            builder.setStyle(
                if (bigImage != null) {
                    NotificationCompat.BigPictureStyle().bigPicture(bigImage)
                        .setBigContentTitle(notification.title?.let { toSpanned(it) })
                        .setSummaryText(notification.alert?.let { toSpanned(it) })
                } else {
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(notification.title?.let { toSpanned(it) })
                        .bigText(notification.alert?.let { toSpanned(it) })
                        .setSummaryText(notification.summary?.let { toSpanned(it) })
                }
            )
        }
    }

    companion object {
        /**
         * The synchronized lazy creates only one instance, even if getInstance is first called
         * from several threads at once.
         */
        private val lazyInstance: Lazy<NotificationSender> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NotificationSender() }

        fun getInstance(): NotificationSender {
            return lazyInstance.value
        }
    }
}
