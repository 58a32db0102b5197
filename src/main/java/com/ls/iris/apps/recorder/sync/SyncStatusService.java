package com.ls.iris.apps.recorder.sync;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.TagsContract;
import com.ls.iris.common.util.LogUtils;

/**
 * Simple service which manages sync status of local content provider items.
 */
public final class SyncStatusService extends IntentService {

    /**
     * Clear all sync status.
     */
    private static final String ACTION_CLEAR_SYNC_STATUS =
            "com.ls.iris.apps.recorder.sync.SyncStatusService.ACTION_CLEAR_SYNC_STATUS";

    /**
     * Mark all items as changed.
     */
    private static final String ACTION_MARK_ALL_ITEMS_AS_CHANGED =
            "com.ls.iris.apps.recorder.sync.SyncStatusService.ACTION_MARK_ALL_ITEMS_AS_CHANGED";

    /**
     * Clear recording sync status, if not locally added.
     */
    private static final String ACTION_CLEAR_RECORDING_SYNC_STATUS =
            "com.ls.iris.apps.recorder.sync.SyncStatusService.ACTION_CLEAR_RECORDING_SYNC_STATUS";

    // Extras:
    private static final String EXTRA_CONTENT_URI =
            "com.ls.iris.apps.recorder.sync.SyncStatusService.extras.CONTENT_URI";

    /**
     * Create service.
     */
    public SyncStatusService() {
        // The name labels the IntentService worker thread, where requests are handled one at a
        // time.
        super("SyncStatusService");
    }

    /**
     * Clear sync status.
     */
    private void clearSyncStatus() {
        // Resets cloud state for categories, recordings and tags, deletes non-local recordings and
        // empties the deleted-item lists.
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues(2);

        // Clear categories.
        values.putNull("category_cloud_id");
        // Only rows that have a cloud id are touched.
        cr.update(CategoriesContract.contentUri, values, "category_cloud_id" +
                " NOT NULL", null);
        // values is reused for each table, so it is cleared to keep one table's columns out of the
        // next update.
        values.clear();

        // Reset recording sync status:
        // 1) clear cloud id.
        // 2) mark recording "no sync".
        // 3) remove all recordings which were not added locally
        //  (locally added recordings use the "file:/" scheme).
        values.putNull("recording_cloud_id");
        values.put("recording_cloud_sync_status", SyncStatus.NONE.statusCode);
        // Runs before the delete, so every recording row that has a status is set to NONE with a
        // null cloud id first.
        cr.update(RecordingsContract.contentUri, values, "recording_cloud_sync_status" +
                " NOT NULL", null);
        // Keeps only rows whose _data starts with "file:/". A NULL _data does not satisfy NOT LIKE
        // in SQL, so those rows are kept as well.
        cr.delete(RecordingsContract.contentUri, "_data" + " NOT LIKE 'file:/%'", null);
        values.clear();

        // Clear tags:
        // 1) Clear tag cloud id.
        // 2) mark tag "no sync".
        values.putNull("tag_cloud_id");
        values.put("tag_cloud_sync_status", SyncStatus.NONE.statusCode);
        cr.update(TagsContract.contentUri, values, "tag_cloud_sync_status" + " NOT NULL",
                null);

        // The deleted-item lists are emptied together with the cloud ids.
        SyncSettings settings = SyncSettings.getInstance(this);
        settings.clearDeletedCategories();
        settings.clearDeletedRecordings();
        settings.clearDeletedTags();
    }

    /**
     * Request clear sync status.
     *
     * @param context caller context.
     */
    public static void requestClearSyncStatus(Context context) {
        Intent intent = new Intent(context, SyncStatusService.class);
        intent.setAction(ACTION_CLEAR_SYNC_STATUS);
        context.startService(intent);
    }

