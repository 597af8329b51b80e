/*
 * Called when the page asks to close itself.
 */
package ai.solsavia.web

interface BaseJsCallback {
    fun close()
}
