package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;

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
                               com.google.a.b.a.a_2 driveService,
                               @SuppressWarnings("UnusedParameters") String authToken,
                               @SuppressWarnings("UnusedParameters") com.google.a.b.a.a.a_2 syncFolder) {
        // Only the provider and the drive service are used; account, authToken and syncFolder are
        // ignored. The service itself is passed as the context.
        new RecordingsDownloadHelper(this,
                provider,
                driveService)
                .downloadRequestedRecordings2();
    }
}
