/*
 * Reconciles audio recordings stored through a content provider with files in the user's Google
 * Drive, in both directions. The constructor maps each local category id to its Drive folder id,
 * and every later lookup of a recording's parent folder goes through that map. Each public sync
 * method selects provider rows in one sync or pin state and handles them one at a time. Per-row
 * work gathers provider operations, changed and synced cloud ids and a success flag in a
 * SyncBatch, which is applied and announced once the pass ends. Recordings move from NONE or null
 * to UPLOAD_REQUESTED, then UPLOADING, then SYNCED; rows taken from Drive wait in NEEDS_UPDATE
 * until their tags are fetched.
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.utils.HttpClientHolder;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.CollectionUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

/**
 * Every public method except syncRecordingsLocallyDeleted is synchronized on the instance, so
 * those passes never overlap on one helper.
 */
final class RecordingsSyncHelper {
    /**
     * Maps a local category id to a Drive folder id. Key 0 holds the sync folder's folderName, so
     * uncategorised recordings (category 0) resolve through the same lookups as any other
     * category.
     */
    private final android.support.v4.util.LongSparseArray<String> categoryIds = new android.support.v4.util.LongSparseArray<>();
    private final Context context;
    private final Account account;
    private final Drive driveService;
    /**
     * Sent as a Bearer Authorization header on the raw HTTP requests and media reads that go
     * around the Drive client.
     */
    private final String accessToken;
    /**
     * Counters in this result are raised by every pass, and the field is package-visible so the
     * owner can read them after the passes finish.
     */
    final SyncResult syncResult;
    private final ContentProviderClient provider;


    /**
     * Throws a RuntimeException when no sync folder is configured. Throws a RemoteException when
     * the category query returns no cursor. After it returns, categoryIds holds one entry for each
     * category that has a cloud id, plus key 0.
     */
    RecordingsSyncHelper(
            Context context, Account account, ContentProviderClient provider,
            Drive driveService, String accessToken, SyncResult syncResult) throws RemoteException {
        this.context = context;
        this.account = account;
        this.provider = provider;
        this.driveService = driveService;
        this.accessToken = accessToken;
        this.syncResult = syncResult;
        SyncFolder syncFolder = SyncSettings.getInstance(context).getSyncFolder();
        if (syncFolder == null) {
            throw new RuntimeException("SyncFolder must be set in sync settings before creating this");
        }

        // Only categories that already have a Drive folder are loaded. A category without one gets
        // no entry, and recordings in it are skipped by the passes that look up their parent.
        Cursor res = provider.query(CategoriesContract.contentUri,
                CategoryCloudIdProjection.projection, "category_cloud_id NOT NULL", null, null);
        if (res == null) {
            throw new RemoteException("Failed to query categories");
        }
        try {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            for (res.moveToFirst(); !res.isAfterLast(); res.moveToNext()) {
                long localId = res.getLong(0);
                String cloudId = res.getString(1);
                // The selection already excludes null cloud ids, so a null here means the provider
                // broke that contract, and construction fails rather than storing a null value.
                if (cloudId == null) {
                    throw new RuntimeException("category_cloud_id returned null, but the selection was non null");
                }
                categoryIds.put(localId, cloudId);
            }
            // Written after the loop, so it replaces any category row whose local id is 0.
            categoryIds.put(0, syncFolder.folderName);
        } finally {
            res.close();
        }
    }

