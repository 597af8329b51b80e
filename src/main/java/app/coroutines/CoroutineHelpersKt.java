/*
 * Static facade whose methods forward their arguments unchanged to CoroutineHelpersImpl, or to
 * FutureHelpers for future cancellation, and add no logic of their own. Each overload that takes
 * an extra int and Object passes both straight to the matching implementation overload, so what
 * they mean is decided there. The class holds no state and does not enforce any order of calls.
 */
package app.coroutines;

import app.continuation.CoroutineContext;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

public final
class CoroutineHelpersKt {

    public static final
    Deferred newScope(Job parent) {
        return CoroutineHelpersImpl.newScope(parent);
    }

    /**
     * Unlike the one-argument form, this overload is not final, and it forwards err and extra as
     * they are.
     */
    public static
    Deferred newScope(Job parent, int err, Object extra) {
        return CoroutineHelpersImpl.newScope(parent, err, extra);
    }

    public static final
    void cancelJob(CoroutineContext context, CancellationException exception) {
        CoroutineHelpersImpl.cancelJob(context, exception);
    }

    public static
    void cancelJob(CoroutineContext context, CancellationException exception, int err, Object extra) {
        CoroutineHelpersImpl.cancelJob(context, exception, err, extra);
    }

    /**
     * This is the only member routed to FutureHelpers instead of CoroutineHelpersImpl.
     */
    public static final
    void cancelFuture(CancellableContinuation<?> continuation, Future<?> future) {
        FutureHelpers.cancelFuture(continuation, future);
    }

    public static final
    ChildHandle attachChild(Job job, ChildHandle child) {
        return CoroutineHelpersImpl.attachChild(job, child);
    }

    public static final
    void cancelScope(Job scope) {
        CoroutineHelpersImpl.cancelScope(scope);
    }

    public static final
    void resumeJob(CoroutineContext context) {
        CoroutineHelpersImpl.resumeJob(context);
    }

    public static final
    Job scopeOf(CoroutineContext context) {
        return CoroutineHelpersImpl.scopeOf(context);
    }

}
