/*
 * Shares the tags-with-recordings URI and the column list whose order TagVo's cursor constructor
 * reads by index.
 */
package com.ls.iris.apps.recorder.sync;

import android.net.Uri;

import com.ls.iris.apps.recorder.provider.TagsContract;

interface TagsQuery {
    Uri uri = TagsContract.withRecordingsUri();
    String[] projection = {
            "tag_id",
            "tag_cloud_id",
            "tag_data",
            "tag_type",
            "recording_cloud_id",
            "position",
            "tag_updated_on",
    };
}