    /**
     * Returns every recording row with this checksum, whether it has a cloud id or not. The result
     * is an empty set when nothing matches, and a RemoteException is thrown when the query gives
     * no cursor.
     */
    private Set<RecordingRow> findRecordingsByChecksum(String md5Checksum) throws RemoteException {
        Cursor c = provider.query(
                RecordingSyncProjection.contentUri,
                RecordingSyncProjection.projection,
                "recording_checksum=?",
                new String[] {md5Checksum}, null);
        if (c == null) {
            throw new RemoteException("Query failed: cursor returned null");
        }
        Set<RecordingRow> recordings = new HashSet<>();
        try {
           for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                recordings.add(new RecordingRow(c));
            }
        } finally {
            c.close();
        }
        return recordings;
    }

    /**
     * Metadata is always reconciled first. Only a row that has no cloud id yet is then linked to
     * this remote file. It is marked SYNCED only if reconciliation returned true; otherwise it is
     * marked NEEDS_UPDATE so the next syncLocallyUpdatedRecordings retries it.
     */
    private void updateLocalRecording(com.google.api.services.drive.model.File mdData, RecordingRow localRecording, String categoryCloudId,
                                      SyncBatch batch) {
        // Reconciliation runs before the cloud-id check, so a row that is already linked still
        // gets its star, title and parent reconciled against Drive.
        boolean remoteTagsSynced = updateRecordingMetadata(mdData, localRecording, categoryCloudId, batch);
        // File ids being null indicates, that the current recording exists only locally
        if (localRecording.cloudId != null) {
            return;
        }
        // Only reached for a local-only row. The row is linked to this Drive file, and its status
        // comes from the reconciliation result.
        ContentValues cv = new ContentValues(2);
        cv.put("recording_cloud_id", mdData.getId());
        cv.put("recording_cloud_sync_status", remoteTagsSynced ?
                SyncStatus.SYNCED.statusCode : SyncStatus.NEEDS_UPDATE.statusCode);
        try {
            // The category is taken from the Drive file's first parent through a provider query. A
            // null result leaves the row's category column unchanged.
            Long categoryId = getLocalCategoryIdForFile(mdData);
            if (categoryId != null) {
                cv.put("recording_category_id", categoryId);
            }
            // Applied straight away rather than queued on the batch, so the link exists even if
            // later steps of the pass fail.
            provider.update(SyncAdapterUris.asSyncAdapter(RecordingsContract.recordingUri(localRecording.recordingId)),
                    cv, null, null);
            syncResult.stats.numUpdates++;
        } catch (RemoteException e) {
            LogUtils.logWarning("RecordingsSyncHelper", "syncWithRecordingVO(): failed to update recording: " + e);
            syncResult.stats.numIoExceptions++;
            batch.success = false;
        }
    }

    /**
     * A 404 means Drive no longer has the file, so the row's cloud state is queued for reset and
     * the batch keeps its success flag. Any other HTTP error is counted and fails the batch.
     */
    private void handleDriveApiError(RecordingRow row, GoogleJsonResponseException e, SyncBatch batch) {
        if (e.getStatusCode() == 404) {
            queueCloudStateReset(row, batch);
        }
        else {
            LogUtils.logWarning("RecordingsSyncHelper", "onGoogleJsonResponseException(): Error getting file: " + e);
            syncResult.stats.numIoExceptions++;
            batch.success = false;
        }
    }

    /**
     * When _data is a file: URI, the recording has a local copy and is checked through the Drive
     * API by cloud id. Otherwise _data holds the remote download URL, written by
     * syncRecordingsFromRemoteCategory, and that URL is fetched directly. Only a 404 leads to a
     * reset. Other statuses are ignored, and IO errors are counted without failing the batch.
     */
    private void checkRemoteFileExists(RecordingRow row, SyncBatch batch) {
        // URI.create throws IllegalArgumentException on a malformed path, and nothing here catches
        // it.
        URI uri = URI.create(row.filePath);
        if ("file".equals(uri.getScheme())) {
            try {
                driveService.files().get(row.cloudId).execute();
            } catch (GoogleJsonResponseException e) {
                handleDriveApiError(row, e, batch);
            } catch (IOException e) {
                LogUtils.logWarning("RecordingsSyncHelper", "checkIfRecordingRemotelyExists(): Error getting file: " + e);
                syncResult.stats.numIoExceptions++;
            }
        }
        else {
            HttpGet requestGet = new HttpGet(uri);
            // The Drive client is not used for this request, so the OAuth token has to be attached
            // by hand.
            requestGet.addHeader("Authorization", "Bearer " + accessToken);
            try {
                StatusLine status = HttpClientHolder.getInstance()
                        .getHttpClient().execute(requestGet).getStatusLine();
                if (status.getStatusCode() == 404) {
                    queueCloudStateReset(row, batch);
                }
            } catch (IOException e) {
                LogUtils.logWarning("RecordingsSyncHelper", "checkIfRecordingRemotelyExists(): Error getting file: " + e);
                syncResult.stats.numIoExceptions++;
            }
            finally {
                // abort sits in finally so the request is ended on every path, including after an
                // exception.
                requestGet.abort();
            }
        }
    }

    /**
     * Used for NEEDS_UPDATE rows. After reconciliation completes, the cloud id is put in
     * syncedCloudIds, so tags are fetched and the row is marked SYNCED later in
     * syncLocallyUpdatedRecordings.
     */
    private void syncRecordingUpdated(
            RecordingRow recording, String categoryCloudId, SyncBatch batch) {
        try {
            // Fresh metadata is fetched so the comparison uses Drive's current star, title,
            // parents and modified time, not the values stored locally.
            com.google.api.services.drive.model.File mdData = driveService.files()
                    .get(recording.cloudId).execute();
            // Turned into an IOException so it gets the same counting and batch failure as a
            // network error.
            if (mdData == null) {
                throw new IOException("Failed to retrieve the file. get returned null");
            }
            // A true result only means no early-returning step failed. A failed duration patch
            // still gives true.
            boolean remoteTagsSynced = updateRecordingMetadata(mdData, recording, categoryCloudId, batch);
            if (remoteTagsSynced) {
                // Only collected here. syncLocallyUpdatedRecordings fetches tags for these ids
                // after the whole cursor has been processed.
                batch.syncedCloudIds.add(recording.cloudId);
            }
        } catch (GoogleJsonResponseException e) {
            handleDriveApiError(recording, e, batch);
        } catch (IOException e) {
            LogUtils.logWarning("RecordingsSyncHelper", "syncRecordingUpdated(): Error getting file: " + e);
            syncResult.stats.numIoExceptions++;
            batch.success = false;
        }
    }

    /*
     * Inserts the recordings of the given remote category that are not known locally and updates
     * the local recordings that match a remote file by checksum.
     */
    private boolean syncRecordingsFromRemoteCategory(long categoryId, String categoryCloudId) {
        // The listing is limited to the MIME types of the known record formats, so other files in
        // the folder never reach the loop.
        RecordFormat[] formats = RecordFormat.values();
        String[] mimeTypes = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            mimeTypes[i] = formats[i].mimeType;
        }
        List<com.google.api.services.drive.model.File> files;
        try {
            files = GoogleDriveUtils.listChildren(driveService, categoryCloudId, mimeTypes);
        } catch (IOException e) {
            LogUtils.logWarning("RecordingsSyncHelper",
                    "syncRecordingsFromRemoteCategory(): Error listing file children: " + e);
            syncResult.stats.numIoExceptions++;
            return false;
        }
        // Sized for the worst case, in which every listed file becomes an insert.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(files.size());
        Set<String> insertedCloudIds = new HashSet<>();
        SyncBatch batch = new SyncBatch();
        // A single retriever is reused for every file that needs its duration measured. It is
        // released in the outer finally.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Passed to setDataSource so the media framework's own request to Drive carries the same
        // bearer token.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        try {
            // One ContentValues is reused for every insert. Each skip happens before the first
            // put, so a skipped file never leaves values behind for the next one.
            ContentValues cv = new ContentValues(12);
            for (com.google.api.services.drive.model.File file : files) {
                String cloudId = file.getId();
                if (cloudId == null) {
                    LogUtils.logWarning("RecordingsSyncHelper",
                            "syncRecordingsFromRemoteCategory(): File id is null. Skipping.");
                    syncResult.stats.numSkippedEntries++;
                    continue;
                }
                String md5Checksum = file.getMd5Checksum();
                // Local rows are matched by checksum, so a file without one can be neither matched
                // nor safely inserted.
                if (md5Checksum == null) {
                    LogUtils.logWarning("RecordingsSyncHelper",
                            "Checksum is null for drive flie '" + cloudId + "'. Skipping.");
                    syncResult.stats.numSkippedEntries++;
                    continue;
                }
                // Prefer a local recording with the same cloud id over one that exists only locally
                RecordingRow localOnly = null;
                RecordingRow matching = null;
                // When several local-only rows share the checksum, the last one seen is kept. A
                // row linked to a different cloud id is ignored. Example: for rows {A with no
                // cloud id, B with this cloudId}, matching is B and B is used. For rows {C linked
                // to another file} alone, nothing is chosen and a new row is inserted.
                for (RecordingRow row : findRecordingsByChecksum(md5Checksum)) {
                    if (row.cloudId == null) {
                        localOnly = row;
                    } else if (cloudId.equals(row.cloudId)) {
                        matching = row;
                    }
                    if (matching != null && localOnly != null) {
                        break;
                    }
                }
                RecordingRow localRecording = matching != null ? matching : localOnly;
                if (localRecording != null) {
                    // Reconciliation uses the parent folder of the local row's own category, not
                    // the file's current Drive parent. If that category has no folder id, the file
                    // is passed over without being counted as skipped.
                    String localCategoryCloudId = categoryIds.get(localRecording.categoryId);
                    if (localCategoryCloudId == null) {
                        LogUtils.logWarning("RecordingsSyncHelper",
                                "No parent categorty for local file: " + localRecording.recordingId);
                        continue;
                    }
                    // A file that matches a local row is never inserted again, whatever its
                    // reconciliation result.
                    updateLocalRecording(file, localRecording, localCategoryCloudId, batch);
                    continue;
                }
                // The download URL becomes the new row's _data and is also the address used to
                // probe and measure the file.
                String downloadUrl = file.getDownloadUrl();
                if (downloadUrl == null) {
                    LogUtils.logWarning("RecordingsSyncHelper",
                            "syncRecordingsFromRemoteCategory(): file with resource id '" + cloudId
                                    + "' has no download url. Skipping.");
                    syncResult.stats.numSkippedEntries++;
                    continue;
                }
                URI uri;
                try {
                    // A URL that does not parse is skipped, and is not counted in
                    // numSkippedEntries.
                    uri = new URI(downloadUrl);
                } catch (URISyntaxException e) {
                    LogUtils.logWarning("RecordingsSyncHelper",
                            "syncRecordingsFromRemoteCategory(): file with resource id '" + cloudId
                                    + "' has bad download url. Skipping. Exception was: " + e);
                    continue;
                }
                // uploadRecording writes the "duration" property. Files without it are probed
                // with an authorized GET and then measured remotely.
                String duration = GoogleDriveUtils.getProperty(file, "duration");
                if (duration == null) {
                    // The URL is probed first, so that access or HTTP failures are logged with
                    // their status code before the retriever is pointed at the same address.
                    HttpGet requestGet = new HttpGet(uri);
                    requestGet.addHeader("Authorization", "Bearer " + accessToken);
                    try {
                        int statusCode = HttpClientHolder.getInstance()
                                .getHttpClient().execute(requestGet).getStatusLine().getStatusCode();
                        // A 403 is skipped without being counted. Every other non-200 status is
                        // counted as a skipped entry.
                        if (statusCode == 403) {
                            LogUtils.logWarning("RecordingsSyncHelper",
                                    "syncRecordingsFromRemoteCategory(): HTTP response code is FORBIDDEN");
                            continue;
                        }
                        if (statusCode != 200) {
                            LogUtils.logWarning("RecordingsSyncHelper",
                                    "syncRecordingsFromRemoteCategory(): HTTP response code is not OK: "
                                            + statusCode);
                            syncResult.stats.numSkippedEntries++;
                            continue;
                        }
                    } catch (IOException e) {
                        LogUtils.logWarning("RecordingsSyncHelper",
                                "syncRecordingsFromRemoteCategory(): " + e);
                        syncResult.stats.numIoExceptions++;
                        continue;
                    } finally {
                        requestGet.abort();
                    }
                    try {
                        // IllegalArgumentException is caught before RuntimeException because it is
                        // a subclass. Both skip the file without counting it.
                        retriever.setDataSource(downloadUrl, headers);
                    } catch (IllegalArgumentException e) {
                        LogUtils.logWarning("RecordingsSyncHelper",
                                "syncRecordingsFromRemoteCategory(): " + e);
                        continue;
                    } catch (RuntimeException e) {
                        LogUtils.logWarning("RecordingsSyncHelper",
                                "syncRecordingsFromRemoteCategory(): SetDataSourceFailed for resource id '" + cloudId
                                        + "': " + e);
                        continue;
                    }
                    // extractMetadata can return null, which the next line turns into a duration
                    // of 0.
                    duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                }
                // The property or extracted text must be a decimal integer for parseLong. A
                // missing value is stored as 0.
                long durationValue = duration != null ? Long.parseLong(duration) : 0L;
                String creationDateTime = GoogleDriveUtils.getProperty(file, "local_creation_date");
                cv.put("_display_name", file.getTitle());
                // The title drops its extension, so "memo.m4a" becomes "memo", while _display_name
                // keeps the full name.
                cv.put("recording_title", com.google.common.io.Files.getNameWithoutExtension(file.getTitle()));
                cv.put("recording_cloud_id", cloudId);
                // The row stays NEEDS_UPDATE until syncTagsForRecordings has fetched its tags and
                // set SYNCED.
                cv.put("recording_cloud_sync_status", SyncStatus.NEEDS_UPDATE.statusCode);
                // The uploader's property is used unchanged when present. Otherwise Drive's
                // creation time is converted from milliseconds by integer division, so 5,500 ms
                // becomes 5.
                cv.put("recording_date_added",
                        creationDateTime != null ? Long.parseLong(creationDateTime) : file.getCreatedDate().getValue() / 1000L);
                cv.put("mime_type", file.getMimeType());
                cv.put("recording_bookmark", file.getLabels().getStarred());
                cv.put("_size", file.getFileSize());
                cv.put("recording_duration", durationValue);
                cv.put("recording_checksum", file.getMd5Checksum());
                // Inserted rows hold the remote URL in _data. The file-scheme checks elsewhere
                // rely on this to tell remote-only rows from rows with a local copy.
                cv.put("_data", uri.toString());
                // Category 0 (the sync folder root) leaves the category column unset on the new
                // row.
                if (categoryId > 0) {
                    cv.put("recording_category_id", categoryId);
                }
                ops.add(ContentProviderOperation.newInsert(
                        SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri))
                        .withValues(cv).build());
                // These ids drive the tag fetch and the switch to SYNCED once the inserts are
                // applied.
                insertedCloudIds.add(cloudId);
                cv.clear();
            }
            // With nothing to insert, the only remaining work is to announce metadata the loop
            // changed on Drive.
            if (ops.isEmpty()) {
                if (!batch.changedCloudIds.isEmpty()) {
                    ParseNotificationManager.getInstance(context).sendNotification(
                            SyncMessages.createUpdateRecordingsMessage(
                                    ObjectUtils.requireNonNull(account.name), batch.changedCloudIds));
                }
                return batch.success;
            }
            try {
                // All inserts are applied in a single batch. On failure none are counted, and the
                // rows stay absent until the next run.
                provider.applyBatch(ops);
                syncResult.stats.numInserts += ops.size();
                return syncTagsForRecordings(insertedCloudIds);
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.logWarning("RecordingsSyncHelper",
                        "syncRecordingsFromRemoteCategory(): Error applying operations: " + e);
                syncResult.stats.numIoExceptions++;
                return false;
            }
        } catch (RemoteException e) {
            LogUtils.logWarning("RecordingsSyncHelper",
                    "syncRecordingsFromRemoteCategory(): Error syncing file: " + e);
            syncResult.stats.numIoExceptions++;
            syncResult.stats.numSkippedEntries += files.size() - ops.size();
            return false;
        } finally {
            try {
                // Runs on every exit path, including the early returns above.
                retriever.release();
            } catch (IOException e) {
                LogUtils.logWarning("RecordingsSyncHelper", "syncRecordingsFromRemoteCategory(): " + e);
            }
        }
    }

    /*
     * Uploads the given recording into Google Drive and updates the SyncStatus in the database to
     * UPLOADING right before starting the upload and marks it as SYNCED after the upload is finished
     */
    private boolean uploadRecording(
            String categoryCloudId, RecordingRow recording, SyncBatch batch) {
        // URI.create throws IllegalArgumentException on a malformed path. syncNewRecordings
        // selects only rows whose _data starts with file:, so its rows pass the scheme check
        // below.
        URI uri = URI.create(recording.filePath);
        // Allow only local URIs.
        if (!"file".equals(uri.getScheme())) {
            throw new IllegalArgumentException("RecordingVO URI is not a file uri");
        }

        // The new Drive file is placed directly in the category's folder.
        ParentReference parentReference = new ParentReference();
        parentReference.setId(categoryCloudId);

        com.google.api.services.drive.model.File mdData = new com.google.api.services.drive.model.File();
        mdData.setTitle(recording.displayName);
        mdData.setMimeType(recording.mimeType);
        mdData.setParents(Collections.singletonList(parentReference));
        mdData.setLabels(new com.google.api.services.drive.model.File.Labels().setStarred(recording.bookmarked));
        // These properties let other devices read the creation date and duration without
        // downloading the file (see syncRecordingsFromRemoteCategory).
        GoogleDriveUtils.setProperty(mdData, "local_creation_date", Long.toString(recording.dateAdded));
        GoogleDriveUtils.setProperty(mdData, "duration", Long.toString(recording.duration));

        ContentValues cv = new ContentValues(2);
        Uri recordingUri = SyncAdapterUris.asSyncAdapter(RecordingsContract.recordingUri(recording.recordingId));
        // The local file is only read when the request executes.
        FileContent mediaContent = new FileContent(recording.mimeType, new File(uri));
        try {
            Drive.Files.Insert request = driveService.files()
                    .insert(mdData, mediaContent);
            // Disabling direct upload makes the client use a resumable media upload instead of a
            // single request.
            request.getMediaHttpUploader().setDirectUploadEnabled(false);
            // UPLOADING is stored before the transfer starts. syncNewRecordings selects UPLOADING
            // as well as UPLOAD_REQUESTED, so a row left in UPLOADING by an interrupted run is
            // picked up again.
            cv.put("recording_cloud_sync_status", SyncStatus.UPLOADING.statusCode);
            provider.update(recordingUri, cv, null, null);
            syncResult.stats.numUpdates++;

            // Blocks until the whole upload has finished. Any IO or HTTP error goes to the
            // IOException handler.
            com.google.api.services.drive.model.File result = request.execute();
            // Collected ids are announced once all uploads in syncNewRecordings are done.
            batch.changedCloudIds.add(result.getId());

            // Clearing drops the UPLOADING value so only the final status and the cloud id are
            // written.
            cv.clear();
            cv.put("recording_cloud_sync_status", SyncStatus.SYNCED.statusCode);
            // Add cloud id to track what we have just uploaded.
            cv.put("recording_cloud_id", result.getId());
            provider.update(recordingUri, cv, null, null);
            // Tags go through the application's ContentResolver rather than the provider client
            // held here.
            TagsSyncHelper.syncNewTagsForRecordings(
                    ObjectUtils.requireNonNull(context.getContentResolver()),
                    ObjectUtils.requireNonNull(Collections.singleton(recording.recordingId)));
            return true;
        } catch (IOException e) {
            /*
             * Reset the status so that the upload is requested again
             */
            LogUtils.logWarning("RecordingsSyncHelper", "uploadRecording(): upload failed: " + e);
            syncResult.stats.numIoExceptions++;
            // This handler also catches GoogleJsonResponseException, which is an IOException
            // subclass, so HTTP errors from Drive request the upload again as well.
            cv.put("recording_cloud_sync_status", SyncStatus.UPLOAD_REQUESTED.statusCode);
            try {
                provider.update(recordingUri, cv, null, null);
            } catch (RemoteException e2) {
                LogUtils.logWarning("RecordingsSyncHelper", "uploadRecording(): failed to apply: " + e2);
            }
        } catch (RemoteException e) {
            LogUtils.logWarning("RecordingsSyncHelper", "uploadRecording(): failed to apply: " + e);
            syncResult.stats.numIoExceptions++;
        }
        return false;
    }

    /**
     * Returns false when the tag fetch or the status update fails, and the rows then stay
     * NEEDS_UPDATE. Each update selects by cloud id, so every row sharing that id is marked
     * SYNCED. numUpdates counts operations, not rows.
     */
    private boolean syncTagsForRecordings(Set<String> cloudIds) {
        if (TagsSyncHelper.fetchTagsForRecordings(provider, cloudIds, syncResult)) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>(cloudIds.size());

            for (String cloudId : cloudIds) {
                ops.add(ContentProviderOperation.newUpdate(
                        SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri))
                        .withSelection("recording_cloud_id=?", new String[]{cloudId})
                        .withValue("recording_cloud_sync_status", SyncStatus.SYNCED.statusCode)
                        .build());
            }
            try {
                provider.applyBatch(ops);
                syncResult.stats.numUpdates += ops.size();
                return true;
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.logWarning("RecordingsSyncHelper",
                        "syncTagsForRecordings() Failed to update recording sync status: " + e);
                syncResult.stats.numIoExceptions++;
            }
        }
        return false;
    }

    /**
     * Only queued here; the caller applies batch.operations. A row with a local file is unlinked
     * and set to NONE, which syncRecordingsLocallyAdded later turns into UPLOAD_REQUESTED. A row
     * without a local file is deleted.
     */
    private void queueCloudStateReset(RecordingRow row, SyncBatch batch) {
        // A plain prefix test on the stored string: local copies are stored as file: URIs, and
        // remote-only rows hold an https download URL.
        if (row.filePath.startsWith("file")) {
            batch.operations.add(ContentProviderOperation.newUpdate(
                    SyncAdapterUris.asSyncAdapter(RecordingsContract.recordingUri(row.recordingId)))
                    .withValue("recording_cloud_sync_status", SyncStatus.NONE.statusCode)
                    .withValue("recording_cloud_id", null)
                    .build());
        }
        else {
            batch.operations.add(ContentProviderOperation.newDelete(
                    SyncAdapterUris.asSyncAdapter(RecordingsContract.recordingUri(row.recordingId))).build());
        }
    }

    /**
     * Returns false when untrashing, the batched Drive update, the local update or the
     * creation-date patch fails. Otherwise it returns true. If star, title, parent or creation
     * date differ, the side with the newer change wins: a local updatedOn at or after Drive's
     * modified time in seconds pushes local values to Drive, and otherwise Drive's values are
     * written locally. The duration property is added whenever it is missing.
     */
    private boolean updateRecordingMetadata(com.google.api.services.drive.model.File mdData,
                                            RecordingRow recording, String categoryCloudId, SyncBatch batch) {
        // Labels are dereferenced without a null check, so the Drive file is expected to carry
        // them.
        com.google.api.services.drive.model.File.Labels labels = mdData.getLabels();

        // Untrash if in Trash Can
        if (labels.getTrashed()) {
            // Untrashing happens before the comparisons, so a file trashed remotely is restored
            // instead of being treated as deleted.
            try {
                driveService.files()
                        .untrash(mdData.getId()).execute();
            } catch (IOException e) {
                LogUtils.logWarning("RecordingsSyncHelper", "syncRecordingUpdated(): untrash failed: " + e);
                syncResult.stats.numIoExceptions++;
                batch.success = false;
                return false;
            }
        }

        String creationDateTime = GoogleDriveUtils.getProperty(mdData, "local_creation_date");
        String duration = GoogleDriveUtils.getProperty(mdData, "duration");
        // Comparing the boxed starred flag with the primitive unboxes it, so a missing starred
        // value throws.
        boolean needsStarRemoteUpdate = labels.getStarred() != recording.bookmarked;
        boolean needsTitleRemoteUpdate = !recording.displayName.equals(mdData.getTitle());
        // Only the property's absence triggers an update. An existing value is never compared with
        // the local date.
        boolean needsCreationDateUpdate = creationDateTime == null;
        List<ParentReference> parents = mdData.getParents();
        String newCategoryId = null;
        boolean needsParentSync;
        // A file without parents always needs a parent sync. Only the first parent is compared
        // with the expected category.
        if (parents.isEmpty()) {
            needsParentSync = true;
        }
        else {
            newCategoryId = parents.get(0).getId();
            needsParentSync = !newCategoryId.equals(categoryCloudId);
        }
        boolean remoteTagsSynced = false;
        if (needsStarRemoteUpdate ||
                needsTitleRemoteUpdate || needsParentSync || needsCreationDateUpdate) {
            long remoteModificationTime = mdData.getModifiedDate().getValue() / 1000; // Millis to Seconds
            // Ties go to the local side. Example: updatedOn 100 against a remote modified time of
            // 99,500 ms, which is 99 s, pushes the local values.
            if (recording.updatedOn >= remoteModificationTime) {
                com.google.api.services.drive.model.File updatedFileData = new com.google.api.services.drive.model.File();
                if (needsStarRemoteUpdate) {
                    com.google.api.services.drive.model.File.Labels label = new com.google.api.services.drive.model.File.Labels();
                    label.setStarred(recording.bookmarked);
                    updatedFileData.setLabels(label);
                }
                if (needsTitleRemoteUpdate) {
                    updatedFileData.setTitle(recording.displayName);
                }
                if (needsCreationDateUpdate) {
                    GoogleDriveUtils.setProperty(updatedFileData, "local_creation_date", Long.toString(recording.dateAdded));
                }
                // Shared by the patch callback and syncParents. Any failed queued request marks it
                // failed.
                BatchStatus syncSuccessHandler = new BatchStatus();

                BatchRequest requestBatch = ObjectUtils.requireNonNull(driveService.batch());
                try {
                    // The creation date set above is sent only when this patch is queued. When it
                    // is the only difference, the separate patch further down writes it.
                    if (needsStarRemoteUpdate || needsTitleRemoteUpdate) {
                        driveService.files()
                                .patch(mdData.getId(), updatedFileData)
                                .queue(requestBatch, new JsonBatchCallback<com.google.api.services.drive.model.File>() {
                                    @Override
                                    public void onFailure(GoogleJsonError e, HttpHeaders headers) {
                                        syncSuccessHandler.markFailed();
                                        syncResult.stats.numIoExceptions++;
                                    }

                                    @Override
                                    public void onSuccess(com.google.api.services.drive.model.File file, HttpHeaders headers) {
                                    }
                                });
                    }
                    // Having more than one parent also triggers syncParents, even when the
                    // first parent is correct.
                    if (needsParentSync || parents.size() > 1) {
                        GoogleDriveUtils.syncParents(
                                driveService, mdData, categoryCloudId, requestBatch, syncSuccessHandler, syncResult);
                    }
                    // With nothing queued the batch is not executed, and remoteTagsSynced stays
                    // false.
                    if (requestBatch.size() != 0) {
                        requestBatch.execute();
                        if (syncSuccessHandler.isSucceeded()) {
                            remoteTagsSynced = syncSuccessHandler.isSucceeded();
                        }
                        else {
                            batch.success = false;
                            return false;
                        }
                    }
                } catch (IOException e) {
                    LogUtils.logWarning("RecordingsSyncHelper",
                            "syncRecordingUpdated(): Updating file metatada failed: " + e);
                    syncResult.stats.numIoExceptions++;
                    batch.success = false;
                    return false;
                }
            } else {
                // Drive is newer, so its star and parent are copied into the row. remoteTagsSynced
                // stays false on this path.
                ContentValues cv = new ContentValues(2);
                if (needsStarRemoteUpdate) {
                    cv.put("recording_bookmark", labels.getStarred() ? 1 : 0);
                }
                if (needsParentSync && newCategoryId != null) {
                    // Any result not above zero, including key 0 of the sync folder root, clears
                    // the row's category.
                    long id = CollectionUtils.findKeyByValue(categoryIds, newCategoryId);
                    if (id > 0) {
                        cv.put("recording_category_id", id);
                    }
                    else {
                        cv.putNull("recording_category_id");
                    }
                }

                // The update is skipped when neither the star nor the category changed.
                if (cv.size() != 0) {
                    try {
                        provider.update(SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri),
                                cv, BaseColumns._ID + "=?",
                                new String[]{recording.recordingId});
                    } catch (RemoteException e) {
                        LogUtils.logWarning("RecordingsSyncHelper",
                                "syncRecordingUpdated() local update failed " + e);
                        syncResult.stats.numIoExceptions++;
                        return false;
                    }
                }
                // A newer remote title is applied through the rename service rather than by
                // writing the title column directly.
                if (needsTitleRemoteUpdate) {
                    AudioManagementService.startRenameFromSync(context, Long.parseLong(recording.recordingId),
                            ObjectUtils.requireNonNull(com.google.common.io.Files.getNameWithoutExtension(mdData.getTitle())), true, true);
                }
            }
        }

        // Runs when the date is still missing and was not already written by a successful batch,
        // which includes the whole remote-wins path.
        if (needsCreationDateUpdate && !remoteTagsSynced) {
            com.google.api.services.drive.model.File updatedFileData = new com.google.api.services.drive.model.File();
            GoogleDriveUtils.setProperty(updatedFileData, "local_creation_date", Long.toString(recording.dateAdded));
            try {
                remoteTagsSynced =
                        driveService.files()
                                .patch(mdData.getId(), updatedFileData)
                                .execute() != null;
            } catch (IOException e) {
                LogUtils.logWarning("RecordingsSyncHelper",
                        "syncRecordingUpdated() failed to update createtAt " + e);
                syncResult.stats.numIoExceptions++;
                return false;
            }
        }
        // Written whenever the property is missing, whichever side won. A failure is counted but
        // does not change the result.
        if (duration == null) {
            com.google.api.services.drive.model.File updatedFileData = new com.google.api.services.drive.model.File();
            GoogleDriveUtils.setProperty(updatedFileData, "duration", Long.toString(recording.duration));
            try {
                driveService.files()
                        .patch(mdData.getId(), updatedFileData)
                        .execute();
            } catch (IOException e) {
                LogUtils.logWarning("RecordingsSyncHelper",
                        "syncRecordingUpdated() failed to update duration " + e);
                syncResult.stats.numIoExceptions++;
            }
        }
        // Only ids whose changes reached Drive are announced to other devices.
        if (remoteTagsSynced) {
            batch.changedCloudIds.add(mdData.getId());
        }
        return true;
    }

    /**
     * Handles one row whose pin status asks to drop the local copy. A row with no cloud id or no
     * local file has its pin request reset to NONE. A file gone from Drive resets the row's cloud
     * state and fails the batch. Otherwise the Drive file is untrashed, the local file is deleted,
     * _data is pointed at the download URL and the media index entry is removed. Provider failures
     * in that last step propagate as RemoteException.
     */
    private void syncRecordingConvertToRemoteOnly(RecordingRow recording, SyncBatch batch) throws RemoteException {
        boolean localRecordingUpdated = false;
        if (recording.cloudId == null) {
            localRecordingUpdated = true;
        }
        else if (!recording.filePath.startsWith("file:/")) {
            LogUtils.info("RecordingsSyncHelper",
                    "syncRecordingConvertToRemoteOnly() _data is not local URI. Aborting request.");
            localRecordingUpdated = true;
        }
        if (localRecordingUpdated) {
            batch.operations.add(ContentProviderOperation.newUpdate(
                    SyncAdapterUris.asSyncAdapter(RecordingsContract.recordingUri(recording.recordingId)))
                    .withValue("recording_cloud_pin_status", PinStatus.NONE.statusCode).build());
            return;
        }
        // If the Drive file cannot be fetched, the local copy is kept, so the recording is never
        // left with no copy at all.
        com.google.api.services.drive.model.File mdData;
        try {
            mdData = driveService.files()
                    .get(recording.cloudId).execute();
        } catch (GoogleJsonResponseException e) {
            if (e.getStatusCode() == 404) {
                batch.operations.add(ContentProviderOperation.newUpdate(
                        SyncAdapterUris.asSyncAdapter(RecordingsContract.recordingUri(recording.recordingId)))
                        .withValue("recording_cloud_sync_status", SyncStatus.NONE.statusCode)
                        .withValue("recording_cloud_id", null).build());
            }
            else {
                LogUtils.logWarning("RecordingsSyncHelper",
                        "syncRecordingConvertToRemoteOnly(): Error getting remote file: " + e);
            }
            // Set for both the 404 and the other-error cases, so the pass reports failure either
            // way.
            batch.success = false;
            return;
        } catch (IOException e) {
            LogUtils.logWarning("RecordingsSyncHelper",
                    "syncRecordingConvertToRemoteOnly(): Error getting remote file: " + e);
            batch.success = false;
            return;
        }

        // A trashed remote file is restored before the local copy is removed. If restoring fails,
        // the local file is kept.
        if (mdData.getLabels().getTrashed()) {
            try {
                driveService.files()
                        .untrash(mdData.getId()).execute();
            } catch (IOException e) {
                LogUtils.logWarning("RecordingsSyncHelper",
                        "syncRecordingConvertToRemoteOnly(): Remote file is trashed. Untrashing failed "+ e);
                batch.success = false;
                return;
            }
        }

        File dataFile = new File(URI.create(recording.filePath));
        // A missing local file skips deletion, but the row is still repointed to Drive.
        if (dataFile.exists()) {
            StorageVolume volume = Environment.findVolumeByPath(ObjectUtils.requireNonNull(dataFile.getAbsolutePath()));
            // Files on a read-only volume cannot be deleted, so the row is left as it is. A null
            // volume does not block the deletion.
            if (volume != null && Environment.isReadOnly(volume)) {
                batch.success = false;
                return;
            }
            if (!dataFile.delete()) {
                batch.success = false;
                return;
            }
        }

        ContentValues cv = new ContentValues(1);
        // Written straight away rather than queued on the batch, so the row refers to Drive as
        // soon as its local file is gone.
        cv.put("_data", mdData.getDownloadUrl());
        provider.update(SyncAdapterUris.asSyncAdapter(RecordingsContract.recordingUri(recording.recordingId)),
                cv, null, null);
        // Removes the media index row for the deleted path so media queries stop listing it.
        context.getContentResolver().delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA + "=?",
                new String[] {dataFile.getAbsolutePath()});

    }

    /**
     * Looks up the local id of the category whose cloud id equals the file's first parent, using a
     * provider query rather than categoryIds. Returns null when the file has no parents or no
     * category matches. Throws RemoteException when the query returns no cursor.
     */
    private Long getLocalCategoryIdForFile(com.google.api.services.drive.model.File mdData) throws RemoteException {
        List<ParentReference> parents = mdData.getParents();
        if (parents == null || parents.isEmpty()) {
            return null;
        }
        ParentReference parent = parents.get(0);
        Cursor categoryCheck = provider
                .query(CategoriesContract.contentUri,
                        new String[]{BaseColumns._ID},
                        "category_cloud_id=?", new String[] {parent.getId()}, null);
        if (categoryCheck == null) {
            throw new RemoteException("getLocalCategoryIdForFile(): The cursor is null");
        }
        try {
            if (categoryCheck.moveToFirst()) {
                return categoryCheck.getLong(0);
            }
            else {
                return null;
            }
        } finally {
            categoryCheck.close();
        }
    }

    /**
     * Deletes the remote files of recordings that were deleted locally
     */
    public boolean syncRecordingsLocallyDeleted() {
        // The ids of recordings deleted locally are kept in sync settings until their Drive
        // deletion succeeds.
        final SyncSettings syncSettings = SyncSettings.getInstance(context);
        Set<String> deletedIds = syncSettings.getDeletedRecordings();
        if (deletedIds.isEmpty()) {
            return true;
        }
        // Shared with the callback; only a non-404 failure marks it failed.
        final BatchStatus syncSuccessHandler = new BatchStatus();
        JsonBatchCallback<Void> googleBatchCallback =
                new JsonBatchCallback<Void>() {
                    @Override
                    public void onFailure(GoogleJsonError e, HttpHeaders headers) {
                        /*
                         * NOT_FOUND refers to a file not found error. Hence the file already does not exist
                         * which the user wanted
                         */
                        if (e.getCode() != 404) {
                            syncResult.stats.numIoExceptions++;
                            syncSuccessHandler.markFailed();
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid, HttpHeaders headers) {
                    }
                };
        try {
            // All deletions go in one batch request, with one callback shared by all of them.
            BatchRequest batch = driveService.batch();
            for (final String cloudId : deletedIds) {
                // Delete the remote file
                driveService
                        .files().delete(cloudId)
                        .queue(batch, googleBatchCallback);
            }
            // The pending set is not cleared when nothing was queued.
            if (batch.size() == 0) {
                return true;
            }
            batch.execute();
            // On any failure the whole set is kept and every id is retried on the next run. Ids
            // already gone then return 404, which counts as done.
            if (syncSuccessHandler.isSucceeded()) {
                syncSettings.clearDeletedRecordings();
                ParseNotificationManager.getInstance(context)
                        .sendNotification(SyncMessages.createDeleteRecordingsMessage(
                                ObjectUtils.requireNonNull(account.name), deletedIds));
                return true;
            }
        } catch (IOException e) {
            LogUtils.logWarning("RecordingsSyncHelper", "syncRecordingsLocallyDeleted() " + e);
        }
        return false;
    }

    /**
     * Synchronizes changes in the user's Drive with the local database
     */
    public synchronized boolean syncRecordingsFromRemote(com.google.api.services.drive.model.File dataFile) {
        boolean successful = true;
        for (int i = 0, size = categoryIds.size(); i < size; i++) {
            long categoryId = categoryIds.keyAt(i);
            String categoryCloudId = categoryIds.get(categoryId);
            if (categoryCloudId == null) {
                throw new NullPointerException("mCategoriesMap should not contain null values");
            }
            if (!syncRecordingsFromRemoteCategory(categoryId, categoryCloudId)) {
                successful = false;
                syncResult.stats.numSkippedEntries++;
            }
        }
        return successful;
    }

    /**
     * Removes the local files of recordings that were requested to be kept only remotely
     */
    public synchronized boolean syncRecordingsConvertToRemoteOnly() {
        try {
            // The status code is concatenated into the selection, so no selection arguments are
            // needed.
            Cursor res = provider.query(RecordingSyncProjection.contentUri,
                    RecordingSyncProjection.projection,
                    "recording_cloud_pin_status=" + PinStatus.DO_NOT_SAVE_REQUESTED.statusCode, null, null);
            if (res == null) {
                LogUtils.logWarning("RecordingsSyncHelper",
                        "syncRecordingsConvertToRemoteOnly(): query returned null");
                return false;
            }
            SyncBatch batch = new SyncBatch();
            try {
                for (res.moveToFirst(); !res.isAfterLast(); res.moveToNext()) {
                    // A RemoteException thrown here stops the loop. The finally still closes the
                    // cursor, and the catch below returns false without applying the queued
                    // operations.
                    syncRecordingConvertToRemoteOnly(new RecordingRow(res), batch);
                }
            } finally {
                res.close();
            }
            // Operations are applied only after the cursor is closed. The same settings flag value
            // 4 is added after the batch in syncLocallyUpdatedRecordings.
            if (!batch.operations.isEmpty()) {
                provider.applyBatch(batch.operations);
                SyncSettings.getInstance(context).addFlags(4);
            }
            return batch.success;
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.logWarning("RecordingsSyncHelper", "syncRecordingsConvertToRemoteOnly(): " + e);
            return false;
        }
    }

    /**
     * Syncs data for new Recordings
     */
    public synchronized boolean syncNewRecordings(final com.google.api.services.drive.model.File dataFile) {
        boolean recordingsUploadedAll = false;
        SyncBatch batch = new SyncBatch();
        try {
            // Selects uploads that were requested or interrupted, limited to rows with a local
            // file, newest first.
            Cursor res = provider.query(RecordingSyncProjection.contentUri,
                    RecordingSyncProjection.projection,
                    SqlUtils.buildInClause("recording_cloud_sync_status",
                            new int[]{SyncStatus.UPLOAD_REQUESTED.statusCode,
                            SyncStatus.UPLOADING.statusCode}) + " AND _data LIKE 'file:%'",
                    null, "recording_date_added DESC");
            if (res == null){
                LogUtils.debug("RecordingsSyncHelper", "syncNewRecordings(): Returned Cursor is null");
                syncResult.stats.numIoExceptions++;
                return false;
            }
            try {
                int uploadedCount = 0;
                for (res.moveToFirst(); !res.isAfterLast(); res.moveToNext()) {
                    final RecordingRow recording =
                            new RecordingRow(res);
                    // A recording whose category has no Drive folder is not uploaded, and it
                    // counts against the all-uploaded result.
                    String categoryCloudId = categoryIds.get(recording.categoryId);
                    if (categoryCloudId == null) {
                        syncResult.stats.numIoExceptions++;
                        LogUtils.debug("RecordingsSyncHelper",
                                "syncNewRecordings() No category for recording " + recording.recordingId);
                        continue;
                    }
                    if (uploadRecording(categoryCloudId, recording, batch)) {
                        uploadedCount++;
                    }
                }
                // A single fetch message is sent when at least one upload succeeded, whatever the
                // number of uploads.
                if (uploadedCount != 0) {
                    ParseNotificationManager.getInstance(context)
                            .sendNotification(SyncMessages.createFetchRecordingsMessage(
                                    ObjectUtils.requireNonNull(account.name)));
                }
                if (!batch.changedCloudIds.isEmpty()) {
                    ParseNotificationManager.getInstance(context).sendNotification(SyncMessages.createUpdateRecordingsMessage(
                            ObjectUtils.requireNonNull(account.name), batch.changedCloudIds));
                }
                // True only when every selected row uploaded. Example: 3 rows, one without a
                // category and two uploaded, gives 2 != 3, so false. An empty cursor gives 0 == 0,
                // so true.
                recordingsUploadedAll = uploadedCount == res.getCount();

            } finally {
                res.close();
            }
        } catch (RemoteException e) {
            LogUtils.logWarning("RecordingsSyncHelper", "syncNewRecordings(): " + e);
            syncResult.stats.numIoExceptions++;
        }
        return recordingsUploadedAll;
    }

    /**
     * Marks all local recordings which were just added by the user for being uploaded
     */
    public synchronized boolean syncRecordingsLocallyAdded() {
        boolean successful = true;
        ContentValues cv = new ContentValues(1);
        // Covers new rows with no status, and rows reset to NONE by queueCloudStateReset, so both
        // are queued for upload.
        cv.put("recording_cloud_sync_status", SyncStatus.UPLOAD_REQUESTED.statusCode);
        try {
            provider.update(SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri),
                    cv, "recording_cloud_sync_status IS NULL OR "
                            + "recording_cloud_sync_status=" + SyncStatus.NONE.statusCode, null);
        } catch (RemoteException e) {
            LogUtils.logWarning("RecordingsSyncHelper", "syncRecordingsLocallyAdded(): " + e);
            successful = false;
        }
        return successful;
    }

    /**
     * Syncs locally stored recordings
     */
    public synchronized boolean syncLocallyUpdatedRecordings(final com.google.api.services.drive.model.File dataFile) {
        SyncBatch batch = new SyncBatch();
        try {
            // SYNCED rows are only checked for remote existence. NEEDS_UPDATE rows are fully
            // reconciled.
            Cursor res = provider.query(RecordingSyncProjection.contentUri,
                    RecordingSyncProjection.projection,
                    SqlUtils.buildInClause("recording_cloud_sync_status",
                            new int[]{SyncStatus.NEEDS_UPDATE.statusCode,
                            SyncStatus.SYNCED.statusCode}),
                    null, "recording_date_added DESC");
            if (res == null) {
                LogUtils.debug("RecordingsSyncHelper", "syncLocallyUpdatedRecordings(): Returned Cursor is null");
                syncResult.stats.numIoExceptions++;
                return false;
            }
            try {
                for (res.moveToFirst(); !res.isAfterLast(); res.moveToNext()) {
                    final RecordingRow recording =
                            new RecordingRow(res);

                    String categoryCloudId = categoryIds.get(recording.categoryId);

                    if (categoryCloudId == null) {
                        syncResult.stats.numIoExceptions++;
                        syncResult.stats.numSkippedEntries++;
                        LogUtils.logWarning("RecordingsSyncHelper",
                                "syncRecordingsUpdated() No category for recording " + recording.recordingId);
                        continue;
                    }
                    // Rows in these two states get their cloud id in the same write that sets the
                    // state, so a null means the data broke that rule. The exception leaves the
                    // method after finally closes the cursor.
                    if (recording.cloudId == null) {
                        // Should not be possible
                        throw new IllegalArgumentException("Recording should not have null cloudId in this query");
                    }
                    if (recording.syncStatus == SyncStatus.SYNCED.statusCode) {
                        checkRemoteFileExists(recording, batch);
                    }
                    else {
                        syncRecordingUpdated(recording, categoryCloudId, batch);
                    }
                }
            } finally {
                res.close();
            }
            if (context.getApplicationContext() == null) {
            }
            // Resets and deletions queued during the loop are applied together. A RemoteException
            // here goes to the outer catch and makes the method return false.
            if (!batch.operations.isEmpty()) {
                try {
                    provider.applyBatch(batch.operations);
                    SyncSettings.getInstance(context).addFlags(4);
                    // Counts operations, so deletions of remote-only rows are included.
                    syncResult.stats.numUpdates += batch.operations.size();
                } catch (OperationApplicationException e) {
                    LogUtils.logWarning("RecordingsSyncHelper",
                            "syncRecordingsUpdated(): failed to apply operations: " + e);
                    syncResult.stats.numIoExceptions++;
                    batch.success = false;
                }
            }
            if (!batch.changedCloudIds.isEmpty()) {
                ParseNotificationManager.getInstance(context).sendNotification(
                        SyncMessages.createUpdateRecordingsMessage(ObjectUtils.requireNonNull(account.name), batch.changedCloudIds));
            }
            if (!batch.syncedCloudIds.isEmpty()) {
                // If fetching tags fails, the rows stay NEEDS_UPDATE and are reconciled again on
                // the next run.
                if (TagsSyncHelper.fetchTagsForRecordings(provider, batch.syncedCloudIds, syncResult)) {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>(batch.syncedCloudIds.size());
                    for (String cloudId : batch.syncedCloudIds) {
                        operations.add(ContentProviderOperation.newUpdate(
                                SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri))
                                .withValue("recording_cloud_sync_status", SyncStatus.SYNCED.statusCode)
                                .withSelection("recording_cloud_id=?", new String[] {cloudId}).build());
                    }
                    // A failure here goes to the outer catch and returns false. These updates are
                    // not added to numUpdates.
                    provider.applyBatch(operations);
                }
            }
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.logWarning("RecordingsSyncHelper", "syncRecordingsUpdated(): failed to run query " + e);
            syncResult.stats.numIoExceptions++;
            return false;
        }
        return batch.success;
    }
}
