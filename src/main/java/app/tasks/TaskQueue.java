/*
 * Runs tasks one after another in arrival order. enqueue registers the queue as each task's
 * listener and starts a task only when none is running, and each finish callback clears
 * currentTask and starts the next one. The executor has one thread, and both run under the
 * queue's lock, so a task enqueued while another finishes neither starts beside it nor is lost.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务队列：消息队列，先进先出
 */
public class TaskQueue implements BaseTask.ResultListener {
    private final ArrayDeque<BaseTask> pendingTasks = new ArrayDeque<>();
    private BaseTask currentTask = null;
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, workQueue);

    private void runNext() {
        currentTask = pendingTasks.poll();
        if (currentTask != null) {
            currentTask.runOn(executor);
        }
    }

    @Override
    public synchronized void onTaskFinished(BaseTask task) {
        currentTask = null;
        runNext();
    }

    public synchronized void enqueue(BaseTask task) {
        task.setCallback(this);
        pendingTasks.add(task);

        if (currentTask == null) {
            runNext();
        }
    }
}