    /**
     * Request clear recording sync status.
     *
     * @param context caller context.
     * @param recordingUri recording URI.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void requestClearRecordingSyncStatus(Context context, Uri recordingUri) {
        Intent intent = new Intent(context, SyncStatusService.class);
        intent.setAction(ACTION_CLEAR_RECORDING_SYNC_STATUS);
        intent.putExtra(EXTRA_CONTENT_URI, recordingUri);
        context.startService(intent);
    }

    private void clearRecordingSyncStatus(Intent intent) {
        // Requires the extra set by requestClearRecordingSyncStatus; a missing extra throws.
        Uri recordingUri = intent.getParcelableExtra(EXTRA_CONTENT_URI);

        if (null == recordingUri) {
            throw new IllegalArgumentException("Should pass non-null EXTRA_CONTENT_URI");
        }

        ContentResolver cr = getContentResolver();

        // Check the recording source: locally added recordings use the "file" scheme.
        Cursor cursor = cr.query(recordingUri, new String[] { "_data" }, null, null, null);

        if (null == cursor) {
            LogUtils.logWarning("SyncStatusService", "onActionClearRecordingSyncStatus(): query returned null cursor");
            return;
        }

        // Assigned inside the try; both early returns leave before it is read.
        boolean locallyAdded;

        try {
            if (cursor.moveToFirst()) {
                String source = cursor.getString(0);
                // The "file" scheme marks a locally added recording. A null source is kept, as
                // in clearSyncStatus, and the finally block closes the cursor.
                locallyAdded = null == source || "file".equals(Uri.parse(source).getScheme());
            } else {
                LogUtils.logWarning("SyncStatusService", "onActionClearRecordingSyncStatus(): query returned empty cursor");
                return;
            }
        } finally {
            cursor.close();
        }

        // Non-local rows are deleted rather than reset, the same rule clearSyncStatus applies.
        if (!locallyAdded) {
            // Not a local recording: just remove it from content provider.
            cr.delete(SyncAdapterUris.asSyncAdapter(recordingUri), null, null);
            return;
        }

        // Set recording sync status to NONE and clear recording cloud id.
        ContentValues update = new ContentValues(2);

        update.put("recording_cloud_sync_status", SyncStatus.NONE.statusCode);
        // The cast selects the String overload, which stores NULL.
        update.put("recording_cloud_id", (String)null);
        cr.update(SyncAdapterUris.asSyncAdapter(recordingUri), update, null, null);
    }

    /**
     * Mark all items as changed.
     */
    private void markAllItemsAsChanged() {
        // Only SYNCED rows become NEEDS_UPDATE. Rows in any other status, and all categories, are
        // left unchanged.
        ContentResolver cr = getContentResolver();
        ContentValues syncStatusUpdate = new ContentValues(1);

        // Reset recording sync status.
        syncStatusUpdate.put("recording_cloud_sync_status", SyncStatus.NEEDS_UPDATE.statusCode);
        cr.update(RecordingsContract.contentUri,
                syncStatusUpdate,
                "recording_cloud_sync_status" + "=" + SyncStatus.SYNCED.statusCode,
                null);

        // Reset tags sync status.
        syncStatusUpdate.clear();
        // Cleared first so the recording column is not sent in the tags update.
        syncStatusUpdate.put("tag_cloud_sync_status", SyncStatus.NEEDS_UPDATE.statusCode);
        cr.update(TagsContract.contentUri,
                syncStatusUpdate,
                "tag_cloud_sync_status" + "=" + SyncStatus.SYNCED.statusCode,
                null);
    }

    /**
     * Request mark all items as "changed".
     *
     * @param context caller's context.
     */
    @SuppressWarnings("unused")
    public static void requestMarkAllItemsAsChanged(Context context) {
        Intent intent = new Intent(context, SyncStatusService.class);
        intent.setAction(ACTION_MARK_ALL_ITEMS_AS_CHANGED);
        context.startService(intent);
    }

    //----< IntentService >-------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Every request helper sets an action; a null action would make this switch throw
        // NullPointerException. Unknown actions are ignored.
        switch (intent.getAction()) {
            case ACTION_CLEAR_SYNC_STATUS:
                clearSyncStatus();
                break;

            case ACTION_MARK_ALL_ITEMS_AS_CHANGED:
                markAllItemsAsChanged();
                break;

            case ACTION_CLEAR_RECORDING_SYNC_STATUS:
                clearRecordingSyncStatus(intent);
                break;

            default:
                break;
        }
    }
}
