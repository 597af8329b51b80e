/*
 * Keeps the in-app campaign configuration and decides which campaigns an event may trigger.
 * loadConfig parses JSON into the campaignStore: global delay in minutes, an opt-out set, and
 * event-triggered campaigns keyed by id. getTriggerCampaigns filters those by event id, then
 * frequency caps through canShowCampaign, then attribute conditions through evaluateTrigger.
 * requestPreview fetches a single message on a background executor and opens it as a preview.
 */
package app.analytics

import ai.solsavia.analyse.core.RequestBuilder
import ai.solsavia.analyse.core.SDKConfiguration
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.ExecutorUtils
import ai.solsavia.common.utils.SPUtils
import ai.solsavia.common.utils.http.BaseRequest
import ai.solsavia.common.utils.isNullOrEmpty
import androidx.annotation.WorkerThread
import org.json.JSONArray
import org.json.JSONObject

internal class InAppRepository {

    val campaignStore = InAppConfigEntity()
    /**
     * Set after any load that reaches the end of loadConfig; once set, later non-server loads are
     * ignored.
     */
    var hasLoadedConfig = false

    companion object {
        private fun showPreview(repo: InAppRepository, previewInAppId: String) {
            logD("InApp.InAppRepository showPreviewInApp: $previewInAppId, current activity: ${ContextUtils.getActivity()}")
            // Any request or parse error leaves detail null, and then nothing is opened.
            val detail = try {
                InAppNetwork.api.parseResponse(
                    BaseRequest.get(
                        SDKConfiguration.getHost() + "/iam/preview?id=" + previewInAppId,
                        RequestBuilder.headers,
                        true
                    )
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
            if (detail != null) {
                InAppWebController.showMessage(
                    isTestCampaign = true,
                    iamMessage = detail
                )
            }
        }
    }

    @Synchronized
    fun loadConfig(data: JSONObject?, fromServer: Boolean) {
        if (data.isNullOrEmpty()) {
            return
        }
        if (data!!.length() == 0) {
            return
        }
        // Server config after server config is ignored, local after any completed load is ignored,
        // and server after local replaces it.
        if (fromServer && campaignStore.fromRemote) {
            logD("InApp.InAppRepository loadConfig return, load remote config already")
            return
        }
        if (!fromServer && hasLoadedConfig) {
            return
        }
        // A missing delay reads as 0, which turns the global gap between shows off.
        campaignStore.delay = data.optInt("delay")
        // The opt-out set is replaced only when dndp is present and non-empty; empty strings are
        // dropped, and otherwise the previous set stays.
        data.optJSONArray("dndp")?.run {
            if (isNullOrEmpty()) {
                return@run
            }
            val optOut = mutableSetOf<String>()
            (0 until length()).map {
                val screenName = optString(it)
                if (screenName.isNotEmpty()) {
                    optOut.add(screenName)
                }
            }
            campaignStore.inAppOptOut = optOut
        }
        (data.optJSONArray("cs") ?: return).run {
            val list = mutableListOf<InAppCampaignEntity>()
            (0 until length()).map {
                val jo = optJSONObject(it)
                val campaign =
                    if (jo == null) {
                        null
                    } else {
                        val eid = jo.optString("eid")
                        if (eid.isEmpty()) {
                            // Entries without an event id are skipped, as are non-object entries.
                            null  // current only support event trigger
                        } else {
                            InAppCampaignEntity(
                                campaignId = jo.optLong("id"),
                                campaignName = jo.optString("name"),
                                displayCap = jo.optInt("dCap"),
                                delay = jo.optInt("delay"),
                                iggd = jo.optInt("iggd"),
                                eid = eid,
                                prio = jo.optInt("prio"),
                                fo = jo.optString("fo"),
                                fs = jo.optJSONArray("fs"),
                                rh = jo.optInt("rh"),
                                iggdnd = jo.optInt("iggdnd")
                            )
                        }
                    }
                if (campaign != null) {
                    list.add(campaign)
                }
            }
            // associateBy keeps the last campaign when two share an id.
            campaignStore.campaigns = list.associateBy { it.campaignId }.toMutableMap()
        }
        campaignStore.fromRemote = fromServer
        hasLoadedConfig = true
    }

    fun getCampaign(id: Long): InAppCampaignEntity? {
        val campaign = campaignStore.campaigns?.get(id)
        if (campaign == null) {
            logD("InApp.InAppRepository can show campaign for $id failed, campaign not found")
        }
        return campaign
    }

    fun canShowCampaign(campaign: InAppCampaignEntity): Boolean {
        val globalDelay = campaignStore.delay
        var canShow = false
        // iggd equal to 1 skips the global gap and checks only the campaign's own cap.
        if (campaign.iggd == 1) {
            logD("InApp.CapUtils check can show campaign ${campaign.campaignId}, ignore global delay, check campaign cap")
            canShow = InAppCapUtils.accessor.canShowCampaign(campaign)
        } else {
            val lastShow = SPUtils.getLong("iam_last_show", 0L)
            logD("InApp.CapUtils check can show campaign ${campaign.campaignId} global cap delay: $globalDelay minutes, last show time: $lastShow")
            // With a delay of 5 the window is 300000 ms, so a show 4 minutes ago blocks; lastShow
            // defaults to 0, so with no recorded show the gap always passes.
            if (System.currentTimeMillis() - lastShow <= globalDelay * 60 * 1000L) {
                logW("InApp.CapUtils check can show campaign ${campaign.campaignId} global cap false, try later after $globalDelay minutes")
            } else {
                canShow = InAppCapUtils.accessor.canShowCampaign(campaign)
            }
        }
        logD("InApp.InAppRepository can show in app message for campaignId: ${campaign.campaignId}, name: ${campaign.campaignName}, canShow: $canShow")
        return canShow
    }

    @WorkerThread
    fun getTriggerCampaigns(eid: String, attr: JSONObject?): List<InAppCampaignEntity> {
        return try {
            val campaignsMap = campaignStore.campaigns
            if (campaignsMap.isNullOrEmpty()) {
                logD("InApp.InAppRepository getTriggerCampaigns for $eid return: campaigns is empty")
                return emptyList()
            }
            // Conditions short-circuit: the event id is matched first, caps are checked only for
            // matching campaigns, and attribute conditions only when caps allow.
            campaignsMap.values.filter {
                it.eid == eid
                        && canShowCampaign(it)
                        && (it.fs.isNullOrEmpty() || evaluateTrigger(eid, it.fo, it.fs, attr))
            }.toList()
        } catch (e: Throwable) {
            logW("InApp.InAppRepository getTriggerCampaigns for $eid error: ${e.message}")
            emptyList()
        }
    }

    fun evaluateTrigger(
        eid: String?,
        fo: String?,
        fs: JSONArray?,
        attr: JSONObject?
    ): Boolean {
        return try {
            logD("InApp.InAppRepository evaluateTriggerCondition() : FilterOperator: $fo, Attribute for evaluation: $attr")
            // A campaign with no filter conditions always matches.
            if (fs.isNullOrEmpty()) {
                return true
            }
            ConditionEvaluator.evaluator.evaluate(eid ?: "", fo, fs, attr)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, StringBuilder("InApp.InAppRepository evaluateTriggerCondition() : Error while evaluating condition: $fs, "))
            // An evaluation error counts as not matching, so that campaign is not triggered.
            false
        }
    }

    fun requestPreview(previewId: String) {
        // The network fetch in showPreview runs on the executor, so this call returns at once.
        ExecutorUtils.execute { showPreview(this, previewId) }
    }
}
