/*
 * SimpleCursorAdapter for tag rows that passes the binding of time, label and menu views to a
 * TagListViewBinder.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

final class TagsCursorAdapter extends SimpleCursorAdapter {

	final TagsListFragment tagsFragment;

	public TagsCursorAdapter(TagsListFragment tagsFragment, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.tagsFragment = tagsFragment;
		// The binder shares the tags fragment, so its popup menus report back to that fragment.
		setViewBinder(new TagListViewBinder(tagsFragment));
	}

}
