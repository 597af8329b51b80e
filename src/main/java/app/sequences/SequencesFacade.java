/*
 * Static entry points for building and transforming Kotlin Sequence values. Each one passes its
 * arguments unchanged and in the same order to a method of SequencesKt or SequenceOps, and returns
 * that result. Types are raw, so element types are not checked at compile time, and the unchecked
 * warnings this causes are suppressed for the whole class.
 */
package app.sequences;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Sequence相关静态方法的门面类，方法都委托给对应的实现类。
 */
@SuppressWarnings("unchecked")
public final class SequencesFacade extends SequenceOps {
    public static Sequence generateFrom(Function0 seedFunction) {
        return SequencesKt.generateSequence(seedFunction);
    }

    public static Sequence ofIterator(Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }

    public static Sequence constrainOnce(Sequence sequence) {
        return SequencesKt.constrainOnce(sequence);
    }

    public static Sequence emptySequence() {
        return SequencesKt.emptySequence();
    }

    public static Sequence buildSequence(Function2 block) {
        return SequencesKt.sequence(block);
    }

    public static Iterable asIterable(Sequence sequence) {
        // Calls the inherited helpers through the SequenceOps name. The facade adds no checks of
        // its own, so null or negative arguments behave exactly as they do in the target method.
        return SequenceOps.toIterable(sequence);
    }

    public static Sequence takeFirst(Sequence sequence, int n) {
        return SequenceOps.take(sequence, n);
    }

    public static Sequence filterWith(Sequence sequence, Function1 predicate) {
        return SequenceOps.filter(sequence, predicate);
    }

    public static Object firstOrNull(Sequence sequence) {
        return SequenceOps.firstElement(sequence);
    }

    /**
     * Forwards all nine arguments, including limit, truncated, mask and unused, to
     * joinWithDefaults in the same order, and lets its IOException pass through to the caller.
     */
    public static String joinToText(
            Sequence sequence,
            CharSequence separator,
            CharSequence prefix,
            CharSequence postfix,
            int limit,
            CharSequence truncated,
            Function1 transform,
            int mask,
            Object unused
    ) throws IOException {
        return SequenceOps.joinWithDefaults(sequence, separator, prefix, postfix, limit, truncated, transform, mask, unused);
    }

    public static Sequence mapWith(Sequence sequence, Function1 transform) {
        return SequenceOps.map(sequence, transform);
    }

    public static Sequence mapNotNullWith(Sequence sequence, Function1 transform) {
        return SequenceOps.mapNotNull(sequence, transform);
    }

    /**
     * Passes initial and operation straight to scan; the Function2 given here is what scan receives
     * as its step.
     */
    public static Sequence scanWith(Sequence sequence, Object initial, Function2 operation) {
        return SequenceOps.scan(sequence, initial, operation);
    }

    public static Sequence sortWith(Sequence sequence, Comparator comparator) {
        return SequenceOps.sortedWith(sequence, comparator);
    }

    public static Sequence dropFirst(Sequence sequence, int n) {
        return SequenceOps.drop(sequence, n);
    }

    public static Sequence takeWhileWith(Sequence sequence, Function1 predicate) {
        return SequenceOps.takeWhile(sequence, predicate);
    }

    public static List toListOf(Sequence sequence) {
        return SequenceOps.toList(sequence);
    }
}
