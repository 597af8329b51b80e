/*
 * Carries a campaign's id and name to in-app listeners.
 */
package ai.solsavia.push.iam.model

import androidx.annotation.Keep

@Keep
data class InAppCampaign(val campaignId: Long, val campaignName: String? = "")
