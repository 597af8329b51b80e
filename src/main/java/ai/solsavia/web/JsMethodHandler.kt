/*
 * Handles one method that a page calls through BaseJsBridge.executeM, and answers the page's
 * callback cbName.
 */
package ai.solsavia.web

import org.json.JSONObject

fun interface JsMethodHandler {
    fun handle(controller: BaseWebController?, value: JSONObject?, cbName: String?)
}
