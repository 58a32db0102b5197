package com.ls.iris.apps.recorder.ui;

import android.provider.BaseColumns;

interface TagsProjection {

	/**
	 * _ID comes first because CursorAdapter needs an _id column. Keep this order for callers that
	 * read columns by index.
	 */
	String[] projection = new String[] { 
			BaseColumns._ID, "tag_id", "position",
			"tag_data" 
	};
}
