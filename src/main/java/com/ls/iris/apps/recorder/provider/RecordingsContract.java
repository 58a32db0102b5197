/*
 * Builds content URIs for recordings from the sync adapter base URI. It provides the collection
 * URI, two fixed sub-collection URIs, and per-recording URIs. The per-recording URIs are the bare
 * recording and that recording's with_categories and tags views.
 */
package com.ls.iris.apps.recorder.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RecordingsContract implements BaseColumns {

    public static final Uri contentUri = SyncAdapterUris.CONTENT_URI.buildUpon()
            .appendPath("recordings")
            .build();

    public static final Uri withCategoriesUri =
            contentUri.buildUpon()
                    .appendPath("with_categories")
                    .build();

    /**
     * Like withCategoriesUri, this is a sibling of the per-recording URIs at the same depth, so
     * its second segment is a fixed word, not an id.
     */
    public static final Uri countInCategoriesUri =
            contentUri.buildUpon()
                    .appendPath("count_in_categories")
                    .build();

    //----< URI functions >-------------------------------------------------------------------

    public static Uri recordingUri(String recordingId) {
        return contentUri.buildUpon()
                .appendPath(recordingId)
                .build();
    }

    public static String recordingIdFromUri(Uri uri) {
        // Index 1 holds the id only for URIs built by the per-recording methods below. Applied to
        // withCategoriesUri or countInCategoriesUri, it returns "with_categories" or
        // "count_in_categories" instead.
        return uri.getPathSegments().get(1);
    }

    public static Uri recordingWithCategoriesUri(String recordingId) {
        return contentUri.buildUpon()
                .appendPath(recordingId)
                .appendPath("with_categories")
                .build();
    }

    public static Uri recordingTagsUri(String recordingId) {
        return contentUri.buildUpon()
                .appendPath(recordingId)
                .appendPath("tags")
                .build();
    }
}
