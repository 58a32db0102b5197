/*
 * Reconciles recording categories between the local categories provider and the folders under a
 * Google Drive sync folder. sync runs the steps in a fixed order: push locally deleted categories,
 * load local rows, list remote folders into remoteFiles, reconcile linked pairs, import or link
 * unlinked remote folders, reload local rows, then create remote folders for rows still lacking a
 * cloud id. Each step returns a success flag and adds its error and change counts to the shared
 * SyncResult. localCategories and remoteFiles are instance state that later steps read after
 * earlier steps fill them.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.RemoteException;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CategoriesSyncHelper {

    /**
     * Remote category folders keyed by Drive file id; filled by fetchRemoteCategories and read
     * when matching linked local rows and when importing unlinked folders.
     */
    private final Map<String, File> remoteFiles = new HashMap<>();

    /**
     * Cleared and refilled by each loadLocalCategories call.
     */
    private final Set<LocalCategory> localCategories = new HashSet<>();

    private final Context context;
    private final Account account;
    private final ContentProviderClient providerClient;
    private final Drive driveService;
    /**
     * Every step adds its IO failures, skipped entries, inserts and updates to these shared stats;
     * the field is package-visible rather than private.
     */
    final SyncResult syncResult;

    CategoriesSyncHelper(Context context,
                         Account syncAccount,
                         ContentProviderClient providerClient,
                         Drive driveService,
                         SyncResult syncResult) {
        this.context = context;
        this.account = syncAccount;
        this.providerClient = providerClient;
        this.driveService = driveService;
        this.syncResult = syncResult;
    }

    /**
     * The deletion pass runs first and its result is kept aside, so a failed deletion does not
     * stop the other steps and only makes the final result false. The other steps are chained with
     * &&, so the first one returning false skips all later ones. The second loadLocalCategories
     * sees rows inserted or linked by saveRemoteCategoriesLocally, so
     * createMissingRemoteCategories does not create folders for categories that were just linked.
     */
    public boolean sync(File syncFolder) {
        boolean deletedSynced = syncCategoriesLocallyDeleted(syncFolder);
        return loadLocalCategories()
                && fetchRemoteCategories(syncFolder)
                && syncRemotelyExistingCategories(syncFolder)
                && saveRemoteCategoriesLocally()
                && loadLocalCategories()
                && createMissingRemoteCategories(syncFolder)
                && deletedSynced;
    }

    /**
     * Deletes remotely the categories that were deleted locally.
     * Files of such categories are moved to the sync folder first.
     */
    public boolean syncCategoriesLocallyDeleted(final File syncFolder) {

        final SyncSettings settings = SyncSettings.getInstance(context);
        final Set<String> deletedCategories = settings.getDeletedCategories();
        // An empty stored set counts as success and makes no network call.
        if (deletedCategories.isEmpty()) {
            return true;
        }

        // Both callbacks report into one status. The stored deleted set is cleared only when
        // status.isSucceeded() holds after the whole batch, so any single failure keeps the set for a later
        // pass.
        final BatchStatus status = new BatchStatus();
        JsonBatchCallback<Void> voidCallback = new RecordingCallback(this, status);
        JsonBatchCallback<ParentReference> parentCallback = new RecordingRequestCallback(this, status);

        ParentReference parentReference = new ParentReference();
        parentReference.setId(syncFolder.getId());

        try {
            BatchRequest batch = ObjectUtils.requireNonNull(driveService.batch());
            for (String deleted : deletedCategories) {
                // A null entry aborts the whole pass with an unchecked exception instead of being
                // skipped.
                if (deleted == null) {
                    throw new RuntimeException("Deleted category cloud id is null");
                }
                // The folder delete is queued only after its children were listed and queued for
                // moving; if listing fails, the folder is left in place and the entry is counted
                // as skipped.
                boolean can = moveToRootFolder(deleted, parentReference, batch, voidCallback, parentCallback);
                if (can) {
                    driveService.files().delete(deleted).queue(batch, voidCallback);
                } else {
                    syncResult.stats.numSkippedEntries += 1;
                }
            }
            // When nothing was queued, for example because every listing failed, this returns true
            // and the stored set stays as it is.
            if (batch.size() == 0) {
                return true;
            }
            // Sends all queued parent moves and deletes as one batch; each request's result
            // reaches status through one of the two callbacks.
            batch.execute();
            if (status.isSucceeded()) {
                settings.clearDeletedCategories();
                ParseNotificationManager.getInstance(context).sendNotification(
                        SyncMessages.createDeleteCategoriesMessage(ObjectUtils.requireNonNull(account.name), deletedCategories));
                return true;
            }
        } catch (IOException e) {
            // An IOException from building, queueing or executing the batch ends here and yields
            // false, and the stored set is kept for a later pass.
            LogUtils.logWarning("CategoriesSyncHelper", "syncCategoriesLocallyDeleted() " + e);
        }

        return false;
    }

    /**
     * Lists the category folder's recording children and queues two requests per child on the
     * caller's batch: add the sync folder as a parent, then remove the category as a parent.
     * Nothing is executed here. Returns true once listing and queueing succeed, even with zero
     * children, and false when either throws an IOException.
     */
    private boolean moveToRootFolder(String categoryId,
                                     ParentReference rootFolderReference,
                                     BatchRequest batch,
                                     JsonBatchCallback<Void> voidCallback,
                                     JsonBatchCallback<ParentReference> parentCallback) {

        boolean listed = false;
        // The MIME types of every RecordFormat form the filter, so only children of those types
        // are listed and moved.
        RecordFormat[] formats = RecordFormat.values();
        String[] formatMimes = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            formatMimes[i] = formats[i].mimeType;
        }
        try {
            List<File> children =
                    GoogleDriveUtils.listChildren(driveService, categoryId, formatMimes);
            for (File sub : children) {
                driveService.parents().insert(sub.getId(), rootFolderReference)
                        .queue(batch, parentCallback);
                driveService.parents().delete(sub.getId(), categoryId).queue(batch, voidCallback);
            }
            listed = true;
        } catch (IOException e) {
            LogUtils.logWarning("CategoriesSyncHelper", "moveToRootFolderd() " + e);
        }
        return listed;
    }

    /**
     * Rebuilds localCategories from every row of the categories URI. On a RemoteException or a
     * null cursor it counts an IO exception and returns false, with the set already cleared. An
     * empty table makes moveToFirst false and isAfterLast true, so the loop is skipped and the set
     * stays empty.
     */
    private boolean loadLocalCategories() {

        localCategories.clear();
        Cursor cs = null;
        try {
            cs = providerClient.query(
                    CategoryColumns.categoriesUri, CategoryColumns.projection, null, null, null);
        } catch (RemoteException e) {
            LogUtils.logWarning("CategoriesSyncHelper", "loadLocalCategories() load failed: " + e);
            syncResult.stats.numIoExceptions += 1;
            return false;
        }
        if (cs == null) {
            LogUtils.logWarning("CategoriesSyncHelper", "loadLocalCategories() load failed: cursor is null");
            syncResult.stats.numIoExceptions += 1;
            return false;
        }
        try {
            cs.moveToFirst();
            while (!cs.isAfterLast()) {

                localCategories.add(new LocalCategory(cs));

                cs.moveToNext();
            }
        } finally {
            cs.close();
        }
        return true;
    }

    /**
     * Adds every folder-typed child of the sync folder to remoteFiles under its id; entries are
     * only added here. A missing sync-folder id or child id throws, while a listing failure is
     * counted and returns false with remoteFiles unchanged.
     */
    private boolean fetchRemoteCategories(File syncFolder) {

        String syncFolderId = syncFolder.getId();
        if (syncFolderId == null) {
            throw new IllegalArgumentException("syncFolder shoud have an id!");
        }

        List<File> categoryFiles;
        try {
            categoryFiles = GoogleDriveUtils
                    .listChildren(driveService, syncFolderId, "application/vnd.google-apps.folder");
        } catch (IOException e) {
            LogUtils.logWarning("CategoriesSyncHelper", "Error fetching remote categories: " + e);
            syncResult.stats.numIoExceptions += 1;
            return false;
        }

        for (File remote : categoryFiles) {
            String fileId = remote.getId();
            if (fileId == null) {
                throw new IllegalArgumentException("Category File should have an id");
            }
            remoteFiles.put(fileId, remote);
        }

        return true;
    }

    /**
     * For each local category already linked to a cloud id, either queues deletion of its row or
     * reconciles it with its remote folder. Queued row deletions are applied in one provider batch
     * after the loop, while remote patches and local field updates happen inside it. An exception
     * from the loop or the batch returns false, and deletions queued before the exception are not
     * applied. Otherwise the result is pendingChanges.success, which per-category failures set to
     * false.
     */
    private boolean syncRemotelyExistingCategories(File syncFolder) {

        PendingChanges pendingChanges = new PendingChanges();

        try {
            for (LocalCategory local : localCategories) {
                if (local == null) {
                    throw new IllegalArgumentException("mLocalCategoriesMap should not contain null values");
                }
                // Unlinked rows are handled by createMissingRemoteCategories after the reload.
                if (local.cloudId == null) {
                    continue;
                }
                syncCategoryMetadata(syncFolder, local, pendingChanges);

            }
            if (!pendingChanges.operations.isEmpty()) {
                // Row deletions are applied together only after every linked category has been
                // processed.
                providerClient.applyBatch(pendingChanges.operations);
            }
            if (!pendingChanges.deletedIds.isEmpty()) {
                // deletedIds holds values taken from remote update results in
                // syncExistingCategory.
                ParseNotificationManager.getInstance(context).sendNotification(
                        SyncMessages.createUpdateCategoriesMessage(ObjectUtils.requireNonNull(account.name), pendingChanges.deletedIds));
            }
            return pendingChanges.success;
        } catch (IOException | RemoteException | OperationApplicationException e) {
            LogUtils.logWarning("CategoriesSyncHelper", "syncRemotelyExistingCategories(): " + e);
            syncResult.stats.numIoExceptions += 1;
            return false;
        }
    }

    /**
     * A linked category whose cloud id is not among the listed folders is taken as removed
     * remotely, so a delete of its local row is queued through the sync-adapter URI; otherwise the
     * pair goes to syncExistingCategory.
     */
    private void syncCategoryMetadata(File syncFolder, LocalCategory local, PendingChanges pendingChanges) throws IOException {

        if (local.cloudId == null) {
            throw new IllegalArgumentException("syncCategoryMetadata(): category should have a cloud id");
        }

        File remote = remoteFiles.get(local.cloudId);
        if (remote == null) {
            pendingChanges.operations.add(ContentProviderOperation.newDelete(
                    SyncAdapterUris.asSyncAdapter(CategoriesContract.categoryUri(local.id))
            ).build());
        } else {
            syncExistingCategory(syncFolder, remote, local, pendingChanges);
        }
    }

    /**
     * Reconciles one linked pair in three phases: untrash the remote folder if needed, settle
     * title, color and order by modification time, then repair the folder's parents. Failures of
     * the untrash, the local update or the parent batch set pendingChanges.success to false
     * instead of throwing; the remote patch and the batch execution may throw IOException to the
     * caller.
     */
    private void syncExistingCategory(File syncFolder,
                                       File remote,
                                       LocalCategory local,
                                       PendingChanges pendingChanges) throws IOException {

        String cloudId = local.cloudId;
        if (cloudId == null) {
            throw new IllegalArgumentException("syncExistingCategory() category argument should have a cloudId");
        }

        // Find out if the file is trashed
        boolean trashed = remote.getLabels().getTrashed();
        // If untrashing fails, the method returns before comparing fields, so this category is not
        // reconciled in this pass.
        if (trashed) {
            try {
                driveService.files().untrash(cloudId).execute();
            } catch (IOException e) {
                LogUtils.logWarning("CategoriesSyncHelper", "syncExistingCategory() untrash failed: " + e);
                syncResult.stats.numIoExceptions += 1;
                pendingChanges.success = false;
                return;
            }
        }

        // Compare remote and local; the more recently updated side wins.
        String colorString = GoogleDriveUtils.getProperty(remote, "color");
        // A missing property counts as 0; a non-numeric value throws NumberFormatException, which
        // is not caught here.
        final int remoteColor = colorString == null ? 0 : Integer.parseInt(colorString);
        String orderString = GoogleDriveUtils.getProperty(remote, "order");
        final int remoteOrder = orderString == null ? 0 : Integer.parseInt(orderString);
        boolean colorChanged = remoteColor != local.color;
        boolean orderChanged = remoteOrder != local.order;
        // Titles are compared exactly, so a change in letter case alone counts as a title change.
        boolean titleChanged = !local.name.equals(remote.getTitle());
        List<ParentReference> parents = remote.getParents();
        // True when there are no parents or the first one differs from syncFolder.getId(). Parents
        // after the first are not compared.
        boolean folderChanged = parents.isEmpty()
                || !parents.get(0).getId().equals(syncFolder.getId());
        if (titleChanged || colorChanged || orderChanged) {
            // The remote time is divided from milliseconds down to whole seconds before it is
            // compared with local.updatedOn, and ties go to local. For example, 1500999 ms becomes
            // 1500, so a local updatedOn of 1500 pushes the local values.
            long remoteUpdated = remote.getModifiedDate().getValue() / 1000;
            if (local.updatedOn >= remoteUpdated) {
                // The patch carries only the changed fields, so the other remote fields are left
                // as they are.
                File patchFile = new File();
                if (titleChanged) {
                    patchFile.setTitle(local.name);
                }
                if (colorChanged) {
                    GoogleDriveUtils.setProperty(patchFile, "color",
                            Integer.toString(local.color));
                }
                if (orderChanged) {
                    GoogleDriveUtils.setProperty(patchFile, "order",
                            Integer.toString(local.order));
                }
                File remoteUpdateResult = driveService
                        .files()
                        .update(cloudId, patchFile).execute();
                if (remoteUpdateResult != null) {
                    pendingChanges.deletedIds.add(remoteUpdateResult.getId());
                }
            } else {
                // The remote side is newer, so remote values are written into the local row.
                ContentValues values = new ContentValues(3);
                if (titleChanged) {
                    values.put("category_name", remote.getTitle());
                }
                // A remote color of 0, missing or stored, is not copied and the local color is
                // kept; order is copied whenever the property exists, even if it is 0. For
                // example, a remote order "0" against a local order of 3 sets the local order to
                // 0.
                if (colorChanged && remoteColor != 0) {
                    values.put("category_color", remoteColor);
                }
                if (orderChanged && orderString != null) {
                    values.put("category_order", remoteOrder);
                }
                // No update is sent when no field qualifies, for example when only the color
                // differed and the remote color is 0.
                if (values.size() != 0) {
                    try {
                        providerClient.update(SyncAdapterUris.asSyncAdapter(CategoriesContract.contentUri),
                                values, "_id=?", new String[]{local.id});
                    } catch (RemoteException e) {
                        LogUtils.logWarning("CategoriesSyncHelper", "syncExistingCategory() local update failed " + e);
                        syncResult.stats.numIoExceptions += 1;
                        pendingChanges.success = false;
                    }
                }
            }
        }
        // The category is not directly under the sync folder.
        if (folderChanged) {
            // Parent repair uses its own batch for this category; syncParents decides what to
            // queue, and the batch runs only if something was queued.
            BatchRequest batch = ObjectUtils.requireNonNull(driveService.batch());
            BatchStatus status = new BatchStatus();
            if (folderChanged || parents.size() > 1) {
                GoogleDriveUtils.syncParents(driveService, remote,
                        ObjectUtils.requireNonNull(syncFolder.getId()), batch, status, syncResult);
            }
            if (batch.size() != 0) {
                batch.execute();
                if (!status.isSucceeded()) {
                    pendingChanges.success = false;
                }
            }
        }
    }


    /**
     * Imports remote folders that no local row is linked to. A local row with the same title is
     * linked by setting its cloud id; otherwise a new row is inserted while the category limit
     * allows. Inserts and links are collected into two lists and applied in the finally block, so
     * whatever was queued is applied even if a later query threw. Folders with a null id or title
     * are counted as skipped.
     */
    private boolean saveRemoteCategoriesLocally() {

        ArrayList<ContentProviderOperation> operations = new ArrayList<>(remoteFiles.size());
        ArrayList<ContentProviderOperation> updates = new ArrayList<>(remoteFiles.size());
        final int[] categoryColors = context.getResources().getIntArray(R.array.color_categories);
        Set<Integer> availableColors = new HashSet<>();
        Set<Integer> usedColors = new HashSet<>();
        Cursor colors;

        try {
            colors = providerClient.query(CategoriesContract.contentUri,
                    new String[]{"category_color"}, null, null, null);
            if (colors == null) {
                LogUtils.logWarning("CategoriesSyncHelper", "saveRemoteCategoriesLocally(): Color cursor is null. Aborting.");
                return false;
            }
            try {
                colors.moveToFirst();
                while (!colors.isAfterLast()) {
                    usedColors.add(colors.getInt(0));
                    colors.moveToNext();
                }
            } finally {
                colors.close();
            }
            // availableColors is the palette minus the colors already used locally, falling back
            // to the full palette when every color is used; for example, palette {A, B, C} with A
            // used gives {B, C}.
            for (int i : categoryColors) {
                if (!usedColors.contains(i)) {
                    availableColors.add(i);
                }
            }
            if (availableColors.isEmpty()) {
                for (int i : categoryColors) {
                    availableColors.add(i);
                }
            }

            int categoryCount = colors.getCount();
            // The category limit depends on whether the categories feature is unlocked
            final int remainingCategories;
            // The limit is 20 categories in total when the feature is unlocked and 2 when it is
            // locked. With 18 rows and the feature unlocked, 2 remain; with 3 rows and it locked,
            // the value is -1 and no row is inserted.
            if (PromoHelper.getInstance(context).isFeatureUnlocked(PromoFeature.FEATURE_CATEGORIES)) {
                remainingCategories = 20 - categoryCount;
            } else {
                remainingCategories = 2 - categoryCount;
            }

            // One ContentValues is reused for each insert and cleared after its operation is
            // built.
            ContentValues values = new ContentValues(4);
            for (File rc : remoteFiles.values()) {
                String fileId = rc.getId();
                if (fileId == null) {
                    LogUtils.logWarning("CategoriesSyncHelper", "saveRemoteCategoriesLocally(): File id is null. Skipping.");
                    syncResult.stats.numSkippedEntries += 1;
                    continue;
                }

                String title = rc.getTitle();
                if (title == null) {
                    LogUtils.logWarning("CategoriesSyncHelper", "saveRemoteCategoriesLocally(): File title is null. Skipping.");
                    syncResult.stats.numSkippedEntries += 1;
                    continue;
                }

                String existingLocalId = findLocalIdByCloudId(fileId);
                if (existingLocalId == null) {
                    // Linking by title runs even when no insert slots remain, because it adds no
                    // row.
                    String localId = findLocalIdByName(title);
                    if (localId == null) {
                        // This uses continue rather than break, so later folders can still be
                        // linked by title.
                        if (remainingCategories <= 0) {
                            continue;
                        }
                        values.put("category_name", title);
                        values.put("category_cloud_id", fileId);

                        String colorString = GoogleDriveUtils.getProperty(rc, "color");
                        int color = colorString == null ? 0 : Integer.parseInt(colorString);
                        // A remote color of 0 or a missing color takes a palette color from
                        // availableColors; which one is not fixed, since HashSet iteration order
                        // is unspecified.
                        if (color == 0) {
                            color = availableColors.iterator().next();
                        }
                        String orderString = GoogleDriveUtils.getProperty(rc, "order");
                        int order = orderString == null ? 0 : Integer.parseInt(orderString);

                        values.put("category_color", color);
                        values.put("category_order", order);

                        // The color is removed even when it came from remote, and the set is
                        // refilled once it is empty, so the next import still gets a color.
                        availableColors.remove(color);
                        if (availableColors.isEmpty()) {
                            for (int i : categoryColors) {
                                availableColors.add(i);
                            }
                        }
                        ContentProviderOperation op = ContentProviderOperation.newInsert(
                                SyncAdapterUris.asSyncAdapter(CategoriesContract.contentUri))
                                .withValues(values)
                                .build();
                        operations.add(op);
                        values.clear();
                        // Once the inserts reach the remaining limit the loop ends, so any later
                        // folders, including ones that would only be linked by title, wait for a
                        // later pass. With 2 remaining, the second insert ends the loop.
                        if (operations.size() >= remainingCategories) {
                            break;
                        }
                    } else {
                        ContentProviderOperation op = ContentProviderOperation.newUpdate(
                                SyncAdapterUris.asSyncAdapter(CategoriesContract.contentUri))
                                .withValue("category_cloud_id", fileId)
                                .withSelection("_id=?", new String[]{localId})
                                .build();
                        updates.add(op);
                    }
                }
            }
        } catch (RemoteException e) {
            // The method returns false here, but the finally block still applies the inserts and
            // links queued so far.
            LogUtils.logWarning("CategoriesSyncHelper", "saveRemoteCategoriesLocally(): Error syncing file: " + e);
            syncResult.stats.numIoExceptions += 1;
            return false;
        } finally {
            // Inserts and links are separate batches; a failure in one is logged and counted but
            // does not stop the other or change the result.
            if (!operations.isEmpty()) {
                try {
                    providerClient.applyBatch(operations);
                    syncResult.stats.numInserts += operations.size();
                } catch (RemoteException | OperationApplicationException e) {
                    LogUtils.logWarning("CategoriesSyncHelper", "saveRemoteCategoriesLocally(): Error applying insert operations: " + e);
                    syncResult.stats.numIoExceptions += 1;
                }
            }
            if (!updates.isEmpty()) {
                try {
                    providerClient.applyBatch(updates);
                    syncResult.stats.numUpdates += updates.size();
                } catch (RemoteException | OperationApplicationException e) {
                    LogUtils.logWarning("CategoriesSyncHelper", "doSyncRemoteCategories(): Error applying update operations: " + e);
                    syncResult.stats.numIoExceptions += 1;
                }
            }
        }

        return true;
    }

    /**
     * Runs on the reloaded localCategories, so rows linked during the import step are skipped.
     * Each row still without a cloud id gets a remote folder; a failure counts as skipped and
     * makes the result false, but the loop goes on with the other rows. One notification is sent
     * when at least one folder was created.
     */
    private boolean createMissingRemoteCategories(File syncFolder) {

        int savedCategories = 0;
        boolean doneAll = true;
        for (LocalCategory category : localCategories) {
            if (category.cloudId == null) {
                if (createRemoteCategory(syncFolder, category)) {
                    savedCategories++;
                } else {
                    doneAll = false;
                    syncResult.stats.numSkippedEntries += 1;
                }
            }
        }
        if (savedCategories != 0) {
            ParseNotificationManager.getInstance(context).sendNotification(SyncMessages
                    .createFetchCategoriesMessage(ObjectUtils.requireNonNull(account.name)));
        }
        return doneAll;
    }

    /**
     * If the local update fails, the remote folder stays unlinked. A later pass may link it by
     * name in saveRemoteCategoriesLocally while slots remain.
     */
    private boolean createRemoteCategory(File syncFolder, LocalCategory local) {

        // Callers pass only unlinked rows; a linked one throws.
        if (local.cloudId != null) {
            throw new IllegalArgumentException("createRemoteCategory(): Category parameter should not have a cloud id");
        }

        File remote;
        try {
            // The folder gets the local name, the folder MIME type, the sync folder as its only
            // parent, and order and color as properties, the same keys syncExistingCategory reads.
            File properCategoryFolder = new File();
            properCategoryFolder.setTitle(local.name);
            properCategoryFolder.setMimeType("application/vnd.google-apps.folder");
            ParentReference reference = new ParentReference();
            reference.setId(syncFolder.getId());
            properCategoryFolder.setParents(Collections.singletonList(reference));
            GoogleDriveUtils.setProperty(properCategoryFolder, "order", Integer.toString(local.order));
            GoogleDriveUtils.setProperty(properCategoryFolder, "color", Integer.toString(local.color));
            remote = driveService.files().insert(properCategoryFolder).execute();
        } catch (IOException e) {
            LogUtils.logWarning("CategoriesSyncHelper", "createCategory(): creating failed " + e);
            syncResult.stats.numIoExceptions += 1;
            return false;
        }

        if (remote == null) {
            LogUtils.logWarning("CategoriesSyncHelper", "createCategory(): created folder is null");
            return false;
        }

        ContentValues values = new ContentValues(1);
        values.put("category_cloud_id", remote.getId());
        try {
            // Writes the new folder id into the row as its cloud id through the sync-adapter URI;
            // success counts as one update.
            providerClient.update(
                    SyncAdapterUris.asSyncAdapter(
                            CategoriesContract.categoryUri(local.id)), values, null, null);
            syncResult.stats.numUpdates += 1;
            return true;
        } catch (RemoteException e) {
            LogUtils.logWarning("CategoriesSyncHelper", "createCategory(): insert failed: " + e);
            syncResult.stats.numIoExceptions += 1;
            return false;
        }

    }

    /**
     * Returns the _id of the first row whose cloud id equals cloudId, or null when none matches. A
     * null cursor is counted as an IO exception and also returns null, which the caller treats as
     * no match.
     */
    private String findLocalIdByCloudId(String cloudId) throws RemoteException {
        String id = null;
        Cursor cursor = providerClient.query(
                CategoriesContract.contentUri, new String[]{"_id"},
                "category_cloud_id=?", new String[]{cloudId}, null);
        if (cursor == null) {
            LogUtils.logWarning("CategoriesSyncHelper", "getLocalCategoryForTitle(): cursor is null");
            syncResult.stats.numIoExceptions += 1;
            return id;
        }
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return id;
    }

    /**
     * Returns the _id of the first row with exactly this name, or null; when several rows share
     * the name, the row the provider returns first is the one linked. A null cursor is handled the
     * same way as in findLocalIdByCloudId.
     */
    private String findLocalIdByName(String title) throws RemoteException {

        String id = null;

        Cursor cursor = providerClient.query(
                CategoriesContract.contentUri, new String[]{"_id"},
                "category_name=?", new String[]{title}, null);
        if (cursor == null) {
            LogUtils.logWarning("CategoriesSyncHelper", "getLocalCategoryForTitle(): cursor is null");
            syncResult.stats.numIoExceptions += 1;
            return id;
        }
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }

        return id;
    }

}
