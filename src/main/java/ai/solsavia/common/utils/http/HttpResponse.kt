/*
 * What HttpUtils.readResponse read: the status code, the headers, and either the body of a 200
 * reply (response) or the text of any other reply (msg).
 */
package ai.solsavia.common.utils.http

class HttpResponse(val code: Int) {
    var headers: Map<String, String?>? = null
    var response: ByteArray? = null
    var msg: String? = null
}
