/*
 * Synchronizes tags between the local content provider and the cloud through TagsCloudUtils.
 * performSync reads flag bits from SyncSettings and runs up to three stages in order: pushing
 * stored deletions, reconciling tags marked as needing update, and uploading tags that have no
 * cloud id yet. Each bit is cleared only when its stage succeeds. fetchTagsForRecordings works the
 * other way, inserting cloud tags that are missing locally together with rows linking them to
 * local recordings. syncTagsDeleted, syncTagsUpdated, syncNewTags and syncNewTagsForRecordings
 * hold the class lock, so none of them runs alongside another; fetchTagsForRecordings takes no
 * lock.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.TagsContract;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TagsSyncHelper extends SyncTask {

    private static final String TAG = "TagsSyncHelper";

    TagsSyncHelper(Context context) {
        super(context);
    }

    /**
     * Sends the tags to the cloud and, for each returned id pair, builds an update that stores the
     * cloud id and SYNCED status on the local tag named by requestTagId. Returns null when addTags
     * returns null. The list can be shorter than the input, which callers detect by comparing
     * sizes.
     */
    private static synchronized ArrayList<ContentProviderOperation> buildCloudIdOperations(Set<TagVo> tags) {
        ArrayList<ContentProviderOperation> operations = null;
        Set<TagIdPair> tagsWithIds = TagsCloudUtils.addTags(tags);
        if (tagsWithIds != null) {
            operations = new ArrayList<>();
            for (TagIdPair pair : tagsWithIds) {
                operations.add(ContentProviderOperation.newUpdate(SyncAdapterUris.asSyncAdapter(TagsContract.tagUri(pair.requestTagId)))
                        .withValue("tag_cloud_id", pair.cloudTagId)
                        .withValue("tag_cloud_sync_status", SyncStatus.SYNCED.statusCode)
                        .build());
            }
        }
        return operations;
    }

    // 448 = 256 | 128 | 64, the tag sync flags handled in performSync.
    public static boolean hasSyncFlags(int value) {
        return (value & 448) != 0;
    }

    /**
     * Returns the tags marked NEEDS_UPDATE that have both a tag cloud id and a recording cloud id,
     * keyed by tag cloud id; a later row with the same cloud id replaces an earlier one. A null
     * cursor or a RemoteException counts one I/O exception and returns null, which differs from
     * the empty map returned when no rows match.
     */
    private static synchronized Map<String, TagVo> getTagsToUpdate(ContentProviderClient providerClient,
                                                              SyncResult syncResult) {
        Map<String, TagVo> result = new HashMap<>();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("tag_cloud_sync_status").append('=').append(SyncStatus.NEEDS_UPDATE.statusCode);
            builder.append(" AND ").append("tag_cloud_id").append(" NOT NULL");
            builder.append(" AND ").append("recording_cloud_id").append(" NOT NULL");
            Cursor cursor = providerClient.query(TagsContract.withRecordingsUri(),
                    TagsQuery.projection, builder.toString(), null, null);
            if (cursor == null) {
                LogUtils.logWarning(TAG, "getTagsToUpdate(): Cursor is null");
                syncResult.stats.numIoExceptions++;
                return null;
            }
            try {
                // On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds
                // nothing.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TagVo tag = new TagVo(cursor);
                    result.put(tag.cloudId, tag);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (RemoteException e) {
            LogUtils.logWarning(TAG, "getTagsToUpdate(): " + e);
            syncResult.stats.numIoExceptions++;
            return null;
        }
        return result;
    }

    /**
     * Maps each recording cloud id to its local _id with one IN query. Empty input skips the
     * query, and a null cursor is only logged; both return an empty map. A RemoteException reaches
     * the caller.
     */
    private static Map<String, String> getRecordingCloudIds(ContentProviderClient providerClient,
                                                             Set<String> recordingCloudIds) throws RemoteException {
        Map<String, String> result = new HashMap<>();
        if (!recordingCloudIds.isEmpty()) {
            Cursor cursor = providerClient.query(RecordingsContract.contentUri,
                    new String[]{"recording_cloud_id", "_id"},
                    SqlUtils.buildInClause("recording_cloud_id", recordingCloudIds),
                    null, null);
            if (cursor == null) {
                LogUtils.logWarning(TAG, "getRecordingCloudIds() cursor is null");
            } else {
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        result.put(cursor.getString(0), cursor.getString(1));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Loads the local recording ids, the cloud tags and the existing local tags for the given
     * recordings. Any failure returns false after counting an I/O exception. It then inserts each
     * cloud tag that has no local match, followed by one batch of link rows.
     */
    public static boolean fetchTagsForRecordings(ContentProviderClient providerClient,
                                                  Set<String> recordingCloudIds, SyncResult syncResult) {
        // Map recording cloud ids to local recording ids.
        Map<String, String> localRecordingIds;
        try {
            localRecordingIds = getRecordingCloudIds(providerClient, recordingCloudIds);
        } catch (RemoteException e) {
            LogUtils.logWarning(TAG, "fetchTagsForRecordings() failed to get recording local ids: "
                    + e);
            syncResult.stats.numIoExceptions++;
            return false;
        }
        // A null result means the cloud request failed. An empty set just leaves nothing missing.
        Set<TagVo> cloudTags = TagsCloudUtils.getTagsForRecordings(recordingCloudIds);
        if (cloudTags == null) {
            syncResult.stats.numIoExceptions++;
            return false;
        }
        Set<TagVo> localTags;
        try {
            localTags = getTagsForRecordingCloudId(providerClient, recordingCloudIds);
        } catch (RemoteException e) {
            LogUtils.logWarning(TAG, "fetchTagsForRecordings() failed to get tags for "
                    + "recording cloud ids: " + e);
            syncResult.stats.numIoExceptions++;
            return false;
        }
        // A cloud tag counts as present when some local tag has the same position and recording
        // cloud id; cloud ids are not compared. Example: a cloud tag at position 2 of recording R
        // is missing if the local tags of R sit only at positions 0 and 1.
        Set<TagVo> missing = new HashSet<>();
        for (TagVo cloudTag : cloudTags) {
            boolean found = false;
            for (TagVo localTag : localTags) {
                if (cloudTag.position == localTag.position &&
                        cloudTag.recordingCloudId.equals(localTag.recordingCloudId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                missing.add(cloudTag);
            }
        }

        // Insert missing tags.
        if (!missing.isEmpty()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            List<String> insertedTagIds = new ArrayList<>();
            // One ContentValues object is reused and cleared after each insert, so no field from
            // one tag carries over to the next.
            ContentValues values = new ContentValues();
            for (TagVo tag : missing) {
                String localRecordingId = localRecordingIds.get(tag.recordingCloudId);
                // A cloud tag whose recording has no local row is skipped and counted, without
                // failing the call.
                if (localRecordingId == null) {
                    LogUtils.logWarning(TAG, "fetchTagsForRecordings() No local recording for cloud id "
                            + tag.recordingCloudId);
                    syncResult.stats.numSkippedEntries++;
                    continue;
                }
                values.put("tag_data", tag.data);
                values.put("tag_type", tag.type);
                values.put("tag_cloud_id", tag.cloudId);
                values.put("tag_cloud_sync_status", SyncStatus.SYNCED.statusCode);
                Uri inserted;
                try {
                    // If this insert fails, the tags already inserted in this call are deleted
                    // again, so no tag row is left without its link row.
                    inserted = providerClient.insert(SyncAdapterUris.asSyncAdapter
                            (TagsContract.contentUri), values);
                } catch (RemoteException e) {
                    LogUtils.logWarning(TAG, "fetchTagsForRecordings() " +
                            "Failed to insert the tag: " + e);
                    syncResult.stats.numIoExceptions++;
                    deleteInsertedTags(providerClient, insertedTagIds);
                    return false;
                }
                if (inserted == null) {
                    LogUtils.logWarning(TAG, "fetchTagsForRecordings() " +
                            "Inserted tag uri is null");
                    syncResult.stats.numIoExceptions++;
                    deleteInsertedTags(providerClient, insertedTagIds);
                    return false;
                }
                // The new local tag id is taken from the returned URI and remembered for rollback
                // and for the link row.
                String tagId = TagsContract.tagIdFromUri(inserted);
                insertedTagIds.add(tagId);
                // The tag row is counted here and its link row again after the batch, so each
                // inserted tag adds two to numInserts on success.
                syncResult.stats.numInserts++;
                values.clear();
                // The link row ties the local recording to the new tag at the cloud tag's
                // position, and is applied only after every tag row has been inserted.
                operations.add(ContentProviderOperation.newInsert(SyncAdapterUris.asSyncAdapter
                        (RecordingsContract.recordingTagsUri(localRecordingId)))
                        .withValue("recording_id", localRecordingId)
                        .withValue("tag_id", tagId)
                        .withValue("position", tag.position)
                        .build());
            }
            // Every missing tag was skipped, so nothing was inserted and the call still succeeds.
            if (operations.isEmpty()) {
                return true;
            }
            try {
                // If the link batch fails, the tag rows inserted above are deleted and the call
                // returns false.
                providerClient.applyBatch(operations);
                syncResult.stats.numInserts += operations.size();
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.logWarning(TAG, "Error applying operations: " + e);
                deleteInsertedTags(providerClient, insertedTagIds);
                return false;
            }
        }
        return true;
    }

    /**
     * Deletion is best effort: a failed delete is logged and the loop moves on to the next id.
     */
    private static void deleteInsertedTags(ContentProviderClient providerClient, List<String> tagIds) {
        for (String tagId : tagIds) {
            try {
                providerClient.delete(SyncAdapterUris.asSyncAdapter(TagsContract.tagUri(tagId)), null, null);
            } catch (RemoteException e) {
                LogUtils.logWarning(TAG, "fetchTagsForRecordings() failed to delete tag: " + e);
            }
        }
    }

    /**
     * Uploads new tags, meaning tags with a null or NONE sync status, that belong to the given
     * local recordings whose own status is SYNCED. Empty input returns true at once. Returns true
     * only when the batch applies and every collected tag got a cloud id update; otherwise it
     * returns false, without touching any SyncResult.
     */
    protected static synchronized boolean syncNewTagsForRecordings(ContentResolver cr, Set<String> recordingLocalIds) {
        if (recordingLocalIds.isEmpty()) {
            return true;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(SqlUtils.buildInClause("recordings._id", recordingLocalIds));
        builder.append(" AND ").append("recording_cloud_sync_status").append('=')
                .append(SyncStatus.SYNCED.statusCode);
        builder.append(" AND ").append('(').append("tag_cloud_sync_status")
                .append(" IS NULL OR ")
                .append("tag_cloud_sync_status").append('=').append(SyncStatus.NONE.statusCode)
                .append(')');
        Cursor cursor = cr.query(TagsQuery.uri, TagsQuery.projection, builder.toString(), null, null);
        if (cursor == null) {
            LogUtils.logWarning(TAG, "syncNewTagsForRecordings(): cursor is null");
            return false;
        }
        Set<TagVo> tags = new HashSet<>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tags.add(new TagVo(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        ArrayList<ContentProviderOperation> operations = buildCloudIdOperations(tags);
        boolean result = false;
        if (operations != null) {
            try {
                cr.applyBatch("com.ls.iris.apps.recorder.light.provider", operations);
                // Example: with 3 tags collected and 2 id pairs returned, the 2 updates are
                // applied but the result is false.
                result = operations.size() == tags.size();
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.logWarning(TAG, "syncNewTagsForRecordings(): " + e);
            }
        }
        return result;
    }


    /**
     * Returns all local tags of the given recordings, whatever their sync status. Empty input or a
     * null cursor gives an empty set, and a RemoteException reaches the caller.
     */
    private static Set<TagVo> getTagsForRecordingCloudId(ContentProviderClient providerClient, Set<String> recordingCloudIds) throws RemoteException {
        Set<TagVo> result = new HashSet<>();
        if (!recordingCloudIds.isEmpty()) {
            Cursor cursor = providerClient.query(TagsQuery.uri, TagsQuery.projection,
                    SqlUtils.buildInClause("recording_cloud_id", recordingCloudIds),
                    null, null);
            if (cursor == null) {
                LogUtils.logWarning(TAG, "getTagsForRecordingCloudId() cursor is null");
            } else {
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        result.add(new TagVo(cursor));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Pairs each cloud tag in tagVos with the local tag in dirty that has the same cloud id, and
     * throws when no local tag has it. Builds local provider updates plus the field maps to send
     * to the cloud and their ids.
     */
    private static TagSyncBatch computeTagChanges(Map<String, TagVo> dirty, Set<TagVo> tagVos) {
        TagSyncBatch batch = new TagSyncBatch();
        for (TagVo tag : tagVos) {
            TagVo currentTag = dirty.get(tag.cloudId);
            if (currentTag == null) {
                throw new RuntimeException("TagVO is null for key: " + tag.cloudId);
            }
            ContentValues values = new ContentValues();
            // Only the cloud timestamp is divided by 1000 before the comparison. Example: cloud
            // updatedOn 1700000500 becomes 1700000, so a local updatedOn of 1700000 or more
            // selects the upload branch; ties go to the local tag.
            long tagAge = tag.updatedOn / 1000;
            // Local tag is not older than the cloud one: send its changed fields to the cloud.
            if (currentTag.updatedOn >= tagAge) {
                // The map holds only the fields that differ, each with the local value. The type
                // entry takes cloudType, which here holds currentTag's type.
                Map<String, Object> dirtyTag = new HashMap<>();
                if (!tag.data.equals(currentTag.data)) {
                    dirtyTag.put("data", currentTag.data);
                }
                if (tag.position != currentTag.position) {
                    dirtyTag.put("position", currentTag.position);
                }
                if (!tag.recordingCloudId.equals(currentTag.recordingCloudId)) {
                    dirtyTag.put("recording_cloud_id", currentTag.recordingCloudId);
                }
                String type = tag.type;
                String cloudType = currentTag.type;
                if ((type == null && cloudType != null) || (type != null && !type.equals(cloudType))) {
                    dirtyTag.put("type", cloudType);
                }
                // Nothing differs, so the tag is only marked SYNCED locally and no cloud call is
                // made for it.
                if (dirtyTag.isEmpty()) {
                    // Remove marker that this tag should be updated.
                    batch.operations.add(ContentProviderOperation.newUpdate(SyncAdapterUris.asSyncAdapter(
                            TagsContract.tagUri(currentTag.tagId)))
                            .withValue("tag_cloud_sync_status", SyncStatus.SYNCED.statusCode)
                            .build());
                } else {
                    // The id entry tells the cloud which tag to change. ids grows in step with
                    // valueMaps, so index i of each refers to the same tag.
                    dirtyTag.put("id", currentTag.cloudId);
                    batch.valueMaps.add(dirtyTag);
                    batch.ids.add(tag.cloudId);
                }
            } else {
                // Cloud tag is newer: apply its values locally.
                if (!tag.data.equals(currentTag.data)) {
                    values.put("tag_data", tag.data);
                }
                String type = tag.type;
                String cloudType = currentTag.type;
                if ((type == null && cloudType != null) || (type != null && !type.equals(cloudType))) {
                    values.put("tag_type", type);
                }
                if (values.size() != 0) {
                    batch.operations.add(ContentProviderOperation.newUpdate(SyncAdapterUris.asSyncAdapter(
                            TagsContract.tagUri(currentTag.tagId)))
                            .withValues(values)
                            .build());
                    values.clear();
                }
            }
        }
        return batch;
    }

    /**
     * Sends the tag ids stored in SyncSettings as deleted. On SUCCESS it sends a notification and
     * clears the stored set. NOT_FOUND also returns true but keeps the set. An empty set returns
     * true without a cloud call, and a null response returns false.
     */
    protected static synchronized boolean syncTagsDeleted(Context context, Account account, ContentProviderClient providerClient, SyncResult syncResult) {
        boolean syncedSuccessfully = true;
        SyncSettings settings = SyncSettings.getInstance(context);
        Set<String> tags = settings.getDeletedTags();
        if (!tags.isEmpty()) {
            TagsResponse response = TagsCloudUtils.deleteTags(tags);
            if (response != null && response.code == ResultCode.SUCCESS) {
                ParseNotificationManager.getInstance(context).sendNotification(
                        SyncMessages.createDeleteTagsMessage(ObjectUtils.requireNonNull(account.name), tags));
                settings.clearDeletedTags();
            }
            syncedSuccessfully = response != null && (response.code == ResultCode.SUCCESS || response.code == ResultCode.NOT_FOUND);
        }
        return syncedSuccessfully;
    }

    /**
     * Reconciles tags marked NEEDS_UPDATE with their cloud copies. A failed local read or cloud
     * fetch returns false, and no marked tags returns true. Field changes go to the cloud in one
     * call, and every local operation, including SYNCED marks for tags the cloud reports as
     * updated, is applied in one batch at the end.
     */
    @SuppressWarnings("unchecked")
    protected static synchronized boolean syncTagsUpdated(Context context, Account account, ContentProviderClient providerClient, SyncResult syncResult) {
        Map<String, TagVo> localTags = getTagsToUpdate(providerClient, syncResult);
        if (localTags == null) {
            return false;
        }
        if (localTags.isEmpty()) {
            return true;
        }
        Set<TagVo> cloudTags = TagsCloudUtils.getTags(localTags.keySet());
        if (cloudTags == null) {
            return false;
        }
        TagSyncBatch batch = computeTagChanges(localTags, cloudTags);
        boolean result = true;
        if (!batch.valueMaps.isEmpty()) {
            TagsResponse response = TagsCloudUtils.updateTags(batch.valueMaps);
            if (response != null) {
                if (response.code != ResultCode.SUCCESS) {
                    syncResult.stats.numIoExceptions++;
                }
                // The response's tags entry is read as the list of updated cloud tag ids. Each one
                // is marked SYNCED by matching tag_cloud_id, not by local id.
                List<String> tags = (List<String>) response.data.get("tags");
                if (tags != null && !tags.isEmpty()) {
                    for (String tagId : tags) {
                        batch.operations.add(ContentProviderOperation.newUpdate(SyncAdapterUris.asSyncAdapter(TagsContract.contentUri))
                                .withValue("tag_cloud_sync_status", SyncStatus.SYNCED.statusCode)
                                .withSelection("tag_cloud_id=?", new String[]{tagId})
                                .build());
                    }
                    ParseNotificationManager.getInstance(context).sendNotification(
                            SyncMessages.createUpdateTagsMessage(ObjectUtils.requireNonNull(account.name), tags));
                }
                // Example: 3 maps sent and rows equal to 2 gives false, although any tag ids
                // returned are still marked SYNCED by the batch below.
                result = response.code == ResultCode.SUCCESS && response.rows == batch.valueMaps.size();
            }
        }
        if (!batch.operations.isEmpty()) {
            try {
                providerClient.applyBatch(batch.operations);
                // numUpdates counts operations, including the SYNCED-only marks.
                syncResult.stats.numUpdates += batch.operations.size();
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.logWarning(TAG, "syncTagsUpdated(): " + e);
                syncResult.stats.numIoExceptions++;
                result = false;
            }
        }
        return result;
    }

    /**
     * Uploads every tag whose recording has a cloud id and whose sync status is null or NONE, then
     * stores the returned cloud ids. Returns true when there is nothing to upload, or when every
     * tag got an update and the batch applied.
     */
    protected static synchronized boolean syncNewTags(Context context, Account account, ContentProviderClient providerClient, SyncResult syncResult) {
        Set<TagVo> dirtyTags = new HashSet<>();
        try {
            Cursor cursor = providerClient.query(TagsQuery.uri, TagsQuery.projection,
                    "recording_cloud_id NOT NULL AND (tag_cloud_sync_status IS NULL OR tag_cloud_sync_status="
                            + SyncStatus.NONE.statusCode + ")",
                    null, null);
            if (cursor == null) {
                LogUtils.logWarning(TAG, "syncNewTags(): cursor is null");
                syncResult.stats.numIoExceptions++;
                return false;
            }
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    dirtyTags.add(new TagVo(cursor));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (RemoteException e) {
            LogUtils.logWarning(TAG, "syncNewTags(): " + e);
            syncResult.stats.numIoExceptions++;
            return false;
        }
        if (dirtyTags.isEmpty()) {
            return true;
        }
        // When the cloud call returns null, the method returns false without counting an I/O
        // exception or sending a notification.
        ArrayList<ContentProviderOperation> operations = buildCloudIdOperations(dirtyTags);
        if (operations != null) {
            try {
                providerClient.applyBatch(operations);
                syncResult.stats.numUpdates += operations.size();
                // The finally block still runs before this value is returned, so the notification
                // about the uploaded tags is sent whether the batch succeeds or throws.
                return operations.size() == dirtyTags.size();
            } catch (RemoteException e) {
                LogUtils.logWarning(TAG, "syncNewTags(): " + e.toString());
                syncResult.stats.numIoExceptions++;
            } catch (OperationApplicationException e) {
                LogUtils.logWarning(TAG, "syncNewTags(): " + e.toString());
                syncResult.stats.numIoExceptions++;
            } finally {
                ParseNotificationManager.getInstance(context).sendNotification(
                        SyncMessages.createUploadedTagsMessage(ObjectUtils.requireNonNull(account.name), dirtyTags));
            }
        }
        return false;
    }

    /**
     * Reads the flags once, then runs each stage whose bit is set, in the order deleted, updated,
     * new. A stage clears its bit only on success, so a failed stage runs again on a later sync. A
     * failure does not stop later stages, but it makes the result false. This method locks the
     * instance, while the static stages lock the class.
     */
    @Override
    protected synchronized boolean performSync(Account account, String extras, ContentProviderClient providerClient,
                                               SyncResult syncResult) {
        boolean result = true;
        SyncSettings syncSettings = SyncSettings.getInstance(context);
        int flags = syncSettings.getFlags();
        // Deleted tags.
        if (SyncFlags.hasFlag(flags, 256)) {
            if (syncTagsDeleted(context, account, providerClient, syncResult)) {
                syncSettings.removeFlags(256);
            } else {
                result = false;
            }
        }
        // Updated tags.
        if (SyncFlags.hasFlag(flags, 128)) {
            if (syncTagsUpdated(context, account, providerClient, syncResult)) {
                syncSettings.removeFlags(128);
            } else {
                result = false;
            }
        }
        // New tags.
        if (SyncFlags.hasFlag(flags, 64)) {
            if (syncNewTags(context, account, providerClient, syncResult)) {
                syncSettings.removeFlags(64);
            } else {
                result = false;
            }
        }
        return result;
    }
}
