/*
 * Column names, in a fixed order, that a recording list query requests; cursor column indexes
 * follow this order.
 */
package com.ls.iris.apps.recorder.provider;

/**
 * Recording lists projection.
 */
interface RecordingListProjection {

    String[] projection = {
            "_id",
            "title",
            "duration",
            "bookmark",
            "date_added",
            "_data",
            "category_id"
    };
}
