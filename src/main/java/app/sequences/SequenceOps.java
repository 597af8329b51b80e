/*
 * The Sequence helpers SequencesFacade calls through this name, each handed to Kotlin's SequencesKt
 * (a final class, so the facade cannot extend it). joinWithDefaults takes the form of Kotlin's
 * default-argument call: each set bit of mask stands for the default of that parameter.
 */
package app.sequences;

import java.util.Comparator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Every method passes raw Sequence, Function1 and Comparator values to the generic SequencesKt
 * functions, so each call is an unchecked conversion; the annotation silences those warnings for
 * the class.
 */
@SuppressWarnings("unchecked")
class SequenceOps {
    /**
     * The Iterable is a lazy view: each of its iterators asks the sequence for a new one, so a
     * sequence that can be iterated only once backs only one pass.
     */
    static Iterable toIterable(Sequence sequence) {
        return SequencesKt.asIterable(sequence);
    }

    /**
     * Kotlin's take throws IllegalArgumentException for a negative n, and so does drop.
     */
    static Sequence take(Sequence sequence, int n) {
        return SequencesKt.take(sequence, n);
    }

    static Sequence filter(Sequence sequence, Function1 predicate) {
        return SequencesKt.filter(sequence, predicate);
    }

    /**
     * Returns null both for an empty sequence and for one whose first element is null.
     */
    static Object firstElement(Sequence sequence) {
        return SequencesKt.firstOrNull(sequence);
    }

    /**
     * Each set bit in mask replaces its argument with Kotlin's default. For example, mask 6 (bits
     * 2 and 4) gives an empty prefix and postfix while separator, limit, truncated and transform
     * are used as passed. A limit of -1 means no limit, and a null transform joins each element's
     * own string form.
     */
    static String joinWithDefaults(Sequence sequence, CharSequence separator, CharSequence prefix,
                                   CharSequence postfix, int limit, CharSequence truncated,
                                   Function1 transform, int mask, Object unused) {
        return SequencesKt.joinToString(sequence,
                (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix,
                (mask & 8) != 0 ? -1 : limit,
                (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }

    static Sequence map(Sequence sequence, Function1 transform) {
        return SequencesKt.map(sequence, transform);
    }

    static Sequence mapNotNull(Sequence sequence, Function1 transform) {
        return SequencesKt.mapNotNull(sequence, transform);
    }

    /**
     * The result starts with initial, then each running result. For example, 1, 2, 3 added from 0
     * gives 0, 1, 3, 6.
     */
    static Sequence scan(Sequence sequence, Object initial, Function2 operation) {
        return SequencesKt.scan(sequence, initial, operation);
    }

    /**
     * Lazy in form, but the first iteration reads the whole input, so an endless sequence never
     * yields.
     */
    static Sequence sortedWith(Sequence sequence, Comparator comparator) {
        return SequencesKt.sortedWith(sequence, comparator);
    }

    static Sequence drop(Sequence sequence, int n) {
        return SequencesKt.drop(sequence, n);
    }

    /**
     * Stops at the first element that fails, even if later ones would pass.
     */
    static Sequence takeWhile(Sequence sequence, Function1 predicate) {
        return SequencesKt.takeWhile(sequence, predicate);
    }

    static List toList(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }
}
