/*
 * Picks one notch-screen handler for the device and keeps it in a lazily created, thread-safe
 * singleton. On API 28 and up it always uses AndroidPNotchScreen, whatever the vendor. On API
 * 26–27 it checks vendors in the order Huawei, Oppo, Vivo, Xiaomi. Below API 26, or for any other
 * vendor, notchScreen is null, so callers must use a safe call.
 */
package ai.solsavia.web.notch

import ai.solsavia.web.utils.RomUtils
import android.os.Build
import app.analytics.AndroidPNotchScreen
import app.analytics.HuaweiNotchScreen
import app.analytics.OppoNotchScreen
import app.analytics.VivoNotchScreen
import app.analytics.XiaomiNotchScreen

class NotchManager {
    @JvmField
    var notchScreen: INotchScreen?

    init {
        // The handler is chosen once, when the singleton is first created, and is not re-evaluated
        // later.
        this.notchScreen = createNotchScreen()
    }

    fun createNotchScreen(): INotchScreen? {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.P) {
            return AndroidPNotchScreen()
        }
        if (sdkInt >= Build.VERSION_CODES.O) {
            if (RomUtils.isHuawei()) {
                return HuaweiNotchScreen()
            }
            if (RomUtils.isOppo()) {
                return OppoNotchScreen()
            }
            if (RomUtils.isVivo()) {
                return VivoNotchScreen()
            }
            if (RomUtils.isXiaomi()) {
                return XiaomiNotchScreen()
            }
        }
        return null
    }

    companion object {
        /**
         * SYNCHRONIZED mode guarantees a single instance even when getInstance() is called from
         * several threads at once.
         */
        private val lazyInstance: Lazy<NotchManager> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::NotchManager)

        fun getInstance(): NotchManager {
            return lazyInstance.value
        }
    }
}
