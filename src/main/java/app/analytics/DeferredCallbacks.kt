/*
 * Holds callbacks that must wait until runDeferredIfReady has been called twice, each call
 * counting as one readiness signal. Actions live in a lazily created copy-on-write list reached
 * through the single runner, and the counter and list are changed under one shared lock.
 */
package app.analytics

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

internal object DeferredCallbacks {
    val runner: CallbackRunner = CallbackRunner()

    class CallbackRunner {
        val actions: CopyOnWriteArrayList<() -> Unit>
            get() = pendingActions.value
    }

    @JvmStatic
    val lock: Any = Any()

    @JvmStatic
    val initCount: AtomicInteger = AtomicInteger(0)

    @JvmStatic
    val pendingActions: Lazy<CopyOnWriteArrayList<() -> Unit>> =
        lazy { CopyOnWriteArrayList<() -> Unit>() }

    // 计数达到2后执行并清空所有待执行的回调
    @JvmStatic
    fun runDeferredIfReady(callbackRunner: CallbackRunner) {
        // Actions run in order on the calling thread while the lock is held, then the shared
        // runner's list is cleared.
        synchronized(DeferredCallbacks.lock) {

            run {
                val count = initCount
                count.incrementAndGet()

                // Example: the first call raises initCount to 1 and runs nothing, the second
                // raises it to 2 and drains the list, and later calls drain whatever was added
                // since.
                if (count.get() >= 2 && runner.actions.isNotEmpty()) {
                    val iterator: Iterator<() -> Unit> = runner.actions.iterator()
                    while (iterator.hasNext()) {
                        iterator.next().invoke()
                    }
                    runner.actions.clear()
                }

            }
        }
    }
}
