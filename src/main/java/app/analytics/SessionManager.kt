/*
 * Keeps a session id and timing for the foreground and background switches reported by
 * LifecycleManager, and passes each switch on to every SessionListener. The single shared instance
 * registers its lifecycle listener once, when it is first fetched through getInstance.
 */
package app.analytics

import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.log.logD
import android.app.Activity
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Session 管理器
 * 监听应用前后台切换（依赖 LifecycleManager）
 * 提供 getSessionId()
 */
internal class SessionManager {

    /**
     * Null until the app returns to the foreground after more than sessionTimeoutMs away. Each
     * such return replaces it with a new random UUID.
     */
    var sessionId: String? = null
        private set

    // 后台时间
    private var backgroundedAt: Long = 0

    // 前台时间点
    private var foregroundAt: Long = 0

    private var backgroundDuration: Long = 0

    // 会话超时 30s
    @JvmField
    var sessionTimeoutMs: Long = 30000

    @JvmField
    val sessionListeners: CopyOnWriteArrayList<SessionListener> =
        CopyOnWriteArrayList()

    init {
        // subscribe lifecycle
        LifecycleManager.addOnAppStatusChangedListener(object : OnAppStatusChangedListener {
            override fun onBackground(activity: Activity, hasStoppedBefore: Boolean) {
                logD("$TAG onBackground: $activity")
                var now = SystemClock.elapsedRealtime()
                backgroundedAt = now
                // Measured from the last foreground start, so foregroundAt 10000 and a background
                // at 25000 store 15000. Listeners receive this value on both kinds of event until
                // the next background overwrites it.
                backgroundDuration = now - foregroundAt
                foregroundAt = 0L
                notifyListeners(false, hasStoppedBefore)
            }

            override fun onForeground(activity: Activity, hasStoppedBefore: Boolean) {
                logD("$TAG onForeground: $activity")
                // Zero means no background has been recorded yet, so the very first foreground
                // never runs the timed-away check.
                if (backgroundedAt > 0) {
                    val awayMs = SystemClock.elapsedRealtime() - backgroundedAt
                    if (awayMs > sessionTimeoutMs) {
                        sessionId = UUID.randomUUID().toString()
                    }
                    // 重置后台时间
                    backgroundedAt = 0
                }

                // Set only after a background has cleared it, so repeated foreground events keep
                // the earliest start time.
                if (foregroundAt == 0L) {
                    foregroundAt = SystemClock.elapsedRealtime()
                }
                notifyListeners(true, hasStoppedBefore)
            }
        })
    }

    fun notifyListeners(
        isForeground: Boolean,
        hasStoppedBefore: Boolean
    ) {
        sessionListeners.forEach {
            it?.onSessionChanged(sessionId, isForeground, hasStoppedBefore, backgroundDuration)
        }
    }

    interface SessionListener {
        fun onSessionChanged(sessionId: String?, isForeground: Boolean, hasStoppedBefore: Boolean, backgroundDuration: Long)
    }

    companion object {
        private val TAG: String = SessionManager::class.java.simpleName

        // 单例实现
        private val lazyInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SessionManager()
        }

        @JvmStatic
        fun getInstance() = lazyInstance
    }
}
