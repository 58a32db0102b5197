/*
 * Marks Uris as coming from the sync adapter by adding caller_is_syncadapter=true, and recognises
 * only that exact string value; marked writes make the provider skip sync bookkeeping.
 */
package com.ls.iris.apps.recorder.provider;

import android.net.Uri;

public final class SyncAdapterUris {

    public static final Uri CONTENT_URI = Uri.parse("content://com.ls.iris.apps.recorder.light.provider");

    public static Uri asSyncAdapter(final Uri uri) {
        return uri.buildUpon()
              .appendQueryParameter("caller_is_syncadapter", Boolean.TRUE.toString())
              .build();
    }

    public static boolean isSyncAdapter(final Uri uri) {
        return Boolean.TRUE.toString().equals(uri.getQueryParameter("caller_is_syncadapter"));
    }
}
