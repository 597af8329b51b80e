/*
 * Chains SequencesFacade's static wrappers over Kotlin sequences and checks the results, including
 * laziness, single use, and joinToText's overload whose mask picks default arguments.
 */
package app.sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequenceScope;

@SuppressWarnings("unchecked")
public class SequencesFacadeTest {
    @Test
    public void sequencesAreBuiltAndTransformed() {
        // Traced: sort gives 1,3,5,8; times ten gives 10,30,50,80; dropping one and taking two
        // leaves 30,50; a running sum from 0 gives 0,30,80.
        Sequence sorted = SequencesFacade.sortWith(SequencesFacade.ofIterator(Arrays.asList(5, 3, 8, 1).iterator()),
                Comparator.naturalOrder());
        Sequence tens = SequencesFacade.mapWith(sorted, n -> (Integer) n * 10);
        Sequence sums = SequencesFacade.scanWith(SequencesFacade.takeFirst(SequencesFacade.dropFirst(tens, 1), 2), 0,
                (sum, n) -> (Integer) sum + (Integer) n);
        assertEquals(Arrays.asList(0, 30, 80), SequencesFacade.toListOf(sums));

        int[] next = {0};
        // The generator yields 0, 1, 2, 3, and the null after that ends the sequence.
        Sequence counted = SequencesFacade.generateFrom(() -> next[0] < 4 ? next[0]++ : null);
        // takeWhile keeps 0, 1, 2, and mapNotNull keeps only odd values, so the first element is
        // 1.
        Sequence odd = SequencesFacade.mapNotNullWith(SequencesFacade.takeWhileWith(counted, n -> (Integer) n < 3),
                n -> (Integer) n % 2 == 1 ? n : null);
        assertEquals(1, SequencesFacade.firstOrNull(odd));
        assertNull(SequencesFacade.firstOrNull(SequencesFacade.filterWith(SequencesFacade.emptySequence(), n -> true)));

        Sequence built = SequencesFacade.buildSequence((scope, c) -> ((SequenceScope) scope).yieldAll(Arrays.asList("a", "b"), (Continuation) c));
        Iterator letters = SequencesFacade.asIterable(built).iterator();
        assertEquals("a", letters.next());
        assertEquals("b", letters.next());

        // A constrained sequence can be iterated once, and the second toListOf throws
        // IllegalStateException.
        Sequence once = SequencesFacade.constrainOnce(built);
        SequencesFacade.toListOf(once);
        assertThrows(IllegalStateException.class, () -> SequencesFacade.toListOf(once));
    }

    @Test
    public void joinToTextTakesTheDefaultsItsMaskAsksFor() throws Exception {
        Function1 named = n -> "n" + n;
        // Mask bits 1, 2, 4, 8, 16 and 32 select the defaults for separator, prefix, postfix,
        // limit, truncated and transform. For example, 1|4|16 gives ", " as separator, no postfix
        // and "...", which produces "<n1, n2, ...".
        String[] expected = {"<n1-n2-~>", "<n1, n2, ...", "1-2-3>", "1, 2, 3"};
        int[] masks = {0, 1 | 4 | 16, 2 | 8 | 32, 63};
        for (int i = 0; i < masks.length; i++) {
            // A fresh sequence is built for each pass, because one made from an iterator is used
            // up after one iteration.
            Sequence again = SequencesFacade.ofIterator(Arrays.asList(1, 2, 3).iterator());
            assertEquals(expected[i], SequencesFacade.joinToText(again, "-", "<", ">", 2, "~", named, masks[i], null));
        }
    }
}
