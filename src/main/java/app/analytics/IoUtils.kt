/*
 * Copies one stream into another through one shared Copier, closing both streams when the copy
 * ends or fails.
 */
package app.analytics

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object IoUtils {
    internal val instance: Copier = Copier()

    internal class Copier {
        @Throws(IOException::class)
        fun copy(input: InputStream, output: OutputStream) {
            // use closes output first, then input, even when read or write throws; the IOException
            // still reaches the caller.
            input.use { ins ->
                output.use { outs ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val len = ins.read(buffer)
                        // read returns -1 only at end of stream; a read of zero bytes just loops
                        // again.
                        if (len == -1) break
                        outs.write(buffer, 0, len)
                    }
                }
            }
        }
    }

    val className: String = IoUtils::class.java.simpleName
}
