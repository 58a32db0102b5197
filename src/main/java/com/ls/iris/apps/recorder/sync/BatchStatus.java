/*
 * Success flag shared by batch callbacks; starts true, and markFailed makes it false.
 */
package com.ls.iris.apps.recorder.sync;

final class BatchStatus {
    private boolean succeeded = true;

    public void markFailed() {
        succeeded = false;
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
