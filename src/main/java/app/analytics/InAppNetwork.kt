/*
 * Sends a single event to the in-app messaging endpoint and turns the server's reply into an
 * InAppDetail describing what to show. postEvent builds the request body, gzips it and posts it.
 * parseResponse then accepts only a 200 reply, unzips it if needed and maps its JSON fields,
 * including numeric animation codes, into the detail object. Every failure path ends in null
 * rather than an exception.
 */
package app.analytics

import ai.solsavia.analyse.core.RequestBuilder
import ai.solsavia.analyse.core.SDKConfiguration
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.Gzip
import ai.solsavia.common.utils.http.BaseRequest
import ai.solsavia.common.utils.http.HttpResponse
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

object InAppNetwork {

    val api = InAppApi()

    class InAppApi internal constructor() {

        // Unknown codes fall back to NONE, and so does a null code, which occurs when the reply
        // has no "anim" object.
        private fun Int?.toAnimationType(): TransitionType {
            return when (this) {
                0 -> TransitionType.NONE
                1 -> TransitionType.SLIDE_UP
                2 -> TransitionType.SLIDE_DOWN
                3 -> TransitionType.SLIDE_LEFT
                4 -> TransitionType.SLIDE_RIGHT
                5 -> TransitionType.FADE_IN_OUT
                else -> TransitionType.NONE
            }
        }

        fun parseResponse(response: HttpResponse?): InAppDetail? {
            if (response == null) {
                logW("InApp request server handleResponse error: response is empty")
                return null
            }
            if (response.code == 200) {
                logW("InApp request nc server success")
                val resp = response.response ?: return null
                // A null result from unGzip throws here, as does malformed JSON on the next line;
                // the catch in postEvent turns both into null.
                val body = if (Gzip.isGzip(resp)) String(Gzip.unGzip(resp)!!, StandardCharsets.UTF_8) else String(resp, StandardCharsets.UTF_8)
                val result = JSONObject(body)
                val inAppAnims = result.optJSONObject("anim")
                val typeIn = inAppAnims?.optInt("in")
                val typeOut = inAppAnims?.optInt("out")

                // Absent fields take the opt defaults: 0 for numbers and an empty string for
                // "base" and "html".
                return InAppDetail(
                    result.optLong("id"),
                    result.optInt("type"),
                    result.optString("base"),
                    result.optString("html"),
                    result.optInt("delay"),
                    InAppDetail.InAppAnimation(typeIn.toAnimationType(), typeOut.toAnimationType()),
                    result.optLong("journey_id"), result.optLong("journey_sub_id"), result.optLong("trigger_id")
                ).apply {
                    // For any type other than 0, position and margin are not set here.
                    if (type == 0) {
                        position = result.optInt("pos")
                        margin = result.optInt("margin")
                    }
                }
            } else
                logW("InApp request server handleResponse error: ${response.code}")
            return null
        }

        fun postEvent(campaignIds: String,event: JSONObject?): InAppDetail? {
            return try {
                val events = JSONArray()
                events.put(event)
                val request = RequestBuilder.buildBaseRequestFields()
                request.put("events", events)

                // campaignIds goes into the query string exactly as passed, with no encoding.
                val url = "${SDKConfiguration.getHost()}/iam/nc?id=$campaignIds"
                val resp = BaseRequest.postWithException(url, RequestBuilder.headers, Gzip.inGzip(request.toString().toByteArray(StandardCharsets.UTF_8)))
                parseResponse(resp)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        }
    }
}
