/*
 * A set whose membership lives in a WeakHashMap, so an element can drop out once it is garbage
 * collected; null elements are never added or found.
 */
package app.analytics

import java.util.HashSet
import java.util.WeakHashMap

class WeakSet<T> : HashSet<T>() {
    @Transient
    private var map: WeakHashMap<T, Any?> = WeakHashMap<T, Any?>()

    override fun add(element: T): Boolean {
        // put returns the previous value, null only for a new key, so adding a duplicate returns
        // false.
        return element != null && map.put(element, PRESENT) == null
    }

    override fun clear() {
        map.clear()
    }

    override fun contains(element: T): Boolean {
        return !map.isEmpty() && null != element && map.containsKey(element)
    }

    override fun isEmpty(): Boolean {
        return map.isEmpty()
    }

    override fun remove(element: T): Boolean {
        return !map.isEmpty() && element != null && map.remove(element) === PRESENT
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        var removed = false
        for (element in elements) {
            removed = remove(element) || removed
        }
        return removed
    }

    override val size: Int
        get() = map.size

    companion object {
        private val PRESENT = Any()
    }
}
