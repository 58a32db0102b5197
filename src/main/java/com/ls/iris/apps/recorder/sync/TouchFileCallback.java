package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.model.File;

/**
 * Batch callback for the touch request queued by syncParents. Success is ignored; an error
 * counts an I/O exception and marks the status failed.
 */
final class TouchFileCallback extends JsonBatchCallback<File> {
    final SyncResult syncResult;
    final BatchStatus status;

    TouchFileCallback(SyncResult syncResult, BatchStatus status) {
        this.syncResult = syncResult;
        this.status = status;
    }

    @Override
    public void onSuccess(File file, HttpHeaders m) {

    }

    @Override
    public void onFailure(GoogleJsonError jsonError, HttpHeaders m) {
        syncResult.stats.numIoExceptions += 1;
        status.markFailed();
    }
}
