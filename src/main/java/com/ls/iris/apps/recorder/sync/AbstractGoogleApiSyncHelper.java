/*
 * Base for sync tasks that locate or create a Google Drive folder and hand it to the subclass's
 * syncDriveFile. performSync stores the provider, account and result, authenticates through
 * GoogleDriveAuthenticator, then runs syncWithStoredFolder. If SyncSettings holds a folder,
 * syncFromCloudFolder fetches it by id, untrashes it if needed and refreshes the saved entry. A
 * 404, or no saved folder, leads to ensureSyncFolder, which finds or creates a folder by name
 * under the Drive root and saves its id. Every failure path increments
 * syncResult.stats.numIoExceptions and returns false.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.io.IOException;
import java.util.List;

/**
 * Google API helper.
 */
@SuppressWarnings("Convert2Diamond")
abstract class AbstractGoogleApiSyncHelper extends SyncTask {

    private ContentProviderClient contentProviderClient;

    private Account account;
    /**
     * The private folder methods use this field directly rather than getSyncResult. They are
     * therefore valid only when reached from performSync, which assigns it before calling them.
     */
    private SyncResult syncResult;
    /**
     * Created once in the constructor. It authenticates the account and supplies the Drive service
     * and auth token used by every Drive call here.
     */
    private final GoogleDriveAuthenticator session;

    //----< Helper API >----------------------------------------------------------------------


    /**
     * Autoupdate sync folder and run sync process.
     *
     * @param rootFolder root folder.
     * @return true if not got error.
     */
    private boolean syncExistingFile(File rootFolder, String accountName) {
        // Untrash the folder if it was trashed; abort if untrash fails.
        if (rootFolder.getLabels().getTrashed()) {
            try {
                // The untrashed file replaces rootFolder, so the title and id read below and the
                // file passed to syncDriveFile reflect the restored folder.
                File update = getDriveService()
                        .files()
                        .untrash(rootFolder.getId())
                        .execute();

                // A null result is turned into an IOException so that it takes the same log, count
                // and return-false path as a failed request.
                if (null == update) {
                    throw new IOException("Untrash returned null File");
                } else {
                    rootFolder = update;
                }
            } catch (IOException e) {
                LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkSyncFolderAndPerformSync(): untrash failed: " + e);
                syncResult.stats.numIoExceptions++;
                return false;
            }
        }

        // Despite its name, fileId holds the folder's title, which is compared with the stored
        // account name.
        String fileId = rootFolder.getTitle();

        // Stored value differs from the received file: update settings.
        if (!accountName.equals(fileId)) {
            // Settings are rewritten only when the title differs. The saved pair becomes the Drive
            // id and the current title, so the next run fetches the same id and compares against
            // the new title.
            SyncSettings settings = SyncSettings.getInstance(context);

            settings.setSyncFolder(new SyncFolder(
                    ObjectUtils.requireNonNull(rootFolder.getId()),
                    ObjectUtils.requireNonNull(fileId)));
        }

        return syncDriveFile(rootFolder);
    }

    private boolean syncFromCloudFolder(SyncFolder syncFolder) {
        // Try to obtain syncFolder by it's id.
        File rootFolder;

        try {
            // syncFolder.folderName is used as a Drive file id here, matching the id that
            // ensureSyncFolder and syncExistingFile store as the first SyncFolder argument.
            rootFolder = getDriveService()
                    .files()
                    .get(syncFolder.folderName) // == root_folder_id
                    .execute();
        } catch (GoogleJsonResponseException e) {
            // GoogleJsonResponseException extends IOException, so this catch must come before the
            // IOException one. Only 404 falls back to searching for or creating a folder; any
            // other HTTP status counts as an I/O failure.
            switch (e.getStatusCode()) {
                case 404:
                    LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkSyncFolderAndPerformSync(): Remote folder not found. Creating new one");
                    return ensureSyncFolder(syncFolder.accountName);

                default:
                    LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkSyncFolderAndPerformSync(): Failed to get drive file: " + e);
                    syncResult.stats.numIoExceptions++;
                    return false;
            }
        } catch (IOException e) {
            LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkSyncFolderAndPerformSync(): Failed to get drive file: " + e);
            syncResult.stats.numIoExceptions++;
            return false;
        }

        if (null == rootFolder) {
            LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkSyncFolderAndPerformSync(): getFile() returned null");
            syncResult.stats.numIoExceptions++;
            return false;
        }

        return syncExistingFile(rootFolder, syncFolder.accountName);
    }

