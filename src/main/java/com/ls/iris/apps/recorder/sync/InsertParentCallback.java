package com.ls.iris.apps.recorder.sync;

import android.content.SyncResult;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.model.ParentReference;

/**
 * Batch callback for parent inserts. Success is ignored; an error adds one I/O exception and
 * marks the shared status failed.
 */
final class InsertParentCallback extends JsonBatchCallback<ParentReference> {
    final SyncResult syncResult;
    final BatchStatus status;

    InsertParentCallback(SyncResult syncResult, BatchStatus status) {
        this.syncResult = syncResult;
        this.status = status;
    }

    @Override
    public void onSuccess(ParentReference parent, HttpHeaders m) {

    }

    @Override
    public void onFailure(GoogleJsonError jsonError, HttpHeaders m) {
        syncResult.stats.numIoExceptions += 1;
        status.markFailed();
    }
}
