package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

/**
 * Batch callback for the file request queued by syncPermissions. Success is ignored; an error
 * counts an I/O exception and marks the status failed.
 */
final class DeleteFileCallback extends com.google.a.a.b.a.a.a_2<com.google.a.b.a.a.a_2> {
    final SyncResult syncResult;
    final SyncStatus2 status;

    DeleteFileCallback(SyncResult syncResult, SyncStatus2 status) {
        this.syncResult = syncResult;
        this.status = status;
    }

    @Override
    public void a(com.google.a.b.a.a.a_2 file, com.google.a.a.c.m m) {

    }

    @Override
    public void a(com.google.a.a.b.c.a_2 jsonError, com.google.a.a.c.m m) {
        syncResult.stats.numIoExceptions += 1;
        status.markFailed();
    }
}
