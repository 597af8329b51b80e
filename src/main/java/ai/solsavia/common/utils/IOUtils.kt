/*
 * Small stream helpers: closing without errors, stream copying through IoUtils.copy, and reading a
 * whole file into a String. toString reads the bytes and decodes them in two separate runCatching
 * steps. A read failure gives null silently, while a decoding failure is logged.
 */
package ai.solsavia.common.utils

import ai.solsavia.common.log.logW
import app.analytics.IoUtils
import androidx.annotation.Keep
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Keep
internal class IOUtils private constructor() {

    @Keep
    companion object {

        @JvmStatic
        fun close(closeable: Closeable?) {
            // Any Throwable from close is swallowed, so callers never see close errors.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (_: Throwable) {
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copy(input: InputStream, output: OutputStream) {
            IoUtils.instance.copy(input, output)
        }

        @JvmStatic
        fun toString(file: File?): String? {
            // read the whole file into memory; null if it is missing or unreadable
            val stream = file?.takeIf { it.exists() }?.let {
                runCatching {
                    FileInputStream(it).use { input ->
                        ByteArrayOutputStream(1000).use { output ->
                            IoUtils.instance.copy(input, output)
                            // Returning the stream after use has closed it still works, because
                            // closing a ByteArrayOutputStream leaves its buffer readable; 1000 is
                            // only the starting capacity.
                            output
                        }
                    }
                }.getOrNull()
            }
            return stream?.use {
                runCatching { it.toString("UTF-8") }.getOrElse { e ->
                    logW(IoUtils.className + " load file error", e)
                    null
                }
            }
        }
    }
}
