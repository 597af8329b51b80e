/*
 * Checks WeakSet's size, contains and removeAll on two objects, which the local variables hold
 * strongly so they stay in the set for the whole test.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Set;

/** The set FragmentPageTracker keeps its shown fragments in. */
public class WeakSetTest {

    @Test
    public void sizeFollowsTheElementsAndRemoveAllTakesOnlyThoseGiven() {
        Object a = new Object();
        Object b = new Object();
        Set<Object> set = new WeakSet<>();
        set.add(a);
        set.add(b);
        assertEquals(2, set.size());
        assertTrue(set.removeAll(List.of(a)));
        assertEquals(1, set.size());
        assertTrue(set.contains(b));
        // Gives false because a is already gone and the new object was never added.
        assertFalse(set.removeAll(List.of(a, new Object())));
    }
}
