/*
 * Static helpers that send work to one of two shared targets held by TaskExecutor. The nullable
 * background executor serves execute and the three schedule methods. The main-thread handler
 * serves postDelayed, runOnUiThread and the two removal methods. Every executor call goes through
 * a safe call, so while TaskExecutor.executor is null the runnable is silently dropped and execute
 * returns null instead of Unit.
 */
package ai.solsavia.common.utils

import app.analytics.TaskExecutor
import android.os.Looper
import androidx.annotation.Keep
import java.util.concurrent.TimeUnit

@Keep
internal class ExecutorUtils private constructor() {

    @Keep
    companion object {

        @JvmStatic
        fun execute(runnable: Runnable?): Unit? {
            // Returns Unit when the runnable reaches the executor and null when no executor
            // exists, so callers can tell the two cases apart.
            return TaskExecutor.executor?.execute(runnable)
        }

        @JvmStatic
        fun isMainThread(): Boolean {
            return Looper.getMainLooper().thread == Thread.currentThread()
        }

        @JvmStatic
        fun postDelayed(runnable: Runnable, delayedTime: Long) {
            TaskExecutor.mainHandler.postDelayed(
                runnable,
                delayedTime
            )
        }

        @JvmStatic
        fun removeCallbacksAndMessages() {
            // Passing null clears every pending runnable and message on the shared main handler,
            // including ones posted by other callers.
            TaskExecutor.mainHandler.removeCallbacksAndMessages(null)
        }

        @JvmStatic
        fun removeRunnable(runnable: Runnable?) {
            if (runnable != null) TaskExecutor.mainHandler.removeCallbacks(
                runnable
            )
        }

        @JvmStatic
        fun runOnUiThread(runnable: Runnable) {
            // Already on the main looper, the runnable runs synchronously and finishes before this
            // returns; from any other thread it is only queued.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run()
            } else {
                TaskExecutor.mainHandler.post(runnable)
            }
        }

        @JvmStatic
        fun schedule(runnable: Runnable?, delayedTime: Long, timeUnit: TimeUnit) {
            TaskExecutor.executor
                ?.schedule(runnable, delayedTime, timeUnit)
        }

        @JvmStatic
        fun scheduleAtFixedRate(
            runnable: Runnable?,
            initialDelay: Long,
            period: Long,
            timeUnit: TimeUnit
        ) {
            TaskExecutor.executor
                ?.scheduleAtFixedRate(runnable, initialDelay, period, timeUnit)
        }

        @JvmStatic
        fun scheduleWithFixedDelay(
            runnable: Runnable?,
            initialDelay: Long,
            delay: Long,
            timeUnit: TimeUnit
        ) {
            TaskExecutor.executor
                ?.scheduleWithFixedDelay(runnable, initialDelay, delay, timeUnit)
        }
    }
}
