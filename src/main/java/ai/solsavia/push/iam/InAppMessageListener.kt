/*
 * Told about in-app messages, on the main thread. Override what you need.
 */
package ai.solsavia.push.iam

import ai.solsavia.push.iam.model.InAppAction
import ai.solsavia.push.iam.model.InAppCampaign
import androidx.annotation.Keep

@Keep
open class InAppMessageListener {
    open fun onInAppMessageShown(campaign: InAppCampaign) {}

    open fun onInAppMessageDismissed(campaign: InAppCampaign) {}

    open fun onInAppMessageClicked(campaign: InAppCampaign, action: InAppAction) {}

    open fun handleInAppMessageCustomAction(args: Map<String, Any?>?) {}
}
