/*
 * Plain GET and POST requests over HttpUtils. Errors reach the caller as exceptions.
 */
package ai.solsavia.common.utils.http

import java.io.IOException

class BaseRequest private constructor() {

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun get(url: String, headers: Map<String, String?>?, needBody: Boolean): HttpResponse {
            val connection = HttpUtils.openConnection(url)
            try {
                HttpUtils.setRequestHeaders(connection, headers)
                // disconnectQuietly runs in finally whether readResponse returns or throws, so an
                // exception still reaches the caller after the connection is closed.
                return HttpUtils.readResponse(connection, needBody)
            } finally {
                HttpUtils.disconnectQuietly(connection)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun postWithException(url: String, headers: Map<String, String?>?, body: ByteArray?): HttpResponse {
            val connection = HttpUtils.openConnection(url)
            try {
                // The method is set first because HttpURLConnection refuses a method change once
                // the connection is made.
                connection.requestMethod = "POST"
                HttpUtils.setRequestHeaders(connection, headers)
                if (body != null) {
                    // doOutput must be on before outputStream is asked for; use closes the stream
                    // after the write, and a null body sends nothing.
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body) }
                }
                // POST always reads the body, unlike get, where the caller chooses.
                return HttpUtils.readResponse(connection, true)
            } finally {
                HttpUtils.disconnectQuietly(connection)
            }
        }
    }
}
