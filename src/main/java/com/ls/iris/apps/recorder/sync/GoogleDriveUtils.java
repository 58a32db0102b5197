/*
 * Wraps the Drive API calls used by sync: reading and appending custom file properties, building
 * escaped search queries for a folder's children, creating files, and moving a file into exactly
 * one parent folder through a batch. Query and create calls run immediately and throw IOException.
 * syncParents only queues requests on a caller-owned BatchRequest, whose callbacks report failures
 * into a shared BatchStatus and SyncResult. refreshDownloadUrl links the local recordings provider
 * to Drive by replacing a recording's stored location with a fresh download URL.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Property;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static utility methods for using with Google Drive API.
 */
public final class GoogleDriveUtils {

    /**
     * Gets property from a Google Drive file metadata.
     *
     * @param driveFile drive file metadata
     * @param key       property key
     * @return first property that matches {@code key} requirement or {@code null} if not found
     */
    public static String getProperty(File driveFile, String key) {
        List<Property> properties = driveFile.getProperties();

        if (properties != null && !properties.isEmpty()) {
            // Returns the value of the first non-null entry whose key matches; later entries with
            // the same key are never reached.
            for (Property property : properties) {
                if (property != null) {
                    Object propertyKey = property.get("key");
                    if (propertyKey.equals(key)) {
                        return (String) property.get("value");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Refreshes download url for a recording file in an URI format.
     *
     * @return updated download url or {@code null}
     */
    public static String refreshDownloadUrl(Drive driveService, ContentResolver contentResolver, Uri uri) {
        // Finds the recording whose DATA column equals the given URI string; if several rows
        // match, only the first is used.
        Cursor cursor = contentResolver.query(RecordingsContract.contentUri, new String[]{"_id", "recording_cloud_id"}, MediaStore.Audio.Media.DATA + "=?", new String[]{uri.toString()}, null);

        if (cursor == null) {
            LogUtils.logWarning("GoogleDriveUtils", "refreshDownloadUrl() Query returned null");
            return null;
        } else {
            String recordingId;
            String cloudId;
            try {
                if (!cursor.moveToFirst()) {
                    LogUtils.logWarning("GoogleDriveUtils", "refreshDownloadUrl() Query returned empty cursor");
                    return null;
                }
                recordingId = ObjectUtils.requireNonNull(cursor.getString(0));
                cloudId = cursor.getString(1);
            } finally {
                // Closed in finally, so the cursor is released on the empty-cursor return as well.
                cursor.close();
            }

            if (cloudId == null) {
                LogUtils.logWarning("GoogleDriveUtils", "refreshDownloadUrl() Cloud id returned null");
                return null;
            }

            File remoteFile;

            try {
                // Blocking fetch of the file's current metadata; any I/O error is logged and
                // reported as null.
                remoteFile = driveService.files().get(cloudId).execute();
            } catch (IOException e) {
                LogUtils.logWarning("GoogleDriveUtils", "refreshDownloadUrl() failed to get remote File: " + e);
                return null;
            }

            String downloadUrl = remoteFile.getDownloadUrl();

            if (downloadUrl == null) {
                LogUtils.logWarning("GoogleDriveUtils", "refreshDownloadUrl() getDownloadUrl() returned null");
                return null;
            }

            ContentValues values = new ContentValues(1);
            // Overwrites DATA with the new URL, so a later call for this recording must pass the
            // new URL, not the old one.
            values.put(MediaStore.Audio.Media.DATA, downloadUrl);
            Uri recordingUri = RecordingsContract.recordingUri(recordingId);
            Uri syncRecordingUri = SyncAdapterUris.asSyncAdapter(recordingUri);

            contentResolver.update(syncRecordingUri, values, null, null);

            return downloadUrl;
        }
    }

    public static List<File> queryFiles(Drive driveService, String query) throws IOException {
        FileList response = driveService.files().list()
                .setQ(query).execute();

        // A response without an item list is reported as an I/O failure rather than as zero
        // matches.
        List<File> items = response.getItems();
        if (items == null) throw new IOException("Items are null");
        return items;
    }

    public static List<File> findFile(Drive driveService, String fileName, String parentId, String mimeType) throws IOException {
        // For parentId p, mimeType null and title O'Neil this builds: 'p' in parents and
        // trashed=false and hidden=false and title='O\'Neil'. The mime clause is added only when
        // mimeType is non-null.
        StringBuilder query = new StringBuilder();
        // query parents
        query.append('\'').append(escapeQueryValue(parentId)).append('\'').append(" in parents");
        if (mimeType != null) {
            query.append(" and mimeType='").append(escapeQueryValue(mimeType)).append('\'');
        }
        query.append(" and trashed=false and hidden=false");
        query.append(" and title='").append(escapeQueryValue(fileName)).append('\'');

        return queryFiles(driveService, ObjectUtils.requireNonNull(query.toString()));
    }

    public static List<File> listChildren(Drive driveService, String parentId, String... mimeTypes) throws IOException {
        // With mimeTypes a and b, the query ends in: and (mimeType='a' or mimeType='b'). With
        // none, there is no mime clause and every non-trashed child is listed. Unlike findFile,
        // hidden files are not excluded.
        StringBuilder query = new StringBuilder();
        // query parents
        query.append('\'').append(escapeQueryValue(parentId)).append('\'').append(" in parents");
        query.append(" and trashed=false");
        if (mimeTypes.length != 0) query.append(" and (");
        for (int i = 0; i < mimeTypes.length; ++i) {
            query.append("mimeType='").append(escapeQueryValue(mimeTypes[i])).append('\'');
            if (i == mimeTypes.length - 1) {
                query.append(')');
            } else {
                query.append(" or ");
            }
        }

        return queryFiles(driveService, ObjectUtils.requireNonNull(query.toString()));
    }

    /**
     * Escapes backslashes and single quotes of a value placed inside a quoted Drive query string.
     */
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the ones added before quotes are not doubled again; for
        // example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static void setProperty(File file, String key, String value) {
        Property property = new Property();
        property.set("key", key);
        property.set("value", value);
        property.set("visibility", "PUBLIC");

        // Appends without checking whether an entry with the same key already exists.
        List<Property> properties = file.getProperties();
        if (properties == null) {
            // A file with no property list gets a new one; otherwise the existing list is extended
            // in place.
            properties = new ArrayList<>();
        }

        properties.add(property);
        file.setProperties(properties);
    }

    /**
     * Nothing is sent here. The insert, deletes and touch are queued on the caller's batch, and
     * failures show in status and result only after the caller executes it. Example: with parents
     * A and B and folder B, it queues delete A and then touch; with folder C, it queues insert C,
     * delete A, delete B, touch.
     */
    public static void syncParents(Drive driveService, File cloudFile, String folderId, BatchRequest batch, BatchStatus status, SyncResult result) throws IOException {
        List<ParentReference> parents = cloudFile.getParents();

        ParentReference folderParent = null;
        // The first parent whose id equals folderId is kept; a later duplicate is
        // treated like any other entry.
        for (ParentReference parent : parents) {
            if (folderId.equals(parent.getId())) {
                folderParent = parent;
                break;
            }
        }

        final String fileId = cloudFile.getId();

        // All three callbacks share status and result, so any failed request in the batch marks
        // the whole status failed and adds one I/O exception.
        InsertParentCallback insertParentCallback = new InsertParentCallback(result, status);
        TouchFileCallback touchFileCallback = new TouchFileCallback(result, status);
        DeleteParentCallback deleteParentCallback = new DeleteParentCallback(result, status);

        if (folderParent == null) {
            folderParent = new ParentReference();
            folderParent.setId(folderId);
            // No entry for the folder exists, so one is inserted and every existing entry is
            // removed below.
            driveService.parents().insert(fileId, folderParent).queue(batch, insertParentCallback);
        } else {
            // Keep the matching entry, all others get removed below
            parents.remove(folderParent);

        }

        // Iterates the file's own parent list, which may already have had the kept entry
        // removed above.
        for (ParentReference parentToRemove : parents) {
            driveService.parents().delete(fileId, parentToRemove.getId()).queue(batch, deleteParentCallback);
        }

        // Queued last, after all parent requests for this file.
        driveService.files().touch(fileId).queue(batch, touchFileCallback);
    }

    /**
     * Executed at once, not batched; the new file has exactly one parent.
     */
    public static File createFile(Drive driveService, String parentDriveId, String fileTitle, String mimeType) throws IOException {
        File metadata = new File();
        metadata.setTitle(fileTitle);
        metadata.setMimeType(mimeType);

        ParentReference parent = new ParentReference();
        parent.setId(parentDriveId);

        metadata.setParents(Collections.singletonList(parent));

        return driveService.files().insert(metadata).execute();
    }
}
