/*
 * Upload side of traffic sync. Each performSync call builds a RecordingsSyncHelper from the
 * application context, account, provider client, Drive service and auth token, then uploads new
 * recordings into the given sync folder.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.RemoteException;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

/**
 * Sync adapter service for recordings upload.
 *
 * @see RecordingsSyncHelper
 */
public final class RecordingsUploadService extends TrafficSyncService {

    @Override
    protected void performSync(Account account,
                               ContentProviderClient provider,
                               Drive driveService,
                               String authToken, File syncFolder) {
        try {
            // A fresh SyncResult is passed on each call, so any counters the helper records stay
            // local to this call.
            new RecordingsSyncHelper(
                    ObjectUtils.requireNonNull(getApplicationContext()),
                    account,
                    provider,
                    driveService,
                    authToken,
                    new SyncResult()).syncNewRecordings(syncFolder);
        } catch (RemoteException e) {
            // The helper's constructor can throw RemoteException; it is logged and this upload
            // pass is skipped with no retry here.
            LogUtils.logWarning("UploadService", "Failed to create RecordingsSyncHelper: " + e);
        }
    }

}
