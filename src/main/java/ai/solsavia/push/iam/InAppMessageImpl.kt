/*
 * The in-app module as the analytics core loads it: it hands each event on to the one
 * InAppMessageManager.
 */
package ai.solsavia.push.iam

import ai.solsavia.analyse.core.iam.InAppHandler
import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class InAppMessageImpl : InAppHandler {
    override fun showInAppIfPossible(eventName: String?, props: JSONObject?, event: JSONObject?) {
        InAppMessageManager.instance.showInAppIfPossible(eventName, props, event)
    }
}
