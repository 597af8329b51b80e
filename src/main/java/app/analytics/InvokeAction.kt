/*
 * Function object that, when invoked, calls runDeferredIfReady with DeferredCallbacks' runner.
 */
package app.analytics

internal object InvokeAction : () -> Unit {
    override fun invoke() {
        DeferredCallbacks.runDeferredIfReady(DeferredCallbacks.runner)
    }
}
