/*
 * Column list for recording queries, running from _id to the category's color and name.
 */
package com.ls.iris.apps.recorder.ui;

interface RecordingProjection {
    String[] RECORDING_PROJECTION = {
        "_id",
        "recording_duration",
        "recording_bookmark",
        "recording_title",
        "_data",
        "recording_cloud_pin_status",
        "recording_cloud_sync_status",
        "category_color",
        "category_name",
    };
}