    /**
     * Looks for a folder named accountName directly under the Drive root and creates one there if
     * none exists. It then saves its id and syncs it.
     */
    private boolean ensureSyncFolder(String accountName) {
        File rootFolder;
        Drive drive = getDriveService();

        try {
            List<File> list = GoogleDriveUtils.findFile(drive, accountName, "root",
                    "application/vnd.google-apps.folder");

            // If several folders share the name, the first entry returned by findFile is used and
            // the others are ignored.
            rootFolder = !list.isEmpty() ? list.get(0) : null;
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
            LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkSyncFolderAndPerformSync(): failed to list root children " + e);
            return false;
        }

        if (null == rootFolder) {
            // Reached only when the search succeeded but found nothing; a failed search has
            // already returned false.
            try {
                rootFolder = GoogleDriveUtils.createFile(drive,
                        "root",
                        accountName,
                        ObjectUtils.requireNonNull("application/vnd.google-apps.folder"));
            } catch (IOException e) {
                syncResult.stats.numIoExceptions++;
                LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkSyncFolderAndPerformSync(): failed to create sync folder " + e);
                return false;
            }
        }

        // Covers createFile returning null; a folder found by the search is non-null here.
        if (null == rootFolder) {
            LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkFolderAndPerformSync(): Created syncFolder is null. Aborting.");
            syncResult.stats.numIoExceptions++;
            return false;
        }

        String rootId = rootFolder.getId();

        // Without an id the folder could not be saved or fetched on a later run, so the sync stops
        // before storing anything.
        if (null == rootId) {
            LogUtils.logWarning("AbstractGoogleApiSyncHelper.class", "checkFolderAndPerformSync(): syncFolder id is null. Aborting.");
            syncResult.stats.numIoExceptions++;
            return false;
        }

        // Store found syncFolder id for later use.
        SyncSettings.getInstance(context).setSyncFolder(new SyncFolder(rootId, accountName));

        return syncDriveFile(rootFolder);
    }

    /**
     * Try to sync with previously used sync folder, otherwise,
     * find previously created one, if both attempts was failed,
     * create new syncFolder.
     *
     * @return false on error.
     */
    private boolean syncWithStoredFolder() {
        // Retrieve previously selected from settings.
        final SyncFolder selectedFolder = SyncSettings.getInstance(context).getSyncFolder();

        // A saved folder is always tried by id first; only a 404 on that fetch falls back to the
        // name search.
        if (null != selectedFolder) {
            return syncFromCloudFolder(selectedFolder);
        }

        // With nothing saved, the environment name serves as the folder name and is stored as the
        // SyncFolder's account name.
        return ensureSyncFolder(SyncSettings.getEnvironmentName());
    }

    //----< SyncTask >------------------------------------------------------------------------

    /**
     * Create new syncHelper.
     *
     * @param context app context.
     */
    AbstractGoogleApiSyncHelper(Context context) {
        // The context given to SyncTask is the inherited context that the folder methods pass to
        // SyncSettings.getInstance.
        super(context);

        // Create google drive authenticator.
        this.session = new GoogleDriveAuthenticator(context);
    }

    /**
     * Try to synchronize existent folder.
     *
     * @param rootFolder sync folder.
     * @return {@code true} if syncFolder was operational.
     */
    protected abstract boolean syncDriveFile(File rootFolder);

    //----< Accessors in the implementation >-------------------------------------------------

    protected final ContentProviderClient getContentProviderClient() {
        // Throws IllegalStateException until performSync has assigned the field. getAccount and
        // getSyncResult follow the same rule.
        if (contentProviderClient == null) {
            throw new IllegalStateException("Should be called after onConnected() is called");
        }
        return contentProviderClient;
    }

    protected final Account getAccount () {
        if (account == null) {
            throw new IllegalStateException("getAccount() Should be called after onConnected() is called");
        }
        return account;
    }

    /**
     * Unlike the accessors above, this has no guard; it returns whatever the authenticator holds
     * at the time of the call.
     */
    protected final Drive getDriveService() {
        return session.getDriveService();
    }

    protected final SyncResult getSyncResult() {
        if (syncResult == null) {
            throw new IllegalStateException("getSyncResult() Should be called after onConnected() is called");
        }
        return syncResult;
    }

    protected final String getAuthToken() {
        return session.getAuthToken();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean performSync(Account account,
                                        @SuppressWarnings("UnusedParameters") String authTokenType,
                                        ContentProviderClient provider, SyncResult result) {
        // Preinit sync task variables.
        this.contentProviderClient = provider;
        // All three fields are assigned before authentication, so the accessors work inside
        // syncDriveFile and the failure counters have a target.
        this.account = account;
        this.syncResult = result;

        // Try to authenticate; if failed return false.
        if (!session.authenticateAndReport(account, result)) {
            // On authentication failure no Drive request is made; the result is left as the
            // authenticator reported it.
            return false;
        }

        return syncWithStoredFolder();
    }
}
