/*
 * Resolves a display file name for each URI in the fragment's fileUris on a background thread,
 * collecting them into an in-memory cursor. On the UI thread it then inflates one row per name and
 * appends each row to the card's items layout. file URIs take the last path segment through
 * FileUtils, content URIs query the content resolver for DISPLAY_NAME, and URIs with any other
 * scheme or no name are skipped.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.FileUtils;

class LoadFileInfosTask extends AsyncTask<Void, Void, MatrixCursor>{
	
	final SharedFilesFragment fragment;
	
	LoadFileInfosTask(SharedFilesFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Each row's _ID is the URI's index in fileUris, so skipped URIs leave gaps. For example, a
	 * list of a file URI, an http URI and a content URI yields rows with ids 0 and 2.
	 */
	protected MatrixCursor loadCursor(Void... params) {
		Thread.currentThread().setName("LoadFileInfosTask");
		final int count = fragment.fileUris.size();
		MatrixCursor cursor = new MatrixCursor(new String[] { 
				BaseColumns._ID,
				OpenableColumns.DISPLAY_NAME
		}, count);
		// Cancellation is checked before each URI, so a cancelled task stops early with a partial
		// cursor.
		for (int i = 0; i < count && !isCancelled(); i++) {
			Uri uri = fragment.fileUris.get(i);
			String scheme = uri.getScheme();
			if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				String path = uri.getPath();
				if (path != null) {
					cursor.addRow(new Object[] { i, FileUtils.getFileName(path) });
				}
			} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				ContentResolver cr = fragment.getActivity().getContentResolver();
				Cursor fileCursor = null;
				try {
					fileCursor = cr.query(uri, FileInfoProjection.projection, null, null, null);
					if (fileCursor != null && fileCursor.moveToFirst()) {
						// Column 1 is DISPLAY_NAME, following the order in FileInfoProjection;
						// only the first row of the result is used.
						String filename = fileCursor.getString(1);
						if (filename != null) {
							cursor.addRow(new Object[] { i, filename });
						}
					}
				} finally {
					// The query cursor is closed in finally, even when reading it throws.
					if (fileCursor != null) {
						fileCursor.close();
					}
				}
			}
		}
		return cursor;
	}
	
	/**
	 * The adapter is used only to inflate and bind row views, which are added directly to the
	 * layout; nothing attaches the adapter to a list view.
	 */
	protected void showFiles(MatrixCursor cursor) {
		String[] from = new String[] { OpenableColumns.DISPLAY_NAME };
		int[] to = new int[] { R.id.list_item_transcribe_file_textview_filename };
		CursorAdapter adapter = new SimpleCursorAdapter(fragment.getActivity(),
				R.layout.list_item_transcribe_file, cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		LinearLayout layout = fragment.getItemsLayout();
		for (int i = 0, count = adapter.getCount(); i < count; i++) {
			layout.addView(adapter.getView(i, null, layout));
		}
	}
	
	@Override
	protected MatrixCursor doInBackground(Void... params) {
		return loadCursor(params);
	}

	/**
	 * AsyncTask skips onPostExecute after cancel, so a cancelled load adds no rows.
	 */
	@Override
	protected void onPostExecute(MatrixCursor result) {
		showFiles(result);
	}

}
