/*
 * Runs one Drive sync pass under a root folder as a chain of steps. Each step is guarded by a bit
 * in the SyncSettings flags and clears that bit only when it succeeds, so failed or skipped steps
 * stay pending for the next pass. Categories run first, and their failure aborts everything. The
 * recordings steps then share one RecordingsSyncHelper. Once the remote pull has not failed, the
 * download and upload services are started whatever the later steps returned.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.google.api.services.drive.model.File;
import com.ls.iris.common.util.LogUtils;

/**
 * Helper class that orchestrates synchronization of categories and recordings.
 * <p>Starts the recordings download and upload services afterwards.</p>
 * @see CategoriesSyncHelper
 * @see RecordingsSyncHelper
 */
final class GoogleDriveSyncHelper extends AbstractGoogleApiSyncHelper {

    GoogleDriveSyncHelper(Context context) {
        super(context);
    }

    /**
     * Returns true only if the deleted step, the remote pull and the last local step in the chain
     * all succeeded.
     */
    @Override
    protected boolean syncDriveFile(File rootFile) {
        SyncSettings settings = SyncSettings.getInstance(context);

        final boolean categoriesSynced = new CategoriesSyncHelper(context, this.getAccount(), this.getContentProviderClient(),
                this.getDriveService(), this.getSyncResult()).sync(rootFile);

        if (!categoriesSynced) {
            LogUtils.logWarning("GoogleDriveSyncHelper", "Sync categories failed. Aborting.");
            return false;
        }

        // Bit 1 is cleared only after categories have synced.
        settings.removeFlags(1);

        RecordingsSyncHelper recordingsHelper;

        // If the helper cannot be built, the error counts as one I/O exception and the pass ends,
        // with bit 1 already cleared.
        try {
            recordingsHelper = new RecordingsSyncHelper(this.context,this.getAccount(), this.getContentProviderClient(),
                    this.getDriveService(),this.getAuthToken(), this.getSyncResult());
        } catch (RemoteException e) {
            LogUtils.logWarning("GoogleDriveSyncHelper", "Failed creating RecordingSyncHelper: " + e);
            this.getSyncResult().stats.numIoExceptions += 1;
            return false;
        }

        boolean syncedDeleted = true;

        // Flags are read again before each step, so a bit that has already been cleared skips its
        // step.
        if (SyncFlags.hasFlag(settings.getFlags(), 16)) {
            syncedDeleted = recordingsHelper.syncRecordingsLocallyDeleted();
            if (syncedDeleted) {
                settings.removeFlags(16);
            } else {
                LogUtils.logWarning("GoogleDriveSyncHelper", "Sync deleted recordings failed");
            }
        }

        boolean syncedFromRemote = true;

        if (SyncFlags.hasFlag(settings.getFlags(), 2)) {
            syncedFromRemote = recordingsHelper.syncRecordingsFromRemote(rootFile);

            if (syncedFromRemote) {
                settings.removeFlags(2);
            } else {
                LogUtils.logWarning("GoogleDriveSyncHelper", "Sync recordings from remote failed.");
                // A failed remote pull ends the pass before the local-change steps run and before
                // the services start.
                return false;
            }
        }

        // Of the three steps below, the last one that ran decides the outcome
        boolean syncedModified = true;

        if (SyncFlags.hasFlag(settings.getFlags(), 8)) {
            syncedModified = recordingsHelper.syncLocallyUpdatedRecordings(rootFile);

            if (syncedModified) {
                settings.removeFlags(8);
            } else {
                LogUtils.logWarning("GoogleDriveSyncHelper", "Sync modified recordings failed.");
            }
        }

        // Each result is seeded with the one before it, so an unrun step passes the earlier
        // outcome along. For example, if the modified step fails and bits 32 and 4 are unset,
        // syncedAdded ends false; if bit 4 is set and that step succeeds, it ends true.
        boolean syncedConvertedToRemoteOnly = syncedModified;

        if (SyncFlags.hasFlag(settings.getFlags(), 32)) {
            syncedConvertedToRemoteOnly = recordingsHelper.syncRecordingsConvertToRemoteOnly();
            if (syncedConvertedToRemoteOnly) {
                settings.removeFlags(32);
            } else {
                LogUtils.logWarning("GoogleDriveSyncHelper", "Sync convert recordings to remote only failed.");
            }
        }

        boolean syncedAdded = syncedConvertedToRemoteOnly;

        if (SyncFlags.hasFlag(settings.getFlags(), 4)) {
            syncedAdded = recordingsHelper.syncRecordingsLocallyAdded();

            if (syncedAdded) {
                settings.removeFlags(4);
            } else {
                LogUtils.logWarning("GoogleDriveSyncHelper", "Sync recordings locally added failed");
            }
        }

        // Started on every pass that gets this far, even when a later local step failed.
        context.startService(new Intent(context, RecordingsDownloadService.class));
        context.startService(new Intent(context, RecordingsUploadService.class));

        return syncedAdded && syncedFromRemote && syncedDeleted;
    }

    public static boolean hasFlag(int status) {
        // Any of the six sync flags (1, 2, 4, 8, 16, 32) set
        return (status & 0x3f) != 0;
    }

}
