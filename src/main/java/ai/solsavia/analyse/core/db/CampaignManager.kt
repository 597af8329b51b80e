/*
 * Stores campaign ids with an expiry time in seconds through the shared EventWriter's database
 * adapter, and reads back the ones still active at the current second. Both calls lock on the
 * adapter itself, so reads and inserts from different worker threads never run at the same time as
 * each other or as other code that holds the same lock.
 */
package ai.solsavia.analyse.core.db

import ai.solsavia.common.log.logW

import androidx.annotation.Keep
import androidx.annotation.WorkerThread

@Keep
class CampaignManager {

    @Keep
    companion object {

        @WorkerThread
        @JvmStatic
        fun getValidCampaigns(): List<Long> {
            val eventWriter = EventWriter.get()
            // Seconds, not milliseconds, because insert checks expireTime against the clock on the
            // same seconds scale.
            val timeStamp: Long = System.currentTimeMillis() / 1000
            synchronized(eventWriter.database) {
                return eventWriter.database.getActiveCampaignIds(timeStamp) ?: emptyList()
            }
        }

        @WorkerThread
        @JvmStatic
        fun insert(campaignId: Long?, expireTime: Long?) {
            // Null, zero or negative ids and expiry times are rejected with a warning, and nothing
            // is stored.
            if (campaignId == null || campaignId <= 0 || expireTime == null || expireTime <= 0) {
                logW("CampaignManager Error inserting campaign: invalid campaignId: $campaignId")
                return
            }
            val currTime = System.currentTimeMillis() / 1000
            // An expiry equal to the current second still passes: expireTime 1000 at 1000 is
            // stored, and 999 is rejected.
            if (expireTime < currTime) {
                logW("CampaignManager Error inserting campaign: campaign expired: $campaignId, expire time: $expireTime, curr time: $currTime")
                return
            }
            val eventWriter: EventWriter = EventWriter.get()
            synchronized(eventWriter.database) {
                eventWriter.database.insertCampaign(campaignId, expireTime)
            }
        }
    }
}
