/*
 * Static entry points that start or switch coroutines by delegating straight to BuildersKt (async,
 * launch, withContext, runBlocking). The typed overloads take a generic Function2 body. The raw
 * overloads also take an int mask and an unused Object: a set mask bit stands for the default of
 * its parameter (1: the context, EmptyCoroutineContext; 2: the start, CoroutineStart.DEFAULT).
 * Nothing is stored or checked here, so results, exceptions and threading all come from the
 * delegate.
 */
package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Job;

public final
class CoroutineBuildersKt {

	/**
	 * @param scope	调用此协程的作用域
	 * @param ctx	新协程的 CoroutineContext
	 * @param start	新协程的启动方式
	 * @param block	协程体
	 * @param <T>	async 结果泛型类型
	 * @return		对新协程的引用
	 */
	public static final
	<T> Deferred<T>
	asyncIn(CoroutineScope scope,
			CoroutineContext ctx,
			CoroutineStart start,
			Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) {

		// Returns whatever BuildersKt.async produces, typed here as Deferred<T>.
		return BuildersKt.async(scope, ctx, start, block);
	}

	public static
	Deferred
	asyncIn(CoroutineScope scope,
			CoroutineContext ctx,
			CoroutineStart start,
			Function2 block,
			int mask,
			Object extra) {

		// Raw form: the untyped block reaches BuildersKt.async, and the result is an untyped Deferred.
		return BuildersKt.async(scope, (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : ctx, (mask & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
	}

	/**
	 * @param scope	调用此协程的作用域
	 * @param ctx	新协程的 CoroutineContext
	 * @param start	新协程的启动方式
	 * @param block	协程体
	 * @return		Job 对新协程的引用
	 */
	public static final
	Job
	launchIn(CoroutineScope scope,
			 CoroutineContext ctx,
			 CoroutineStart start,
			 Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {

		// The block's continuation is typed over Unit, not over a caller-chosen T as
		// in asyncIn.
		return BuildersKt.launch(scope, ctx, start, block);
	}

	public static
	Job
	launchIn(CoroutineScope scope,
			 CoroutineContext ctx,
			 CoroutineStart start,
			 Function2 block,
			 int mask,
			 Object extra) {

		return BuildersKt.launch(scope, (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : ctx, (mask & 2) != 0 ? CoroutineStart.DEFAULT : start, block);
	}

	/**
	 * @param ctx		在新协程 ctx 中阻塞当前线程
	 * @param block		协程体
	 * @param <T>		runBlocking 返回结果泛型
	 * @return			runBlocking 同步返回的结果
	 * @throws InterruptedException 当前线程被中断时
	 */
	public static final <T> T
	runBlockingIn(CoroutineContext ctx,
				  Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block)
			throws InterruptedException {

		// Blocks the calling thread until the delegate returns, and an InterruptedException from
		// the delegate propagates to the caller.
		return BuildersKt.runBlocking(ctx, block);
	}

	public static Object
	runBlockingIn(CoroutineContext ctx,
				  Function2 block,
				  int mask,
				  Object extra)
			throws InterruptedException {

		return BuildersKt.runBlocking((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : ctx, block);
	}

	/**
	 * @param context	需切换目标 context
	 * @param block		在目标 context 中运行的协程体
	 * @param <T>		withContext 返回结果泛型
	 * @return			withContext 返回的结果
	 */
	public static final
	<T> Object
	withContextIn(CoroutineContext context,
				  Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block,
				  Continuation<? super T> completion) {

		// completion is the caller's continuation, and the result is declared as Object rather
		// than T, so callers must handle whatever withContext returns.
		return BuildersKt.withContext(context, block, completion);
	}

}
