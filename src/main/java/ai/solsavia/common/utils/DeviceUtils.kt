/*
 * Static helpers for device and identity values: a fresh request id per call, a screen-size class,
 * HarmonyOS checks, a process-wide session id and a persisted install id. getDeviceType resolves
 * the application through the same soft ApplicationRef cache and reflection fallback as the other
 * utilities. getSessionId keeps its value in OsBrandUtils.sessionId, and getUUID keeps its
 * value in the EmPrefs preferences.
 */
package ai.solsavia.common.utils

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.Keep
import app.analytics.ApplicationRef
import app.analytics.EmPrefs
import app.analytics.OsBrandUtils
import java.lang.ref.SoftReference
import java.util.UUID
import kotlin.math.pow

@Keep
class DeviceUtils private constructor() {

    companion object {

        @JvmStatic
        fun createReqId(): String {
            return UUID.randomUUID().toString()
        }

        @JvmStatic
        fun getDeviceType(): Int {
            val dm = DisplayMetrics()
            var context: Context? = ApplicationRef.applicationRef?.get()
            if (context == null) {
                var application: Application? = null
                try {
                    application = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null) as Application
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
                if (application == null) {
                    try {
                        application = Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication").invoke(null) as Application
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                }
                val softReference = SoftReference(application)
                ApplicationRef.applicationRef = softReference
                context = softReference.get()
            }
            val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(dm)
            // Screen diagonal in inches decides the device type.
            val width = dm.widthPixels / dm.xdpi
            val height = dm.heightPixels / dm.ydpi
            // Dividing pixels by dots per inch gives physical inches on each axis. For example,
            // 1080×2340 px at 400 dpi is 2.7 by 5.85 in, a diagonal of about 6.44 in, so 1 is
            // returned; a diagonal from 6.5 to under 9 gives 2, and 9 or more gives 3.
            val diagonalInches = Math.sqrt(width.toDouble().pow(2.0) + height.toDouble().pow(2.0))
            return if (diagonalInches < 6.5) {
                1
            } else if (diagonalInches >= 6.5 && diagonalInches < 9.0) {
                2
            } else if (diagonalInches >= 9.0) {
                3
            } else {
                0
            }
        }

        @JvmStatic
        fun getHarmonyOSVersion(): String {
            try {
                // Reads a system property through the hidden SystemProperties.get by reflection;
                // any failure or a non-String result yields the empty string.
                val cls = Class.forName("android.os.SystemProperties")
                val getMethod = cls.getMethod("get", String::class.java)
                val result =
                    getMethod.invoke(cls, "hw_sc.build.platform.version")
                if (result is String) {
                    return result
                }
            } catch (ignored: Throwable) {
            }
            return ""
        }

        @JvmStatic
        fun getSessionId(): String {
            // Once the shared field is non-empty, every later call in the process returns the same
            // value without generating a new one.
            if (OsBrandUtils.sessionId.isEmpty()) {
                synchronized(OsBrandUtils::class.java) {
                    if (OsBrandUtils.sessionId.isEmpty()) {
                        OsBrandUtils.sessionId = UUID.randomUUID().toString()
                    }
                }
            }
            return OsBrandUtils.sessionId
        }

        @JvmStatic
        fun getUUID(): String {
            val dataAccessor = EmPrefs.accessor
            // A missing or empty stored id leads to a new random UUID, which is saved with apply
            // and returned; later runs read the saved one.
            var uuid = dataAccessor.getPreferences().getString("uid", "") ?: ""

            if (uuid.isEmpty()) {
                uuid = UUID.randomUUID().toString()
                dataAccessor.getPreferences().edit().putString("uid", uuid).apply()
            }
            return uuid
        }

        @JvmStatic
        fun isHarmonyOS(): Boolean {
            return OsBrandUtils.harmonyChecker.isHarmonyOs()
        }
    } // end companion object
}
