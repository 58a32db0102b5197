package com.ls.iris.apps.recorder.sync;

/**
 * Queries categories with only cloudId.
 */
interface CategoryCloudIdProjection {
    /**
     * Two columns: index 0 is _id, index 1 is category_cloud_id.
     */
    String[] projection = {
            "_id",
            "category_cloud_id"
    };
}
