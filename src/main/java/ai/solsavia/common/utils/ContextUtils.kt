/*
 * Static helpers for reaching the current activity or the application, and for launching
 * activities from whichever of the two is available. getApplication uses the same soft
 * ApplicationRef cache and reflection fallback as the other utilities in this package, and
 * startActivity relies on it when LifecycleManager tracks no activity. The two top-level functions
 * log the call through the imported Logger and then start the activity.
 */
package ai.solsavia.common.utils

import ai.solsavia.common.LifecycleManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import app.analytics.ApplicationRef
import com.safedk.android.utils.Logger
import java.lang.ref.SoftReference

@Keep
class ContextUtils private constructor() {

    companion object {
        /**
         * Returns the activity tracked by [LifecycleManager].
         *
         * @return the current activity, or null
         */
        @JvmStatic
        fun getActivity(): Activity? {
            return LifecycleManager.activity
        }

        @JvmStatic
        fun getApplication(): Application? {
            // Returns the cached application without reflection while the soft reference still
            // holds it; otherwise it tries ActivityThread, then AppGlobals, and caches the result,
            // which may be null.
            val applicationRef = ApplicationRef.applicationRef
            var app = applicationRef?.get()
            if (app != null) {
                return app
            }
            try {
                @SuppressLint("PrivateApi") val method =
                    Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication")
                app = method.invoke(null) as Application
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            if (app == null) {
                try {
                    @SuppressLint("PrivateApi") val method =
                        Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication")
                    app = method.invoke(null) as Application
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
            val softReference = SoftReference(app)
            ApplicationRef.applicationRef = softReference
            app = softReference.get()
            return app
        }

        @JvmStatic
        fun getLauncherIntent(context: Context?): Intent? {
            // Null when context is null or the package declares no launcher activity.
            return context?.packageManager?.getLaunchIntentForPackage(context.packageName)
        }

        @JvmStatic
        fun isDestroyed(activity: Activity): Boolean {
            return activity.isDestroyed
        }

        @JvmStatic
        fun startActivity(intent: Intent) {
            // Starting from the tracked activity keeps the new screen in that activity's task.
            // With only the application context, the intent must carry FLAG_ACTIVITY_NEW_TASK, as
            // the platform requires for starts from a non-activity context. With neither, the call
            // does nothing.
            val activity: Activity? = getActivity()
            if (activity != null) {
                safeDkActivityStartActivity(activity, intent)
            } else {
                val context: Context? = getApplication()
                if (context != null) {
                    safeDkContextStartActivity(context, intent)
                }
            }
        }
    }
}

fun safeDkActivityStartActivity(activity: Activity,intent: Intent){Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");if(intent == null)
return;
activity.startActivity(intent);}

fun safeDkContextStartActivity(context: Context,intent: Intent){Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");if(intent == null)
return;
context.startActivity(intent);}
