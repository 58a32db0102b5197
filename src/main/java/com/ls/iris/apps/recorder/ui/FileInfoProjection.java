/*
 * Columns queried per shared content URI: row id, then display name.
 */
package com.ls.iris.apps.recorder.ui;

import android.provider.BaseColumns;
import android.provider.OpenableColumns;

interface FileInfoProjection {

	String[] projection = new String[] { 
			BaseColumns._ID,
			OpenableColumns.DISPLAY_NAME 
	};
}
