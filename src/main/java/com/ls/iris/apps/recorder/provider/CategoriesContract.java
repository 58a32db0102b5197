/*
 * Builds content URIs for categories by appending "categories" and then an id to the sync adapter
 * base URI, and reads the id back out of such a URI.
 */
package com.ls.iris.apps.recorder.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CategoriesContract implements BaseColumns {

    public static final Uri contentUri = SyncAdapterUris.CONTENT_URI.buildUpon()
            .appendPath("categories")
            .build();

    //----< URI utils >-----------------------------------------------------------------------

    public static Uri categoryUri(String categoryId) {
        return contentUri.buildUpon()
                .appendPath(categoryId)
                .build();
    }

    public static String categoryIdFromUri(Uri uri) {
        // Reads path segment index 1, which is the id only when the base URI contributes no path
        // segments of its own.
        return uri.getPathSegments().get(1);
    }
}
