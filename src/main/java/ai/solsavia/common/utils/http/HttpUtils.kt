/*
 * Opens, configures, reads and releases HttpURLConnection requests for the SDK's network calls. A
 * caller gets a connection from openConnection and applies headers with setRequestHeaders. It then
 * calls readResponse, which blocks on the status code and collects the headers and, if asked, the
 * body, and it releases the connection with disconnectQuietly. Connections bypass any system proxy
 * except in dev debug builds.
 */
package ai.solsavia.common.utils.http

import ai.solsavia.common.log.LogSettingsKt.isDevDebugEnabled
import ai.solsavia.common.utils.ConvertUtils
import ai.solsavia.common.utils.IOUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

class HttpUtils {

    companion object ConnectionHelper {
        fun setRequestHeaders(connection: HttpURLConnection, requestHeaders: Map<String, String?>?) {
            // A null map sets no headers, and each entry goes to setRequestProperty as it is, null
            // values included.
            requestHeaders?.forEach {
                connection.setRequestProperty(it.key, it.value)
            }
        }

        fun openConnection(url: String): HttpURLConnection {
            val u = URL(url)
            // Only dev debug builds go through the system proxy
            val con = if (isDevDebugEnabled()) {
                u.openConnection()
            } else {
                u.openConnection(Proxy.NO_PROXY)
            }
            // Ten seconds to connect and thirty to wait on a read; going past either makes the
            // connection's I/O calls throw SocketTimeoutException.
            con.connectTimeout = 10_000
            con.readTimeout = 30_000
            // The cast throws ClassCastException for URLs whose scheme is not http or https.
            return con as HttpURLConnection
        }

        fun disconnectQuietly(connection: HttpURLConnection?) {
            // runCatching swallows any exception from disconnect, so the caller never sees one.
            connection?.runCatching { disconnect() }
        }

        fun readResponse(connection: HttpURLConnection, needBody: Boolean): HttpResponse {
            val code = connection.responseCode
            val httpResponse = HttpResponse(code)
            httpResponse.headers = ConvertUtils.convertHeaderToMap(connection.headerFields)
            if (needBody) {
                // A length of -1 means the server gave none, so the buffer starts at 1024 bytes
                // instead.
                val contentLength = connection.contentLength.takeIf { it != -1 }
                val responseStream = try {
                    connection.inputStream
                } catch (e: IOException) {
                    // For status codes of 400 and above, inputStream throws, so the error body is
                    // read from errorStream instead.
                    connection.errorStream
                }
                val bos = ByteArrayOutputStream(contentLength ?: 1024)
                responseStream.use {
                    IOUtils.copy(it, bos)
                }
                bos.close()
                val body = bos.toByteArray()
                // Only exactly 200 counts as success. A 201 or 404 body, for example, is decoded
                // as UTF-8 text into msg, and response stays unset.
                if (code == 200) {
                    httpResponse.response = body
                } else {
                    httpResponse.msg = String(body ?: "".toByteArray(), Charsets.UTF_8)
                }
            }

            return httpResponse
        }
    }

}
