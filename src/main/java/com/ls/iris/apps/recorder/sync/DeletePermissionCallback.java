package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

/**
 * Batch callback for permission deletions. Success is ignored; an error counts an I/O exception
 * and marks the status failed.
 */
final class DeletePermissionCallback extends com.google.a.a.b.a.a.a_2<Void> {
    final SyncResult syncResult;
    final SyncStatus2 status;

    DeletePermissionCallback(SyncResult syncResult, SyncStatus2 status) {
        this.syncResult = syncResult;
        this.status = status;
    }

    @Override
    public void a(Void aVoid, com.google.a.a.c.m m) {

    }

    @Override
    public void a(com.google.a.a.b.c.a_2 jsonError, com.google.a.a.c.m m) {
        syncResult.stats.numIoExceptions += 1;
        status.markFailed();
    }
}
