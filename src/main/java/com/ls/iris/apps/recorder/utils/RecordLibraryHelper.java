/*
 * Helpers for the recordings library behind the app's content provider. They look up a recording's
 * id from its file, prompt the user to create a first category, and share recordings through the
 * system chooser. A recording is matched by its _data column, which holds a file URI string, or by
 * its _id, which is appended to RecordingsContract.contentUri to form a per-row content URI.
 */
package com.ls.iris.apps.recorder.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.io.File;
import java.util.ArrayList;

public final class RecordLibraryHelper {
    /**
     * Returns the _id of the first row whose _data equals the file's URI string. It returns -1
     * when no row matches or the query returns null. The match is exact text, so the file must
     * resolve to the same URI string that was stored.
     */
    public static long getRecordIdForFile(ContentResolver contentResolver, File file) {
        long recordId = -1;

        final Cursor recordCursor = contentResolver.query(
                RecordingsContract.contentUri,
                new String[] { "_id" },
                "_data=?",
                new String[] { file.toURI().toString() },
                null);

        if (recordCursor != null) {
            try {
                if (recordCursor.moveToFirst()) {
                    recordId = recordCursor.getLong(0);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading throws.
                recordCursor.close();
            }
        }

        return recordId;
    }

    /**
     * Only the positive button acts: it launches an ACTION_INSERT intent on the categories URI.
     * Cancel just dismisses the dialog.
     */
    public static void showCreateCategoryDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Create category")
                .setMessage("You have no categories yet. Would you like to create ones now?")
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_INSERT, CategoriesContract.contentUri);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    public static void shareRecordings(Context context, long[] ids) {
        // Null ids return at once; an empty array instead reaches buildInClause, which throws
        // IllegalArgumentException.
        if (ids == null) {
            return;
        }

        final ArrayList<Uri> recordUriList = new ArrayList<>(ids.length);

        final ContentResolver contentResolver = context.getContentResolver();
        // Keeps only rows among ids whose _data starts with file:/. Recordings not stored as local
        // files are therefore dropped from the share.
        final Cursor cursor = contentResolver.query(
                RecordingsContract.contentUri,
                new String[]{ "_id" },
                SqlUtils.buildInClause(ObjectUtils.requireNonNull("_id"), ids)
                        + " AND _data LIKE 'file:/%'",
                null,
                null);

        // A null cursor skips sharing without logging anything.
        if (cursor != null) {
            try {
                // On an empty cursor isAfterLast is already true, so the loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each row becomes contentUri/<_id>, a content URI rather than the raw file
                    // path.
                    recordUriList.add(Uri.withAppendedPath(RecordingsContract.contentUri,
                            cursor.getString(0)));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }

            // Reached when none of the requested ids passed the file:/ filter; no chooser is
            // shown.
            if (recordUriList.isEmpty()) {
                LogUtils.info("RecordLibraryHelper", "Nothing to send");
                return;
            }

            Intent intent = new Intent();
            intent.setType("audio/*");

            // One item uses ACTION_SEND with a single stream; two or more use ACTION_SEND_MULTIPLE
            // with the whole URI list.
            if (recordUriList.size() == 1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, recordUriList.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, recordUriList);
            }

            try {
                Intent shareIntent = Intent.createChooser(intent, context.getString(R.string.Share));
                context.startActivity(shareIntent);
            } catch (ActivityNotFoundException anfe) {
                // No activity can handle the chooser; the failure is only logged.
                LogUtils.logWarning("RecordLibraryHelper", "Failed to create share chooser: " + anfe);
            }
        }
    }
}
