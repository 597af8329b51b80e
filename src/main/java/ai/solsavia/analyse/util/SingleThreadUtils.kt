/*
 * Runs tasks one at a time, in the order given, on one shared background thread.
 */
package ai.solsavia.analyse.util

import androidx.annotation.Keep
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Keep
class SingleThreadUtils private constructor() {

    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "em-single-thread").apply { isDaemon = true }
        }

        @JvmStatic
        fun execute(runnable: Runnable) {
            executor.execute(runnable)
        }
    }
}
