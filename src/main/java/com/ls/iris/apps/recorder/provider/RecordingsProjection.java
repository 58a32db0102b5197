/*
 * Column names requested for full recording rows; cursor indexes follow this order, so _size is
 * column 0 and the key _id is last, at 11.
 */
package com.ls.iris.apps.recorder.provider;

/**
 * Query projection for recording fields.
 */
interface RecordingsProjection {

    String[] projection = {
            "_size",
            "_display_name",
            "_data",
            "mime_type",
            "recording_date_added",
            "recording_duration",
            "recording_bookmark",
            "recording_category_id",
            "recording_title",
            "recording_cloud_id",
            "recording_progress",
            "_id"
    };
}
