/*
 * Acts as an uncaught exception handler that turns a crash into one formatted string and hands it
 * to every registered CrashListener. It then waits a second before passing the exception on to the
 * handler stored in defaultHandler. The stack trace formatter walks the cause chain, replaces line
 * breaks with "<br>" and caps the text at 8192 characters.
 */
package app.analytics

import ai.solsavia.common.BaseConstants
import ai.solsavia.common.log.logW
import android.text.TextUtils
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.UndeclaredThrowableException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

internal class CrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * Interface to implement to receive crash signal
     */
    internal interface CrashListener {
        fun onCrash(message: String?)
    }

    /**
     * Copy-on-write lets listeners be added or removed from other threads while a crash is being
     * reported, without a ConcurrentModificationException.
     */
    val listeners: MutableList<CrashListener> = CopyOnWriteArrayList()

    private fun notifyListeners(e: Throwable) {
        try {
            var crashMessage = formatter.getStackTraceString(e)
            if (TextUtils.isEmpty(crashMessage))
                return
            // Listeners receive the prefixed text, for example "1.4.2:
            // java.lang.IllegalStateException: ...<br>...".
            crashMessage = "${BaseConstants.SDK_VERSION}: $crashMessage"
            if (listeners.isNotEmpty())
                for (listener in listeners) {
                    listener.onCrash(crashMessage)
                }
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("CrashUtils saveThrowable error: "))
        }
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try {
            // An UndeclaredThrowableException is not reported to listeners, but is still forwarded
            // to the default handler.
            if (ex !is UndeclaredThrowableException) notifyListeners(ex)
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                logW("CrashUtils InterruptedException")
            }
            // 再交给默认的异常处理器处理
            val defaultHandler = defaultHandler
            // Skipping this handler and any other CrashHandler keeps a crash from being passed
            // back into the same reporting path.
            if (defaultHandler != null
                && defaultHandler !== this
                && defaultHandler !is CrashHandler
            ) defaultHandler.uncaughtException(thread, ex)
        } catch (t: Throwable) {
            ErrorLogger.logError(t, StringBuilder("CrashUtils uncaughtException error: "))
        }
    }

    private class StackTraceFormatter {

        fun getStackTraceString(error: Throwable?): String {
            return error?.let { throwable ->
                try {
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    var t: Throwable? = throwable
                    // Each link in the cause chain is printed in turn until cause is null.
                    do {
                        t!!.printStackTrace(pw)
                        t = t.cause
                    } while (t != null)
                    pw.close()
                    var s = sw.toString().replace("(\r\n|\n\r|\n|\r)".toRegex(), "<br>")
                    if ((s).length > 8192)
                        s = s.substring(0, 8192)
                    s
                } catch (t: Throwable) {
                    ErrorLogger.logError(t, StringBuilder("CrashUtils getStackTraceString error: "))
                    // This returns from getStackTraceString itself, so the caller gets an empty
                    // string and notifies no listener.
                    return ""
                }
            } ?: ""
        }
    }

    companion object {
        private val formatter = StackTraceFormatter()
        var defaultHandler: Thread.UncaughtExceptionHandler? = null
        val installed = AtomicBoolean(false)
        /**
         * Lazy instance singleton
         */
        val instance: Lazy<CrashHandler> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CrashHandler() }
    }
}
