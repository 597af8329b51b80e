/*
 * Static entry points for building and transforming ItemSequence values. Each one passes its
 * arguments unchanged and in the same order to a method of GeneratorSequencesKt,
 * IteratorSequencesKt or SequenceOps, and returns that result. Types are raw, so element types are
 * not checked at compile time, and the unchecked warnings this causes are suppressed for the whole
 * class.
 */
package app.sequences;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import functions.Callback;
import functions.Mapper;
import functions.Producer;

/**
 * Sequence相关静态方法的门面类，方法都委托给对应的实现类。
 */
@SuppressWarnings("unchecked")
public final class SequencesFacade extends SequenceOps {
    public static ItemSequence generateFrom(Producer seedFunction) {
        return GeneratorSequencesKt.generate(seedFunction);
    }

    public static ItemSequence ofIterator(Iterator iterator) {
        return IteratorSequencesKt.fromIterator(iterator);
    }

    public static ItemSequence constrainOnce(ItemSequence sequence) {
        return IteratorSequencesKt.once(sequence);
    }

    public static ItemSequence emptySequence() {
        return IteratorSequencesKt.empty();
    }

    public static ItemSequence sequenceOf(Callback callback) {
        return IteratorSequencesKt.fromCallback(callback);
    }

    public static Iterable asIterable(ItemSequence sequence) {
        // Calls the inherited helpers through the SequenceOps name. The facade adds no checks of
        // its own, so null or negative arguments behave exactly as they do in the target method.
        return SequenceOps.toIterable(sequence);
    }

    public static ItemSequence takeFirst(ItemSequence sequence, int n) {
        return SequenceOps.take(sequence, n);
    }

    public static ItemSequence filterWith(ItemSequence sequence, Mapper predicate) {
        return SequenceOps.filter(sequence, predicate);
    }

    public static Object firstOrNull(ItemSequence sequence) {
        return SequenceOps.firstElement(sequence);
    }

    /**
     * Forwards all nine arguments, including limit, truncated, total and defaultMask, to
     * joinWithDefaults in the same order, and lets its IOException pass through to the caller.
     */
    public static String joinToText(
            ItemSequence sequence,
            CharSequence separator,
            CharSequence prefix,
            CharSequence postfix,
            int limit,
            CharSequence truncated,
            Mapper transform,
            int total,
            Object defaultMask
    ) throws IOException {
        return SequenceOps.joinWithDefaults(sequence, separator, prefix, postfix, limit, truncated, transform, total, defaultMask);
    }

    public static ItemSequence mapWith(ItemSequence sequence, Mapper transform) {
        return SequenceOps.map(sequence, transform);
    }

    public static ItemSequence mapNotNullWith(ItemSequence sequence, Mapper transform) {
        return SequenceOps.mapNotNull(sequence, transform);
    }

    /**
     * Passes initial and operation straight to scan; the Producer given here is what scan receives
     * as its step.
     */
    public static ItemSequence scanWith(ItemSequence sequence, Object initial, Producer operation) {
        return SequenceOps.scan(sequence, initial, operation);
    }

    public static ItemSequence sortWith(ItemSequence sequence, Comparator comparator) {
        return SequenceOps.sortedWith(sequence, comparator);
    }

    public static ItemSequence dropFirst(ItemSequence sequence, int n) {
        return SequenceOps.drop(sequence, n);
    }

    public static ItemSequence takeWhileWith(ItemSequence sequence, Mapper predicate) {
        return SequenceOps.takeWhile(sequence, predicate);
    }

    public static List toListOf(ItemSequence sequence) {
        return SequenceOps.toList(sequence);
    }
}
