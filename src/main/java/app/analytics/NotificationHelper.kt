/*
 * Helpers for notifications built from the application context: checking whether notifications are
 * allowed, turning HTML into styled text, and resolving icon names and images. loadBitmap uses
 * getResourceIcon as its last fallback. Both log failures through ErrorLogger and return 0 or null
 * instead of throwing.
 */
package app.analytics

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import android.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.app.NotificationManagerCompat
import java.net.URL

object NotificationHelper {

    /**
     * 是否有通知权限
     */
    fun areNotificationsEnabled(): Boolean {
        // A missing Application makes the !! throw, which is caught, so the answer is false
        // whenever no context is available.
        return try {
            val context = ContextUtils.getApplication()
            NotificationManagerCompat.from(context!!).areNotificationsEnabled()
        } catch (ignored: Throwable) {
            false
        }
    }

    fun toSpanned(html: String): Spanned {
        // FROM_HTML_MODE_LEGACY on API 24 and later keeps the one-argument behaviour of separating
        // block elements with blank lines.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }

    /**
     * 返回图片 drawable 资源 ID，找不到时返回 0
     */
    fun getResourceIcon(name: String): Int {
        return try {
            val context = ContextUtils.getApplication() as Context
            // The name is trimmed of spaces and control characters, then looked up as a drawable
            // in the app's own package first.
            val resId = context.resources.getIdentifier(name.trim { it <= ' ' }, "drawable", context.packageName)
            if (resId != 0) {
                return resId
            }
            //另外一种情况：系统 android.R.drawable 中的图标
            val drawable = R.drawable::class.java
            // Falls back to a public field of android.R.drawable by reflection. An unknown name
            // throws NoSuchFieldException, which is logged and gives 0.
            val field = drawable.getField(name.trim { it <= ' ' })
            field.getInt(null)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("NotificationManager getResourceIcon error: "))
            0
        }
    }

    /**
     * 获取 Bitmap 图片
     * http(s) 地址从网络加载；否则依次尝试 assets 文件（可补全后缀）与 drawable 资源名
     */
    fun loadBitmap(imageName: String?): Bitmap? {
        if (imageName == null || imageName.isBlank()) {
            return null
        }
        val name = imageName.trim { it <= ' ' }
        // 网络图片
        if (name.startsWith("http://") || name.startsWith("https://")) {
            try {
                // A failed download is logged and ends in null, without trying assets or
                // resources.
                val input = URL(name).openConnection().getInputStream()
                return BitmapFactory.decodeStream(input)
            } catch (e: Throwable) {
                ErrorLogger.logError(
                    e,
                    StringBuilder().append("NotificationManager getBitmapFromURL ").append(name).append(", error: ")
                )
            }
        } else {
            // Assets 中文件
            try {
                val context = ContextUtils.getApplication() as Context
                // 直接加载看是否存在
                var bitmap: Bitmap? = null
                try {
                    // Assets are opened with the trimmed name, as the http check used. decodeStream
                    // yields null for undecodable data, which also moves on to the next candidate.
                    val input = context.assets.open(name)
                    bitmap = input.use { BitmapFactory.decodeStream(it) }
                } catch (e: Throwable) {
                    logW("NotificationManager BitmapFactory.decodeStream error: ${e.message}")
                    bitmap = null
                }
                if (bitmap != null) {
                    return bitmap
                }
                // 文件后缀
                for (suffix in listOf(".png", ".webp", ".jpg", ".gif", ".bmp")) {
                    try {
                        bitmap = context.assets.open(name + suffix).use { BitmapFactory.decodeStream(it) }
                    } catch (e: Throwable) {
                        logW("NotificationManager BitmapFactory.decodeStream error: ${e.message}")
                        bitmap = null
                    }
                    if (bitmap != null) {
                        return bitmap
                    }
                }
                // ResourceName 另外一种情况
                val identifier = getResourceIcon(imageName)
                if (identifier != 0) {
                    return BitmapFactory.decodeResource(context.resources, identifier)
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(e, StringBuilder("NotificationManager getBitmapFromAssetsOrResourceName error: "))
            }
        }
        return null
    }
}
