package com.ls.iris.apps.recorder.sync;

/**
 * Unlike RecordingCallback, the error override marks the status failed and counts one I/O
 * exception for every e. The other override does nothing.
 */
class RecordingRequestCallback extends com.google.a.a.b.a.a.a_2<com.google.a.b.a.a.i> {

    private final CategoriesSyncHelper helper;
    private final SyncStatus2 status;

    RecordingRequestCallback(CategoriesSyncHelper helper, SyncStatus2 status) {
        this.helper = helper;
        this.status = status;
    }

    @Override
    public void a(com.google.a.a.b.c.a_2 e,
                  com.google.a.a.c.m responseHeaders) {
        status.markFailed();
        helper.syncResult.stats.numIoExceptions++;
    }

    @Override
    public void a(com.google.a.b.a.a.i content,
                  com.google.a.a.c.m responseHeaders) {
    }
}
