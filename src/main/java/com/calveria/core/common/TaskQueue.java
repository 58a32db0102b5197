/*
 * Keeps one process-wide single-threaded executor, so queued web service tasks run in the order
 * they were given, never two at once.
 */
package com.calveria.core.common;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs web service tasks one after another on a background thread.
 */
public final class TaskQueue {
    private static TaskQueue instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskQueue() {
    }

    /**
     * The context is not used; every caller shares one queue.
     */
    public static synchronized TaskQueue getInstance(Context context) {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public void enqueue(Runnable task) {
        // Only QueuedTask instances are logged, by their task id.
        if (task instanceof QueuedTask) {
            Logger.debug("queued " + ((QueuedTask) task).getTaskId());
        }
        executor.execute(task);
    }
}
