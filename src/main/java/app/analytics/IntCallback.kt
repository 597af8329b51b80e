/*
 * A single-method callback that takes an Int, so a lambda can be passed wherever one is expected.
 */
package app.analytics

fun interface IntCallback {
    fun accept(value: Int)
}
