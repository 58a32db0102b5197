package com.ls.iris.apps.recorder.sync;

import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;

/**
 * The error override marks the shared status failed and counts one I/O exception unless e.getCode() is
 * 404. The other override does nothing.
 */
class RecordingCallback extends JsonBatchCallback<Void> {

    private final CategoriesSyncHelper helper;
    private final BatchStatus status;

    RecordingCallback(CategoriesSyncHelper helper, BatchStatus status) {
        this.helper = helper;
        this.status = status;
    }

    @Override
    public void onFailure(GoogleJsonError e,
                  HttpHeaders responseHeaders) {
        // A 404 response is not counted as a failure.
        if (e.getCode() != 404) {
            status.markFailed();
            helper.syncResult.stats.numIoExceptions++;
        }
    }

    @Override
    public void onSuccess(Void content,
                  HttpHeaders responseHeaders) {
    }
}
