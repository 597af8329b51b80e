/*
 * Offers a tracked event to the in-app message module, which may show a message for it.
 */
package ai.solsavia.analyse.core.iam

import org.json.JSONObject

interface InAppHandler {
    fun showInAppIfPossible(eventName: String?, props: JSONObject?, event: JSONObject?)
}
