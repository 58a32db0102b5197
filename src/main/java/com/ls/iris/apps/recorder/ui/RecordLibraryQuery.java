/*
 * Projection and selections for the library query. The index constants must match positions in
 * PROJECTION, and the last two columns are booleans computed with SQL LIKE.
 */
package com.ls.iris.apps.recorder.ui;

import com.ls.iris.apps.recorder.sync.PinStatus;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.Environment;

/**
 * Sets of constants which defines query to the database which return audio files recorded with application
 */
interface RecordLibraryQuery {

    /**
     * on_primary_storage is true when the data value contains the primary volume path anywhere,
     * and on_local_storage when it starts with file:/.
     */
    String[] PROJECTION = {
            "_id",
            "recording_cloud_sync_status",
            "recording_cloud_pin_status",
            "recording_date_added",
            "recording_duration",
            "_size",
            "recording_title",
            "_data",
            "recording_bookmark",
            "recording_category_id",
            "category_name",
            "category_color",
            "_data LIKE '%" + Environment.getPrimaryVolume().getPath() + "%'" + " AS on_primary_storage",
            "_data LIKE 'file:/%'" + " AS on_local_storage"
    };

    /**
     * Reordering PROJECTION breaks these indexes; e.g. _data is the eighth entry, at index 7.
     */
    int COLUMN_ID_INDEX = 0;
    int COLUMN_SYNC_STATUS_INDEX = 1;
    int COLUMN_PIN_STATUS_INDEX = 2;
    int COLUMN_DATA_INDEX = 7;
    int COLUMN_ON_PRIMARY_INDEX = 12;
    int COLUMN_ON_LOCAL_INDEX = 13;

    /**
     * Rows not stored as file URIs, or pinned as do-not-save; LOCAL_FILE_SELECTION is the
     * counterpart and also keeps rows whose pin status is null.
     */
    String UNPINNED_SELECTION = "(_data NOT LIKE 'file:/%' OR " +
            "recording_cloud_pin_status=" + PinStatus.DO_NOT_SAVE_REQUESTED.statusCode + ")";

    String LOCAL_FILE_SELECTION = "_data LIKE 'file:/%' AND (recording_cloud_pin_status IS NULL OR recording_cloud_pin_status!="
            + PinStatus.DO_NOT_SAVE_REQUESTED.statusCode + ")";

    String SYNC_STATUS_SELECTION = SqlUtils.buildInClause("recording_cloud_sync_status",
            new int[]{SyncStatus.NEEDS_UPDATE.statusCode, SyncStatus.SYNCED.statusCode});
}
