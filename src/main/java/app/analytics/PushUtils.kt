/*
 * Gathers push-related app and launch information from the application context and the current
 * activity. getIntentPayload uses the nested IntentHelper to convert the launching intent's
 * extras. Paths that fail or find nothing yield an empty string or a permissive default instead of
 * throwing, except getPackageInfo.
 */
package app.analytics

import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ConvertUtils
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.core.app.NotificationManagerCompat
import java.util.regex.Pattern
import org.json.JSONObject

internal object PushUtils {

    @JvmStatic
    fun getPackageInfo(): PackageInfo {

        val context = ContextUtils.getApplication()
        // Throws a NullPointerException when no application context is set; flags 0 requests only
        // basic package data.
        return context!!
            .packageManager
            .getPackageInfo(context.packageName, 0)
    }

    @JvmStatic
    fun getIntentPayload(): String {

        val intent = LifecycleManager.activity?.intent
        var payload = ""

        intent?.let{
            payload = runCatching {

                val json = JSONObject()

                // Intent data url
                val data = intent.dataString ?: ""
                if (data.isNotEmpty()) {

                    json.put("url", data)
                }

                // Extras
                val extras = helper.extrasToJson(intent)
                if (extras != null && extras.length() > 0) {

                    json.put("data", extras)
                }

                if (json.length() > 0)
                    json
                else
                    null

            }.getOrNull()?.toString() ?: ""
        }

        return payload
    }

    val helper = IntentHelper()

    val emailPattern = Pattern.compile(
        "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$"
    )

    class IntentHelper {

        /**
         * Convert Intent extras to JSONObject; JSONObject.NULL values are dropped
         */
        fun extrasToJson(intent: Intent): JSONObject? {

            val bundle = intent.extras ?: return null

            val json = JSONObject()

            for (key in bundle.keySet()) {
                val value = ConvertUtils.wrap(bundle.get(key))
                // org.json's put with a null value removes the key, so null extras are omitted
                // rather than stored.
                json.put(key, if (value == null || value == JSONObject.NULL) null else value)
            }

            return json
        }

        /**
         * Check if notifications are enabled for the app
         */
        fun areNotificationsEnabled(): Boolean {

            return runCatching {

                val context = ContextUtils.getApplication() as Context
                NotificationManagerCompat.from(context).areNotificationsEnabled()

            }.getOrElse {
                true
            }
        }
    }
}
