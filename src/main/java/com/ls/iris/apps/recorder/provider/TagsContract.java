/*
 * Builds tag content URIs under the sync adapter base URI and extracts a tag id back from a
 * per-tag URI. withRecordingsUri is a method, so each call builds a new URI.
 */
package com.ls.iris.apps.recorder.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tags contract.
 */
public final class TagsContract implements BaseColumns {

    public static final Uri contentUri = SyncAdapterUris.CONTENT_URI.buildUpon()
            .appendPath("tags")
            .build();

    //----< Work with URIs >------------------------------------------------------------------

    public static Uri withRecordingsUri() {
        return contentUri.buildUpon()
                .appendPath("with_recordings")
                .build();
    }

    public static Uri tagUri(String tagId) {
        return contentUri.buildUpon()
                .appendPath(tagId)
                .build();
    }

    public static String tagIdFromUri(Uri tagUri) {
        // Index 1 is the id only for URIs from tagUri; for withRecordingsUri it yields
        // "with_recordings".
        return tagUri.getPathSegments().get(1);
    }
}
