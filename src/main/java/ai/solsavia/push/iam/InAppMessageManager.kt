/*
 * Links in-app message display to analytics, per-campaign show caps and app listeners.
 * showInAppIfPossible matches an event against configured campaigns, asks the network for one
 * action, copies that action's journey and trigger ids onto the cached campaign, and hands the
 * action to the web controller. The display layer then reports back through handleShown,
 * handleClicked and handleDismissed. Each of these tracks an event via trackAndBuildCampaign and
 * notifies listeners on the UI thread. The showing flag is set on show and cleared on dismiss, so
 * it tracks whether a message is on screen.
 */
package ai.solsavia.push.iam

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.analyse.core.InitManager
import ai.solsavia.analyse.core.db.CampaignManager
import ai.solsavia.analyse.core.iam.InAppHandler
import ai.solsavia.analyse.util.SingleThreadUtils
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.SPUtils
import ai.solsavia.common.utils.isNullOrEmpty
import ai.solsavia.push.EmPush
import ai.solsavia.push.iam.model.InAppAction
import ai.solsavia.push.iam.model.InAppCampaign

import androidx.annotation.Keep

import app.analytics.ErrorLogger
import app.analytics.InAppCapUtils
import app.analytics.InAppNetwork
import app.analytics.InAppRepository
import app.analytics.CampaignData
import app.analytics.InAppWebController
import app.analytics.NotificationPermissionHandler
import app.analytics.PushNotificationHandler

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class InAppMessageManager : InAppHandler {

    /**
     * Holds the campaign configuration; showInAppIfPossible refreshes it before matching, and
     * trackAndBuildCampaign reads campaigns from it by id.
     */
    internal val repository: InAppRepository = InAppRepository()
    /**
     * Copy-on-write, so a listener list being walked on the UI thread can change at the same time
     * without a ConcurrentModificationException.
     */
    val listeners: CopyOnWriteArrayList<InAppMessageListener> =
        CopyOnWriteArrayList<InAppMessageListener>()
    /**
     * Set to true by handleShown and to false by handleDismissed; atomic so other threads see the
     * latest value.
     */
    val showing: AtomicBoolean = AtomicBoolean(false)
    /**
     * Only showInAppIfPossible checks this; the shown, clicked and dismissed handlers still run
     * when it is false.
     */
    var enabled: Boolean = true

    @Keep
    companion object {
        /**
         * A single shared instance, created on first access under a lock.
         */
        val instance: InAppMessageManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::InAppMessageManager)
    }

    /**
     * A test campaign skips the lookup, tracking and trigger recording and returns the given id
     * with an empty name. Otherwise a campaign id missing from the repository yields null, so the
     * caller notifies no listeners.
     */
    private fun trackAndBuildCampaign(isTest: Boolean, campaignId: Long, eventName: String, recordTrigger: Boolean): InAppCampaign? {
        if (isTest) {
            return InAppCampaign(campaignId, "")
        } else {
            return repository.getCampaign(campaignId)?.let { campaignEntity ->
                if (recordTrigger && campaignEntity.rh > 0) {
                    // Runs on the single background thread and only when recordTrigger is set
                    // (from handleShown) and rh is positive. For example, rh 2 at 1,000,000
                    // seconds stores 1,007,200.
                    SingleThreadUtils.execute {
                        // rh is given in hours, the stored time is in seconds
                        CampaignManager.insert(campaignId, campaignEntity.rh * 60 * 60L + System.currentTimeMillis() / 1000L)
                    }
                }
                // If building or tracking the event fails, only a warning is logged and the
                // campaign is still returned.
                try {
                    val json = JSONObject()
                    json.put("#campaign_id", campaignEntity.campaignId.toString())
                    json.put("#campaign_name", campaignEntity.campaignName)
                    // Each optional id is sent only when it is non-null and nonzero, so a zero id
                    // leaves its key out of the event.
                    if (campaignEntity.journeyId != null && campaignEntity.journeyId!! != 0L) {
                        json.put("#journey_id", campaignEntity.journeyId?.toString())
                    }
                    if (campaignEntity.journeySubId != null && campaignEntity.journeySubId!! != 0L) {
                        json.put("#journey_sub_id", campaignEntity.journeySubId?.toString())
                    }
                    if (campaignEntity.triggerId != null && campaignEntity.triggerId!! != 0L) {
                        json.put("#trigger_id", campaignEntity.triggerId?.toString())
                    }
                    // Event properties carry the campaign id as a string plus whichever optional
                    // ids passed the checks above.
                    AnalyseManager.getInstance().trackInternal(eventName, json)
                } catch (e: Throwable) {
                    logW("InApp.InAppMessageManager trackInAppEvent failed: $eventName")
                }
                // Listeners receive only the id and name, not the full stored entity.
                return@let InAppCampaign(campaignEntity.campaignId, campaignEntity.campaignName)
            }
        }
    }

    /**
     * in-app custom action
     */
    private fun handleCustomAction(action: InAppAction) {
        logD("InApp.InAppMessageManager handleInAppCustomAction: ${action.customData}")
        // Custom data reaches listeners only through this UI-thread callback; the SDK itself
        // performs no action for it.
        ExecutorUtils.runOnUiThread {
            listeners.forEach { listener -> listener.handleInAppMessageCustomAction(action.customData) }
        }
    }

    /**
     * iam dismissed
     */
    fun handleDismissed(isTest: Boolean, campaignId: Long) {
        logD("InApp.InAppMessageManager onInAppMessageDismissed campaign id: $campaignId")
        // Cleared before the lookup, so the flag resets even when the campaign is unknown and no
        // listener is told.
        this.showing.set(false)
        // recordTrigger is false, so closing a message never stores a trigger time.
        trackAndBuildCampaign(isTest, campaignId, "#iam_closed", false)?.let { campaign ->
            ExecutorUtils.runOnUiThread {
                listeners.forEach { listener -> listener.onInAppMessageDismissed(campaign) }
            }
        }
    }

    /**
     * iam clicked
     */
    fun handleClicked(isTest: Boolean, campaignId: Long, data: JSONObject?) {
        logD("InApp.InAppMessageManager onInAppMessageClicked campaign id: $campaignId, data: $data")
        trackAndBuildCampaign(isTest, campaignId, "#iam_clicked", false)?.let { campaign ->
            val kvs = data?.optString("kvs")
            // A null data object gives actionType -1, which matches none of the branches below, so
            // only listeners hear of the click.
            val action: InAppAction = InAppAction.create(data)
            // Listener callbacks are queued to the UI thread, while the action branches below run
            // right away on the calling thread.
            ExecutorUtils.runOnUiThread {
                listeners.forEach { listener -> listener.onInAppMessageClicked(campaign, action) }
            }
            val actionType = action.actionType
            // The action type is compared with EmPush.ActionType values. Deeplink, open-app and
            // navigate actions use the current activity and pass along the raw kvs string.
            if (actionType == EmPush.ActionType.ACTION_CUSTOM.value) {
                handleCustomAction(action)
            } else if (actionType == EmPush.ActionType.ACTION_DEEPLINK.value) {
                PushNotificationHandler.instance.openDeeplink(ContextUtils.getActivity(), action.url, kvs)
            } else if (actionType == EmPush.ActionType.ACTION_OPEN_APP.value) {
                PushNotificationHandler.instance.openApp(ContextUtils.getActivity(), kvs)
            } else if (actionType == EmPush.ActionType.ACTION_NAVIGATE.value) {
                PushNotificationHandler.instance.openActivityByClass(ContextUtils.getActivity(), action.url, kvs)
            } else if (actionType == EmPush.ActionType.ACTION_NAVIGATE_NOTIFICATION_SETTINGS.value) {
                // Opens the notification settings screen.
                NotificationPermissionHandler.openSettings()
            }
        }
    }

    /**
     * iam shown
     */
    fun handleShown(isTest: Boolean, campaignId: Long) {
        logD("InApp.InAppMessageManager onInAppMessageShown campaign id: $campaignId")
        // Set before the lookup, so the flag is true even if the campaign cannot be found.
        this.showing.set(true)
        // Only showing passes recordTrigger as true, so the rh trigger time is stored at display.
        trackAndBuildCampaign(isTest, campaignId, "#iam_shown", true)?.let { campaign ->
            // update the stored display counters of this campaign; a test message (a preview)
            // counts toward no cap, so it leaves them as they are
            if (!isTest) try {
                // A missing record starts from a fresh one. For example, showCount 5 with
                // dayShowCount 3 last shown yesterday becomes 6 and 1; shown earlier today it
                // becomes 6 and 4.
                val record = InAppCapUtils.accessor.loadInAppData(campaignId) ?: CampaignData()
                record.campaignId = campaignId
                record.showCount++
                if (InAppCapUtils.accessor.isSameDay(record.lastShowTime)) {
                    record.dayShowCount++
                } else {
                    record.dayShowCount = 1
                }
                record.lastShowTime = System.currentTimeMillis()
                val json = JSONObject()
                json.put("campaignId", record.campaignId)
                json.put("showCount", record.showCount)
                json.put("lastShowTime", record.lastShowTime)
                json.put("dayShowCount", record.dayShowCount)
                // Stores the per-campaign record as JSON under a key built from the id. The global
                // last-show time and the total show counter are updated next.
                SPUtils.putString("iam_campaign_info_$campaignId", json.toString())
                SPUtils.putLong("iam_last_show", System.currentTimeMillis())
                SPUtils.putInt("iam_show_count", SPUtils.getInt("iam_show_count", 0) + 1)
            } catch (e: Throwable) {
            }
            ExecutorUtils.runOnUiThread {
                listeners.forEach { listener -> listener.onInAppMessageShown(campaign) }
            }
        }
    }

    /**
     * trigger iam display
     *
     * @param eid event name
     * @param properties event properties
     * @param event the whole event as JSON
     */
    override fun showInAppIfPossible(eid: String?, properties: JSONObject?, event: JSONObject?) {
        // Returns before any matching or network request when in-app messages are disabled.
        if (!enabled) {
            logD("InApp.InAppMessageManager show in app return, in app message is not enabled, eid: $eid")
            return
        }
        try {
            // A null or empty event name ends the call silently.
            if (eid != null && eid.isNotEmpty()) {
                val initConfig = InitManager.getInstance().initConfig
                // Needs an init config with a non-empty in-app config; the config is applied again
                // on every call together with its remote-cache flag.
                if (initConfig != null && !initConfig.iamConfig.isNullOrEmpty()) {
                    repository.loadConfig(initConfig.iamConfig, initConfig.isRemoteCache)
                    val triggerCampaigns = repository.getTriggerCampaigns(eid, properties)
                    if (triggerCampaigns.isEmpty()) {
                        logD("InApp.InAppRepository triggerInApp return, event name $eid  triggerCampaigns is empty")
                    } else {
                        // All matched ids go out in one request, for example 12 and 34 as "12,34".
                        // The response is a single action, or null, in which case nothing is
                        // shown.
                        val campaignIds = triggerCampaigns.map { it.campaignId }.joinToString(",")
                        val action = InAppNetwork.api.postEvent(campaignIds, event)
                        if (action != null) {
                            val campaigns = repository.campaignStore.campaigns
                            if (campaigns != null && campaigns.isNotEmpty()) {
                                // The cached campaign is looked up by the action's id. Copying the
                                // journey and trigger ids here lets later shown, clicked and
                                // closed events include them.
                                val campaign = campaigns[action.id]
                                if (campaign != null) {
                                    campaign.journeyId = action.journeyId
                                }
                                if (campaign != null) {
                                    campaign.journeySubId = action.journeySubId
                                }
                                if (campaign != null) {
                                    campaign.triggerId = action.triggerId
                                }
                            }
                            // The action is shown even when no cached campaign matches its id.
                            InAppWebController.showMessage(false, action)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure in matching, the request or launching is logged here and never reaches
            // the caller.
            ErrorLogger.logError(e, StringBuilder().append("InApp.InAppRepository").append(" showInAppIfPossible error: "))
        }
    }

}
