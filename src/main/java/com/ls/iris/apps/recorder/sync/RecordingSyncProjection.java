/*
 * Pairs the recordings content URI with the columns a full recording sync queries.
 */
package com.ls.iris.apps.recorder.sync;

import android.net.Uri;

import com.ls.iris.apps.recorder.provider.RecordingsContract;

/**
 * Recording projection for the full recording sync.
 */
interface RecordingSyncProjection {
    Uri contentUri = RecordingsContract.contentUri;
    /**
     * RecordingRow reads cursor columns by position in this order: 0 is _id, 5 is _data, 6 is
     * _display_name and 11 is recording_updated_on.
     */
    String[] projection = {
            "_id",
            "recording_cloud_sync_status",
            "recording_cloud_pin_status",
            "recording_cloud_id",
            "recording_category_id",
            "_data",
            "_display_name",
            "mime_type",
            "recording_duration",
            "recording_bookmark",
            "recording_date_added",
            "recording_updated_on"
    };
}
