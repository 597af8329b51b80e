/*
 * Keeps the latest event for each whitelisted key, and the only key added is "#app_start", so that
 * event can be replayed after init succeeds. addEvent ignores keys outside the whitelist and
 * replaces any earlier event for the same key. onInitSuccess removes the stored app-start event
 * before dispatching it to in-app handling, so each stored event is dispatched at most once.
 */
package ai.solsavia.analyse.core.iam

import androidx.annotation.Keep

import app.analytics.EventTracker
import app.analytics.TrackEvent

import java.util.concurrent.ConcurrentHashMap

@Keep
internal object InAppTriggerHelper {
    private val sWhiteListEventsMap: ConcurrentHashMap<String?, TrackEvent?> = ConcurrentHashMap()
    private val sWhiteListEvents: MutableSet<String?> = HashSet()

    init {
        sWhiteListEvents.add("#app_start")
    }

    @JvmStatic
    fun addEvent(key: String?, event: TrackEvent?) {
        if (key != null && sWhiteListEvents.contains(key)) {
            sWhiteListEventsMap[key] = event
        }
    }

    @JvmStatic
    fun getWhiteListEvents(): ConcurrentHashMap<String?, TrackEvent?> {
        return sWhiteListEventsMap
    }

    @JvmStatic
    fun onInitSuccess() {
        val appLaunch = sWhiteListEventsMap.remove("#app_start")
        if (appLaunch != null) {
            EventTracker.dispatchInApp(appLaunch)
        }
    }

    @JvmStatic
    fun removeEvent(key: String?) {
        sWhiteListEventsMap.remove(key)
    }
}
