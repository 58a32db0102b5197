/*
 * Opens the player for a tapped recording. It reads the row's category id, name and order from
 * cursor columns 9, 10 and 11, builds the recording URI from the row id, and launches
 * PlayerActivity with the tapped view.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.utils.Analytics;

final class RecordItemClickListener implements AdapterView.OnItemClickListener {
	final RecordLibraryFragment fragment;

	RecordItemClickListener(RecordLibraryFragment recordLibraryFragment) {
		fragment = recordLibraryFragment;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		Cursor cursor = (Cursor)fragment.adapter.getItem(position);
		Category category = new Category(cursor.getLong(9), cursor.getString(10));
		category.setOrder(cursor.getInt(11));
		Activity activity = fragment.getActivity();
		// With no activity the launch is skipped, but the click is still logged.
		if (activity != null) {
			PlayerActivity.launch(activity, RecordingsContract.recordingUri(String.valueOf(id)), category, view);
		}
		Analytics.logClick("Play");
	}
}
