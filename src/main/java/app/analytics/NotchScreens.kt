/*
 * The notch handlers NotchManager picks from. From Android P the platform's cutout mode is used;
 * on Android O the vendor ROMs' own window flags are reached by reflection, and a ROM without them
 * is left as it is.
 */
package app.analytics

import ai.solsavia.web.notch.INotchScreen
import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.WindowManager

@TargetApi(Build.VERSION_CODES.P)
class AndroidPNotchScreen : INotchScreen {
    override fun setDisplayInNotch(activity: Activity) {
        val lp = activity.window.attributes
        DisplayCutoutUtils.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        activity.window.attributes = lp
    }
}

class HuaweiNotchScreen : INotchScreen {
    override fun setDisplayInNotch(activity: Activity) {
        try {
            val lp = activity.window.attributes
            val layoutParamsEx = Class.forName("com.huawei.android.view.LayoutParamsEx")
            val ex = layoutParamsEx.getConstructor(WindowManager.LayoutParams::class.java).newInstance(lp)
            layoutParamsEx.getMethod("addHwFlags", Int::class.javaPrimitiveType).invoke(ex, 0x00010000)
            activity.window.attributes = lp
        } catch (ignored: Throwable) {
        }
    }
}

class XiaomiNotchScreen : INotchScreen {
    override fun setDisplayInNotch(activity: Activity) {
        try {
            activity.window.javaClass.getMethod("addExtraFlags", Int::class.javaPrimitiveType)
                .invoke(activity.window, 0x00000100 or 0x00000200 or 0x00000400)
        } catch (ignored: Throwable) {
        }
    }
}

/**
 * OPPO and vivo ROMs draw a full-screen window into the notch without a flag of their own.
 */
class OppoNotchScreen : INotchScreen {
    override fun setDisplayInNotch(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}

class VivoNotchScreen : INotchScreen {
    override fun setDisplayInNotch(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
