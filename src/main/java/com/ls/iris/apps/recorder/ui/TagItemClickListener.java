/*
 * Turns a click on a row of the tags list into a Tag built from the row's cursor and passes it to
 * the fragment's callbacks. The click is logged to analytics even when no callbacks are set, and
 * then no cursor columns are read.
 */
package com.ls.iris.apps.recorder.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.engines.soundprocessing.tags.Tag;

final class TagItemClickListener implements AdapterView.OnItemClickListener {
    private final TagsListFragment fragment;

    TagItemClickListener(TagsListFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor item = (Cursor) parent.getItemAtPosition(position);
        Analytics.logDrawerItemClick("Tag");
        if (fragment.callbacks != null) {
            // The cursor must hold the tag's time in column 2 and the label in column 3.
            long tagTime = item.getLong(2);
            String tagLabel = item.getString(3);
            Tag tag = new Tag(tagTime);
            tag.setLabel( tagLabel );
            fragment.callbacks.onTagSelected(tag);
        }
    }
}
