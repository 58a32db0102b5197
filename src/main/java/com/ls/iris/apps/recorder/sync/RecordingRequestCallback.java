/*
 * Batch callback for requests whose result is a Drive ParentReference. Any failure, whatever its
 * error code, marks the given BatchStatus failed and adds one I/O exception to the helper's sync
 * stats. A success changes nothing, so the status and helper record only failures.
 */
package com.ls.iris.apps.recorder.sync;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.model.ParentReference;

class RecordingRequestCallback extends JsonBatchCallback<ParentReference> {

    private final CategoriesSyncHelper helper;
    private final BatchStatus status;

    RecordingRequestCallback(CategoriesSyncHelper helper, BatchStatus status) {
        this.helper = helper;
        this.status = status;
    }

    @Override
    public void onFailure(GoogleJsonError e,
                  HttpHeaders responseHeaders) {
        status.markFailed();
        helper.syncResult.stats.numIoExceptions++;
    }

    @Override
    public void onSuccess(ParentReference content,
                  HttpHeaders responseHeaders) {
    }
}
