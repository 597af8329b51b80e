/*
 * Static facade whose methods forward their arguments to kotlinx.coroutines' JobKt and add no logic
 * of their own. Each overload that takes an extra int and Object reads the int as a mask: its lowest
 * bit set stands for the default (null) of newJob's parent or cancelJob's exception, and the
 * Object is unused. The class holds no state and does not enforce any order of calls.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

public final
class CoroutineHelpersKt {

    public static final
    CompletableJob newJob(Job parent) {
        return JobKt.Job(parent);
    }

    /**
     * Unlike the one-argument form, this overload is not final.
     */
    public static
    CompletableJob newJob(Job parent, int mask, Object extra) {
        return JobKt.Job((mask & 1) != 0 ? null : parent);
    }

    public static final
    void cancelJob(CoroutineContext context, CancellationException exception) {
        JobKt.cancel(context, exception);
    }

    public static
    void cancelJob(CoroutineContext context, CancellationException exception, int mask, Object extra) {
        JobKt.cancel(context, (mask & 1) != 0 ? null : exception);
    }

    /**
     * Cancels the future when the continuation is cancelled.
     */
    public static final
    void cancelFuture(CancellableContinuation<?> continuation, Future<?> future) {
        JobKt.cancelFutureOnCancellation(continuation, future);
    }

    public static final
    DisposableHandle disposeOnCompletion(Job job, DisposableHandle handle) {
        return JobKt.disposeOnCompletion(job, handle);
    }

    public static final
    void cancelChildren(Job job) {
        JobKt.cancelChildren(job, null);
    }

    public static final
    void ensureActive(CoroutineContext context) {
        JobKt.ensureActive(context);
    }

    public static final
    Job jobOf(CoroutineContext context) {
        return JobKt.getJob(context);
    }

}
