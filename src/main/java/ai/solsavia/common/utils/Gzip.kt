/*
 * Compresses and decompresses whole byte arrays in memory with the JDK GZIP streams, and checks a
 * cheap two-byte header. Both conversion methods return from inside their use blocks on success.
 * Falling out of runCatching therefore means an error was logged through ErrorLogger, and the
 * method returns null.
 */
package ai.solsavia.common.utils

import app.analytics.ErrorLogger
import androidx.annotation.Keep
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@Keep
internal class Gzip private constructor() {

    @Keep
    companion object {

        @JvmStatic
        fun inGzip(data: ByteArray): ByteArray? {
            runCatching {
                java.io.ByteArrayOutputStream().use { byteOut ->
                    GZIPOutputStream(byteOut).use { gzip ->
                        gzip.write(data)
                    }
                    // The inner gzip stream is already closed at this point, which writes the GZIP
                    // trailer; reading byteOut before that close would give truncated output.
                    return byteOut.toByteArray()
                }
            }.onFailure {
                ErrorLogger.logError(it, StringBuilder().append("j").append(" inGZip failed: "))
            }
            return null
        }

        @JvmStatic
        fun isGzip(data: ByteArray): Boolean {
            if (data.size < 2) {
                return false
            }
            // GZIP magic header 0x1f8b
            val head = data[0].toInt() and 0xff shl 8 or
                    (data[1].toInt() and 0xff)
            // Bytes are signed, so each one is masked with 0xff first: 0x1f and 0x8b give (0x1f
            // shl 8) or 0x8b = 0x1f8b, whereas an unmasked 0x8b would become 0xffffff8b.
            if (head == 0x1f8b) {
                return true
            }

            return false
        }

        @JvmStatic
        fun unGzip(data: ByteArray): ByteArray? {
            if (data.isEmpty()) {
                return null
            }
            // Input that is not GZIP makes GZIPInputStream throw here, so it returns null just as
            // a corrupt stream does.
            runCatching {
                java.io.ByteArrayInputStream(data).use { bis ->
                    GZIPInputStream(bis).use { inflater ->
                        java.io.ByteArrayOutputStream().use { bos ->
                            inflater.copyTo(bos)
                            return bos.toByteArray()
                        }
                    }
                }
            }.onFailure {
                ErrorLogger.logError(it, StringBuilder().append("j").append(" unGZip failed: "))
            }
            return null
        }
    }
}
