/*
 * Holds one in-app campaign's settings as constructor values plus three mutable journey and
 * trigger ids, with value-based equality so two entities with the same fields compare and hash as
 * equal. equals, hashCode and toString all cover the same fourteen properties, so a property added
 * later must go into all three to keep equal objects hashing alike.
 */
package app.analytics

import org.json.JSONArray

/**
 * 活动数据实体
 */
class InAppCampaignEntity(
    val campaignId: Long,
    val campaignName: String?,
    val displayCap: Int,
    val delay: Int,
    val iggd: Int,
    val eid: String,
    /**
     * 优先级
     */
    val prio: Int,
    val fo: String?, val fs: JSONArray?,
    val rh: Int,
    val iggdnd: Int,
    journeyIdParam: Long? = null, journeySubIdParam: Long? = null, triggerIdParam: Long? = null
) {
    /**
     * These three start as the constructor's values and can be reassigned; since equals and
     * hashCode read them, changing one while the entity is a key in a hash-based map or set leaves
     * it filed under its old hash.
     */
    var journeyId: Long? = journeyIdParam
    var journeySubId: Long? = journeySubIdParam
    var triggerId: Long? = triggerIdParam

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InAppCampaignEntity) return false

        if (campaignId != other.campaignId) return false
        if (campaignName != other.campaignName) return false
        if (displayCap != other.displayCap) return false
        if (delay != other.delay) return false
        if (iggd != other.iggd) return false
        if (eid != other.eid) return false
        if (prio != other.prio) return false
        if (fo != other.fo) return false
        if (fs?.toString() != other.fs?.toString()) return false
        if (rh != other.rh) return false
        if (iggdnd != other.iggdnd) return false
        if (journeyId != other.journeyId) return false
        if (journeySubId != other.journeySubId) return false
        if (triggerId != other.triggerId) return false

        return true
    }

    /**
     * Combines fields in the same order as equals with the usual 31 multiplier, using 0 for a null
     * reference.
     */
    override fun hashCode(): Int {
        var result = campaignId.hashCode()
        result = 31 * result + (campaignName?.hashCode() ?: 0)
        result = 31 * result + displayCap
        result = 31 * result + delay
        result = 31 * result + iggd
        result = 31 * result + eid.hashCode()
        result = 31 * result + prio
        result = 31 * result + (fo?.hashCode() ?: 0)
        result = 31 * result + (fs?.toString()?.hashCode() ?: 0)
        result = 31 * result + rh
        result = 31 * result + iggdnd
        result = 31 * result + (journeyId?.hashCode() ?: 0)
        result = 31 * result + (journeySubId?.hashCode() ?: 0)
        result = 31 * result + (triggerId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "InAppCampaignEntity(id=$campaignId, name=$campaignName, dCap=$displayCap, delay=$delay, iggd=$iggd, eid=$eid, prio=$prio, fo=$fo, fs=$fs, rh=$rh, iggdnd=$iggdnd, journeyId=$journeyId, journeySubId=$journeySubId, triggerId=$triggerId)"
    }
}
