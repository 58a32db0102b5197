/*
 * Binds tag list rows and opens their popup menus. As a SimpleCursorAdapter.ViewBinder it formats
 * the time column as minutes and seconds, sets the label, and tags each row's menu icon with its
 * cursor position while registering itself as the icon's click listener. A click then opens a
 * popup menu whose rename and delete actions log an analytics event and go to the tags fragment
 * with that stored position.
 */
package com.ls.iris.apps.recorder.ui;

import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.common.util.ObjectUtils;

import java.util.concurrent.TimeUnit;

final class TagListViewBinder implements View.OnClickListener, SimpleCursorAdapter.ViewBinder {

	final TagsListFragment tagsFragment;

	TagListViewBinder(TagsListFragment tagsFragment) {
		this.tagsFragment = tagsFragment;
	}

	public void onClick(View v) {
		final PopupMenu popup = new PopupMenu(tagsFragment.getActivity(), v);
		popup.getMenuInflater().inflate(R.menu.fragment_tags_list, popup.getMenu());
		// The position was stored on the icon by setViewValue; it ties the menu action to the
		// correct row.
		final int pos = (Integer) v.getTag();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled;
				switch (item.getItemId()) {
				// Rename is passed to onTagLabelSelected and delete to onTagEditSelected, and each
				// returns whether the action was handled.
				case R.id.action_rename_tag:
					Analytics.logMenuClick("Tag rename");
					handled = tagsFragment.onTagLabelSelected(item, pos);
					break;
				case R.id.action_delete_tag:
					Analytics.logMenuClick("Tag delete");
					handled = tagsFragment.onTagEditSelected(item, pos);
					break;
				default:
					ObjectUtils.showNotImplemented(tagsFragment.getActivity());
					handled = false;
				}
				return handled;
			}
		});
		popup.show();
	}

	/**
	 * Returning false for other views lets SimpleCursorAdapter apply its default binding.
	 */
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = true;
		switch (view.getId()) {
		case R.id.view_tag_item_textview_time:
			// The value is milliseconds and minutes are not capped at 60. For example, 125000
			// gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05", while 3725000 shows as
			// "62:05".
			long dur = cursor.getLong(columnIndex);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(dur);
			long seconds = TimeUnit.MILLISECONDS.toSeconds(dur) - TimeUnit.MINUTES.toSeconds(minutes);
			((TextView) view).setText(String.format("%02d:%02d", minutes, seconds));
			break;
		case R.id.view_tag_item_textview_label:
			((TextView) view).setText(cursor.getString(columnIndex));
			break;
		case R.id.view_tag_item_imageview_menu:
			view.setOnClickListener(this);
			view.setTag(cursor.getPosition());
			break;
		default:
			handled = false;
		}
		return handled;
	}

}
