/*
 * Static holder for a main-looper Handler and one shared ScheduledThreadPoolExecutor, configured
 * once when the class loads. Rejected tasks are logged as a warning and then dropped through the
 * DiscardPolicy, so submitters never see an exception.
 */
package app.analytics;

import ai.solsavia.common.log.DevLogKt;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务执行器
 * 持有主线程 Handler 与共享的调度线程池
 */
public final class TaskExecutor {
    public static final TaskExecutor.TaskLock lock = new TaskExecutor.TaskLock();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static ThreadPoolExecutor.DiscardPolicy discardPolicy = new ThreadPoolExecutor.DiscardPolicy();
    public static ScheduledThreadPoolExecutor executor;

    static {
        // Five core threads, with a 30-second keep-alive set for idle threads.
        ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(5);
        scheduledExecutor.setKeepAliveTime(30L, TimeUnit.SECONDS);
        scheduledExecutor.setMaximumPoolSize(100);
        scheduledExecutor.setRejectedExecutionHandler(TaskExecutor::onTaskRejected);
        executor = scheduledExecutor;
    }

    public static final void onTaskRejected(Runnable task, ThreadPoolExecutor executor) {
        DevLogKt.logW("Executor Rejected");
        // If discardPolicy has been set to null, the task is only logged and is still not run.
        if (discardPolicy != null) {
            discardPolicy.rejectedExecution(task, executor);
        }
    }

    public static final class TaskLock {
    }
}
