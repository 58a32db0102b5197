package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;

/**
 * Batch callback for parent deletions. Success is ignored; an error counts an I/O exception
 * and marks the status failed.
 */
final class DeleteParentCallback extends JsonBatchCallback<Void> {
    final SyncResult syncResult;
    final BatchStatus status;

    DeleteParentCallback(SyncResult syncResult, BatchStatus status) {
        this.syncResult = syncResult;
        this.status = status;
    }

    @Override
    public void onSuccess(Void aVoid, HttpHeaders m) {

    }

    @Override
    public void onFailure(GoogleJsonError jsonError, HttpHeaders m) {
        syncResult.stats.numIoExceptions += 1;
        status.markFailed();
    }
}
