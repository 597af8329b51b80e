/*
 * Function object that, when invoked, calls runDeferredIfReady with DeferredCallbacks.
 */
package app.analytics

internal object InvokeAction : () -> Unit {
    override fun invoke() {
        // 此处的接收方恒为 null
        (null as DeferredCallbacks.Runner?)!!.runDeferredIfReady(DeferredCallbacks)
    }
}
