/*
 * Single-threaded executor that gives each submitted task 60 seconds of run time. When a
 * FutureTask starts, a cancel action is registered and posted on a Handler; when the task
 * finishes, the action is removed again. Only FutureTask runnables are tracked, which covers
 * submit but not plain execute. The Handler binds to the Looper of the thread that constructs the
 * executor, so that thread needs a Looper, and the timeouts fire on it.
 */
package com.ls.iris.apps.recorder.sync;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TimeoutThreadPoolExecutor extends ThreadPoolExecutor {
    private final static long TIMEOUT_MS = java.util.concurrent.TimeUnit.SECONDS.toMillis(60);

    private final Handler handler = new Handler();
    private final Object lock = new Object();
    /**
     * Keys are weak references, which compare by identity, so lookups scan the map and compare
     * referents.
     */
    private final Map<WeakReference<FutureTask<?>>, TaskCancelRunnable> pendingTimeouts = new HashMap<WeakReference<FutureTask<?>>, TaskCancelRunnable>();
    // This set is used as a storage for keys to clear
    private final Set<WeakReference<FutureTask<?>>> expiredTasks = new HashSet<WeakReference<FutureTask<?>>>();

    TimeoutThreadPoolExecutor(String name) {
        // Unbounded queue with one thread: tasks run one after another, and each timeout starts
        // when its task starts, not when it is queued.
        super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new com.google.common.util.concurrent.ThreadFactoryBuilder().setNameFormat(name).build());
    }

    /**
     * Removes task from the map and removes its pending timeout callback from the handler.
     * <p>Also drops entries of already garbage collected tasks met on the way.</p>
     *
     * @param task task to clear
     */
    private void untrack(FutureTask<?> task) {
        synchronized (lock) {
            for (WeakReference<FutureTask<?>> futureRefKey : pendingTimeouts.keySet()) {
                FutureTask<?> key = futureRefKey.get();
                if (key == null) {
                    expiredTasks.add(futureRefKey);
                }
                else if(key == task) {
                    futureRefKey.clear();
                    expiredTasks.add(futureRefKey);
                    handler.removeCallbacks(pendingTimeouts.get(futureRefKey));
                    break;
                }
            }

            // Removal waits until the scan is done, so the key set is not changed while it is
            // being iterated.
            if(!expiredTasks.isEmpty()) {
                for (WeakReference<FutureTask<?>> expiredTaskKey : expiredTasks) {
                    pendingTimeouts.remove(expiredTaskKey);
                }
            }

            expiredTasks.clear();
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        if (r instanceof FutureTask<?>) {
            untrack((FutureTask<?>) r);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        if (r instanceof FutureTask<?>) {
            TaskCancelRunnable timeoutRunnable = new TaskCancelRunnable(this, (FutureTask<?>) r);
            synchronized (lock) {
                //noinspection unchecked
                pendingTimeouts.put(new WeakReference<FutureTask<?>>((FutureTask<?>) r), timeoutRunnable);
            }

            handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        }
    }
}
