/*
 * Holds display counters for one campaign, with value equality over all four fields; every field
 * is mutable and defaults to zero.
 */
package app.analytics

class CampaignData(
    var campaignId: Long = 0,
    var showCount: Int = 0,
    var lastShowTime: Long = 0,
    var dayShowCount: Int = 0
) {
    /**
     * Two objects are equal only when the id, both counts and lastShowTime all match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CampaignData) return false
        if (this.campaignId != other.campaignId) return false
        if (this.showCount != other.showCount) return false
        if (this.lastShowTime != other.lastShowTime) return false
        if (this.dayShowCount != other.dayShowCount) return false
        return true
    }

    /**
     * Uses the same four fields as equals, so equal objects hash alike. Because the fields are
     * mutable, changing one after using the object as a set element or map key makes it impossible
     * to find there.
     */
    override fun hashCode(): Int {
        var result: Int = campaignId.hashCode()
        result = result * 31 + showCount
        result = result * 31 + lastShowTime.hashCode()
        result = result * 31 + dayShowCount
        return result
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // The printed label is InAppCampaignData, not the class name.
        sb.append("InAppCampaignData(campaignId=").append(campaignId)
            .append(", showCount=").append(showCount)
            .append(", lastShowTime=").append(lastShowTime)
            .append(", dayShowCount=").append(dayShowCount).append(')')
        return sb.toString()
    }
}
