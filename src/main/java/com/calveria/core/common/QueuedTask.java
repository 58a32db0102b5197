package com.calveria.core.common;

/**
 * A task for the TaskQueue, named by its endpoint path.
 */
public interface QueuedTask extends Runnable {
    String getTaskId();
}
