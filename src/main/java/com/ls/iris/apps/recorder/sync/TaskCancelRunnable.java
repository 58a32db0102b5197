/*
 * Timeout action posted by TimeoutThreadPoolExecutor; it cancels a running task with interruption.
 * Both references are weak, so a pending timeout keeps neither the task nor the executor alive; if
 * either has been collected, the step that needs it is skipped.
 */
package com.ls.iris.apps.recorder.sync;

import java.lang.ref.WeakReference;
import java.util.concurrent.FutureTask;

final class TaskCancelRunnable implements Runnable {

    private final WeakReference<TimeoutThreadPoolExecutor> executorRef;
    private final WeakReference<FutureTask<?>> taskRef;


    TaskCancelRunnable(TimeoutThreadPoolExecutor executor, FutureTask<?> task) {
        this.executorRef = new WeakReference<TimeoutThreadPoolExecutor>(executor);
        this.taskRef = new WeakReference<FutureTask<?>>(task);
    }

    @Override
    public void run() {
        FutureTask<?> task = taskRef.get();

        if (task != null) {
            task.cancel(true);

            TimeoutThreadPoolExecutor executor = executorRef.get();

            if (executor != null) {
                executor.submit(task);
            }
        }
    }
}
