/*
 * Requests only the tag key and its tag_data column, in that order.
 */
package com.ls.iris.apps.recorder.provider;

/**
 * Tag data projection.
 */
interface TagProjection {

    String[] projection = {
            "_id",
            "tag_data"
    };
}
