/*
 * Download side of traffic sync. Each performSync call builds a RecordingsDownloadHelper from this
 * service, the provider client and the Drive service, then runs downloadRequestedRecordings.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

/**
 * Sync adapter service for recordings download.
 *
 * @see RecordingsDownloadHelper
 */
public final class RecordingsDownloadService extends TrafficSyncService {

    //----< SyncHelperService >---------------------------------------------------------------

    @Override
    protected void performSync(Account account,
                               ContentProviderClient provider,
                               Drive driveService,
                               @SuppressWarnings("UnusedParameters") String authToken,
                               @SuppressWarnings("UnusedParameters") File syncFolder) {
        // A new helper is built for every call, so nothing carries over between sync runs.
        new RecordingsDownloadHelper(this,
                provider,
                driveService)
                .downloadRequestedRecordings();
    }
}
