package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

/**
 * Batch callback for permission inserts. Success is ignored; an error adds one I/O exception and
 * marks the shared status failed.
 */
final class InsertPermissionCallback extends com.google.a.a.b.a.a.a_2<com.google.a.b.a.a.i> {
    final SyncResult syncResult;
    final SyncStatus2 status;

    InsertPermissionCallback(SyncResult syncResult, SyncStatus2 status) {
        this.syncResult = syncResult;
        this.status = status;
    }

    @Override
    public void a(com.google.a.b.a.a.i permission, com.google.a.a.c.m m) {

    }

    @Override
    public void a(com.google.a.a.b.c.a_2 jsonError, com.google.a.a.c.m m) {
        syncResult.stats.numIoExceptions += 1;
        status.markFailed();
    }
}
