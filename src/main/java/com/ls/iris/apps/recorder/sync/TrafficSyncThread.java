/*
 * Carries out one run of the sync service off the main thread. It checks that syncing is allowed,
 * resolves the stored sync folder and account, authenticates, and fetches the sync folder's Drive
 * file, then calls the owner's performSync until no restart is requested. A failed check ends the
 * run early. The finally block releases the provider client, clears the owner's running flag and
 * stops the service, whichever way the run ends.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.model.File;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.common.util.LogUtils;

import java.io.IOException;

final class TrafficSyncThread extends Thread {

    final TrafficSyncService owner;

    private final Context context;
    private final ContentProviderClient client;
    private final GoogleDriveAuthenticator driveSyncer;

    /**
     * The provider client for the recordings URI is acquired on the calling thread when the thread
     * object is built, and run releases it when it ends.
     */
    TrafficSyncThread(TrafficSyncService owner, Context context) {
        super("TrafficService$TrafficThread");
        this.owner = owner;
        this.context = context;
        this.client = context.getContentResolver().acquireContentProviderClient(
                RecordingsContract.contentUri);
        this.driveSyncer = new GoogleDriveAuthenticator(context);
    }

    @Override
    public void run() {
        try {
            SyncSettings syncSettings = SyncSettings.getInstance(context);
            SyncResult syncResult = new SyncResult();
            if (!SyncUtils.canSync(context, syncSettings, syncResult, true)) {
                return;
            }
            SyncFolder syncFolder = syncSettings.getSyncFolder();
            if (syncFolder == null) {
                LogUtils.logWarning("TrafficService", "syncFolder is null. Aborting");
                return;
            }
            Account syncAccount = SyncUtils.findAccountByName(context, syncSettings.getAccountName());
            if (syncAccount == null) {
                LogUtils.logWarning("TrafficService", "syncAccount is null. Aborting");
                return;
            }
            // A fresh SyncResult is used from here on, so stats from canSync are dropped.
            syncResult = new SyncResult();
            if (!driveSyncer.authenticateAndReport(syncAccount, syncResult)) {
                return;
            }

            File rootFile;
            try {
                // The stored folderName is passed to Drive as the file id to fetch.
                rootFile = driveSyncer.getDriveService().files().get(syncFolder.folderName).execute();
            } catch (GoogleJsonResponseException e1) {
                // A 404 means the stored folder no longer exists, so the run requests that the
                // sync status be cleared before it stops.
                if (e1.getStatusCode() == 404) {
                    LogUtils.info("TrafficService", "Sync folder file no longer exists.");
                    SyncStatusService.requestClearSyncStatus(context);
                    return;
                }
                LogUtils.logWarning("TrafficService", "Failed to obtain sync folder file: " + e1);
                return;
            } catch (IOException e) {
                LogUtils.logWarning("TrafficService", "Failed to obtain sync folder file: " + e);
                return;
            }
            if (rootFile == null) {
                LogUtils.logWarning("TrafficService", "Failed to obtain sync folder file. Aborting.");
                return;
            }

            // restartRequested is cleared before each pass, so a start arriving while performSync
            // runs sets it again and causes one more pass; several starts during one pass still
            // add only one more.
            do {
                owner.restartRequested = false;
                owner.performSync(syncAccount, client, driveSyncer.getDriveService(),
                        driveSyncer.getAuthToken(), rootFile);
            } while (owner.restartRequested);

        } finally {
            // This also runs after an early return, so a failed check still frees the client and
            // lets a later start command launch a new thread.
            client.release();
            owner.running = false;
            owner.stopSelf();
        }
    }
}
