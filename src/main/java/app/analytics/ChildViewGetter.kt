/*
 * Wraps a ViewGroup as a function returning its child at a position, or null when none exists.
 */
package app.analytics

import android.view.View
import android.view.ViewGroup

private class ChildViewGetter(val group: ViewGroup) : Function1<Int, View?> {

    override fun invoke(pos: Int): View? {
        return group.getChildAt(pos)
    }
}
