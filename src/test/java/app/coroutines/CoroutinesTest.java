/*
 * Calls the Java-facing wrappers CoroutineBuildersKt and CoroutineHelpersKt over kotlinx
 * coroutines: builders that start coroutines in a scope or context, helpers that make, cancel and
 * watch jobs, and overloads whose extra int mask selects default arguments. The into helper turns
 * a CompletableFuture into a Continuation, so a suspending call made from Java can be resumed and
 * then awaited.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CancellableContinuationKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

@SuppressWarnings("unchecked")
public class CoroutinesTest {
    /**
     * resumeWith completes the future with whatever object it receives, and the context is empty,
     * so the calling code decides the dispatcher.
     */
    private static Continuation<Object> into(CompletableFuture<Object> result) {
        return new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object value) {
                result.complete(value);
            }
        };
    }

    @Test
    public void coroutinesStartSwitchAndBlock() throws Exception {
        List<String> log = new ArrayList<>();
        // The launched coroutine is only queued on runBlocking's own event loop, so "body" is
        // logged first. runBlocking waits for it and for the async on the Default dispatcher
        // before returning that Deferred.
        Deferred<Integer> answer = CoroutineBuildersKt.runBlockingIn(EmptyCoroutineContext.INSTANCE, (scope, c) -> {
            CoroutineBuildersKt.launchIn(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c2) -> {
                log.add("launched");
                return Unit.INSTANCE;
            });
            log.add("body");
            return CoroutineBuildersKt.asyncIn(scope, Dispatchers.getDefault(), CoroutineStart.DEFAULT, (s, c2) -> 42);
        });
        // runBlocking returns once the coroutines started in its scope are done.
        assertEquals(Arrays.asList("body", "launched"), log);
        assertEquals(Integer.valueOf(42), answer.getCompleted());

        CompletableFuture<Object> resumed = new CompletableFuture<>();
        // withContextIn is called directly with a continuation. It either returns the block's
        // result or returns COROUTINE_SUSPENDED and delivers the result later through the future,
        // which gets up to five seconds.
        Object thread = CoroutineBuildersKt.withContextIn(Dispatchers.getIO(),
                (s, c) -> Thread.currentThread().getName(), into(resumed));
        if (thread == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            thread = resumed.get(5, TimeUnit.SECONDS);
        }
        // The IO dispatcher runs on the shared pool whose threads are named
        // "DefaultDispatcher-worker-N".
        assertTrue(((String) thread).startsWith("DefaultDispatcher"));
    }

    @Test
    public void jobsAreMadeCancelledAndWatched() {
        CompletableJob parent = CoroutineHelpersKt.newJob(null);
        CompletableJob child = CoroutineHelpersKt.newJob(parent);
        // jobOf on a Job gives back that same job.
        assertSame(parent, CoroutineHelpersKt.jobOf(parent));
        List<String> log = new ArrayList<>();
        CoroutineHelpersKt.disposeOnCompletion(child, () -> log.add("disposed"));
        // Cancelling the children cancels child and runs its completion handler before returning,
        // while the parent stays active, so ensureActive does not throw.
        CoroutineHelpersKt.cancelChildren(parent);
        assertTrue(child.isCancelled());
        assertEquals(Arrays.asList("disposed"), log);
        CoroutineHelpersKt.ensureActive(parent);

        CoroutineHelpersKt.cancelJob(parent, new CancellationException("stop"));
        // After cancelJob, ensureActive throws the cause given to cancelJob, with its message.
        assertEquals("stop", assertThrows(CancellationException.class, () -> CoroutineHelpersKt.ensureActive(parent)).getMessage());

        FutureTask<Object> future = new FutureTask<>(() -> null);
        // Cancelling the continuation inside the block makes the suspension throw
        // CancellationException. cancelFuture has tied that cancellation to the FutureTask, so the
        // task is cancelled too.
        assertThrows(CancellationException.class, () -> CancellableContinuationKt.suspendCancellableCoroutine(cont -> {
            CoroutineHelpersKt.cancelFuture(cont, future);
            cont.cancel(new CancellationException("stop"));
            return Unit.INSTANCE;
        }, into(new CompletableFuture<>())));
        assertTrue(future.isCancelled());
    }

    @Test
    public void aSetMaskBitTakesTheParametersDefault() throws Exception {
        CoroutineScope here = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());
        CoroutineName given = new CoroutineName("given");
        Function2 name = (s, c) -> ((CoroutineScope) s).getCoroutineContext().get(CoroutineName.Key);
        // Mask 0 keeps the given CoroutineName. Mask bit 1 replaces the context argument with its
        // empty default, so no name is found and the result is null.
        assertEquals(given, CoroutineBuildersKt.asyncIn(here, given, CoroutineStart.DEFAULT, name, 0, null).getCompleted());
        assertNull(CoroutineBuildersKt.asyncIn(here, given, CoroutineStart.DEFAULT, name, 1, null).getCompleted());
        assertEquals(given, CoroutineBuildersKt.runBlockingIn(given, name, 0, null));
        assertNull(CoroutineBuildersKt.runBlockingIn(given, name, 1, null));

        Function2 done = (s, c) -> Unit.INSTANCE;
        // Mask 1 only replaces the context, so the LAZY job never starts. Mask 2 replaces LAZY
        // with the default start, which runs the block at once on Unconfined.
        assertFalse(CoroutineBuildersKt.launchIn(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.LAZY, done, 1, null).isCompleted());
        assertTrue(CoroutineBuildersKt.launchIn(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.LAZY, done, 2, null).isCompleted());

        CompletableJob parent = CoroutineHelpersKt.newJob(null);
        // With mask 1 the parent argument is dropped, so orphan is a root job that the parent's
        // cancellation does not reach.
        CompletableJob child = CoroutineHelpersKt.newJob(parent, 0, null);
        CompletableJob orphan = CoroutineHelpersKt.newJob(parent, 1, null);
        CoroutineHelpersKt.cancelJob(parent, new CancellationException("stop"), 0, null);
        assertTrue(child.isCancelled());
        assertFalse(orphan.isCancelled());
        assertEquals("stop", parent.getCancellationException().getMessage());
        // Mask 1 replaces the given cause with the default one, so the job's cancellation
        // exception carries a generated message instead of "stop".
        CoroutineHelpersKt.cancelJob(orphan, new CancellationException("stop"), 1, null);
        assertTrue(orphan.isCancelled());
        assertFalse("stop".equals(orphan.getCancellationException().getMessage()));
    }
}
