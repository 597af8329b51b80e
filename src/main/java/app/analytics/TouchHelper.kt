/*
 * Holds one web view's swipe settings and the coordinates of the last touch-down.
 */
package app.analytics

internal class TouchHelper(@JvmField val type: Int, @JvmField val position: Int) {
    companion object {
        const val TAG = "InApp.InAppTouchHelper"
    }

    @JvmField
    var downX: Float = 0f

    @JvmField
    var downY: Float = 0f
}
