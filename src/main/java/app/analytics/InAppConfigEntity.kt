/*
 * In-app settings: remote flag, delay, opt-out names and campaigns by id.
 */
package app.analytics

data class InAppConfigEntity(
    var fromRemote: Boolean = false,
    var delay: Int = 0,
    var inAppOptOut: MutableSet<String>? = null,
    var campaigns: MutableMap<Long, InAppCampaignEntity>? = null
)
