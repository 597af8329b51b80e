/*
 * A no-argument function that asks DeferredCallbacks to run its deferred work with its own runner
 * if it is ready.
 */
package app.analytics

internal object DeferredInit : () -> Unit {
    override fun invoke() {
        DeferredCallbacks.runDeferredIfReady(DeferredCallbacks.runner)
    }
}
