package com.ls.iris.apps.recorder.provider;

/**
 * Id and display name projection.
 */
interface CategoryNameProjection {

    /**
     * Two columns: index 0 is _id, index 1 is _display_name.
     */
    String[] projection = {
            "_id",
            "_display_name"
    };
}
