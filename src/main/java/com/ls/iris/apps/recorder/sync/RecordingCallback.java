package com.ls.iris.apps.recorder.sync;

/**
 * The error override marks the shared status failed and counts one I/O exception unless e.a() is
 * 404. The other override does nothing.
 */
class RecordingCallback extends com.google.a.a.b.a.a.a_2<Void> {

    private final CategoriesSyncHelper helper;
    private final SyncStatus2 status;

    RecordingCallback(CategoriesSyncHelper helper, SyncStatus2 status) {
        this.helper = helper;
        this.status = status;
    }

    @Override
    public void a(com.google.a.a.b.c.a_2 e,
                  com.google.a.a.c.m responseHeaders) {
        // A 404 response is not counted as a failure.
        if (e.a() != 404) {
            status.markFailed();
            helper.syncResult.stats.numIoExceptions++;
        }
    }

    @Override
    public void a(Void content,
                  com.google.a.a.c.m responseHeaders) {
    }
}
