/*
 * Builds and launches Android intents: a launcher intent for an installed package, intents parsed
 * from intent-scheme URLs, and browser view intents. Every start goes through startIntent, which
 * uses the current ContextUtils.activity and otherwise the application context. Parsing and
 * package lookups catch all throwables and return null or log, and the two start helpers do
 * nothing for a null intent.
 */
package app.analytics

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.web.utils.RomUtils
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.safedk.android.utils.Logger

object IntentLauncher {

    fun getLaunchIntent(context: Context?, packageName: String): Intent? {
        val packageManager = context?.packageManager
        if (packageManager == null) {
            logW("a getAppOpenIntentByPackageName $packageName, error: manager is null")
            return null
        }
        return try {
            // Below API 30 the direct launcher lookup is tried first; on 30 and above it is always
            // skipped, and the launcher activity is found by querying ACTION_MAIN with
            // CATEGORY_LAUNCHER inside the package.
            var intent = if (Build.VERSION.SDK_INT < 30) {
                packageManager.getLaunchIntentForPackage(packageName)
            } else {
                null
            }
            if (intent == null) {
                // A package that is not installed makes getPackageInfo throw, and an empty query
                // result makes next() throw; both end in the catch and return null. Only the first
                // launcher activity found is used.
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val resolveIntent = Intent(Intent.ACTION_MAIN, null).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    setPackage(packageInfo.packageName)
                }
                val resolveInfoList = packageManager.queryIntentActivities(resolveIntent, 0)
                val resolveInfo = resolveInfoList.iterator().next()
                if (resolveInfo != null) {
                    intent = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_LAUNCHER)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        component = ComponentName(packageName, resolveInfo.activityInfo.name)
                    }
                }
            } else {
                // NEW_TASK is needed because startIntent may start the activity from the
                // application context rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent
        } catch (throwable: Throwable) {
            ErrorLogger.logError(throwable, StringBuilder("a getAppOpenIntentByPackageName $packageName, error: "))
            null
        }
    }

    fun startIntent(intent: Intent?) {
        if (ContextUtils.getActivity() != null) {
            startActivityFromActivity(ContextUtils.getActivity()!!, intent)
        } else {
            startActivityFromContext(ContextUtils.getApplication()!!, intent)
        }
    }

    fun parseIntentUrl(url: String): Intent? {
        return try {
            val intentToken = "%23Intent&"
            val action = url.indexOf(intentToken)
            val intentUrl = if (action != -1) {
                // Skip the encoded "%23" so the fragment starts at "Intent"
                url.substring(0, action) + "#" + url.substring(action + 3)
                    .replace('&', ';')
            } else {
                url
            }
            // Adding BROWSABLE and clearing component and selector drops any explicit target named
            // in the URI, so the system resolves the intent by its action, data and categories.
            Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
        } catch (throwable: Throwable) {
            ErrorLogger.logError(throwable, StringBuilder("a parseGPIntent error: "))
            null
        }
    }

    fun openBrowser(url: String?) {
        try {
            var intent: Intent? = null
            // Only URLs starting with "intent" are parsed as intent URIs. A parse failure goes to
            // the outer catch, so no fallback view intent is tried.
            if (!url.isNullOrEmpty() && url.startsWith("intent")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
            }

            if (intent == null) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // On Huawei ROMs the view intent is sent without the BROWSABLE category and
                // without clearing its component.
                if (!RomUtils.isHuawei()) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                }
            }
            startIntent(intent)
        } catch (throwable: Throwable) {
            logW("a openBrowser error: ", throwable)
        }
    }

    @JvmStatic
    fun startActivityFromActivity(activity: Activity, intent: Intent?) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        activity.startActivity(intent)
    }

    @JvmStatic
    fun startActivityFromContext(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }
}
