/*
 * Applies frequency caps to in-app campaigns using each campaign's stored display record.
 * canShowCampaign loads that record through loadInAppData. It refuses the campaign while the
 * minimum delay since the last showing has not passed, or once today's count has reached the daily
 * cap. isSameDay decides whether the stored count still belongs to today.
 */
package app.analytics

import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.SPUtils
import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

/**
 * 频控
 *  1、可设置重复展示的时间间隔(延迟时间)
 *  2、可设置同一天展现次数上限
 */
internal object InAppCapUtils {

    val accessor = CapUtilsAccessor()

    internal class CapUtilsAccessor {

        /**
         * 展现活动 Campaign 判断是否能展现
         */
        fun canShowCampaign(campaign: InAppCampaignEntity): Boolean {
            logD("InApp.CapUtils check can show campaign: $campaign")
            val inAppData: CampaignData = loadInAppData(campaign.campaignId) ?: return true // 没有展现记录，表示可以展现
            val currentTimeMillis = System.currentTimeMillis() // 当前时间
            // delay is in seconds. With delay 30 and the last showing 20 s ago, 20000 <= 30000, so
            // the campaign is refused; a delay of 0 or less skips the check.
            val lastShowTime = inAppData.lastShowTime // 上次展现时间
            // 时间间隔是否满足要求
            if (campaign.delay > 0 && currentTimeMillis - lastShowTime <= campaign.delay * 1000L) {
                logW("InApp.CapUtils can show campaign ${campaign.campaignId} cap false, try later after ${campaign.delay} seconds")
                return false
            }
            // 展现次数是否满足要求
            if (campaign.displayCap > 0 && isSameDay(lastShowTime)) { // 同一天
                val dayShowCount = inAppData.dayShowCount
                if (dayShowCount >= campaign.displayCap) {
                    logW("InApp.CapUtils can show campaign ${campaign.campaignId} cap false, campaign day cap: ${campaign.displayCap}, campaign day show count : $dayShowCount, try tomorrow")
                    return false
                }
            }
            return true
        }

        internal fun loadInAppData(campaignId: Long): CampaignData? {
            //加载数据
            val dataString = SPUtils.getString("iam_campaign_info_$campaignId", "")
            if (dataString.isNullOrEmpty()) {
                return null
            }
            //转对象
            var data: CampaignData? = null
            try {
                val item = JSONObject(dataString)
                data = CampaignData(
                    item.optLong("campaignId"),
                    item.optInt("showCount"),
                    item.optLong("lastShowTime"),
                    item.optInt("dayShowCount")
                )
            } catch (tr: Throwable) {
                logW("InAppData fromJson failed: $dataString")
                // 数据格式有问题，忽略
            }
            // Stays null when the JSON cannot be parsed, so a corrupt record also lets the
            // campaign show. Missing fields read as 0.
            return data
        }

        fun isSameDay(time: Long): Boolean {
            try {
                val date = Date(time)
                val today = Date()
                @SuppressLint("SimpleDateFormat")
                val format = SimpleDateFormat("yyyyMMdd")
                return format.format(date) == format.format(today)
            } catch (e: Throwable) {
                return false
            }
        }
    }
}
