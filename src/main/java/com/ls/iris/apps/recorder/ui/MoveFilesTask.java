/*
 * Checks in the background whether selected recordings can be moved between the primary and
 * secondary storage volumes, then acts on the answer on the UI thread. checkMove queries the
 * recordings' file paths and adds up their sizes. It compares that total with the free space on
 * the target volume and looks for same-named files in the target recording directory. showResult
 * then starts the move, shows a file-exists dialog or shows a no-space toast. The activity is held
 * weakly; if it is gone, the check returns ERROR and the result is dropped.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.ui.dialog.FileExistsDialogFragment;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.CollectionUtils;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.util.StorageStats;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class MoveFilesTask extends AsyncTask {
	private final WeakReference<Activity> activityRef;
	private final Set<Long> ids;
	/**
	 * True moves to the primary volume, false to the secondary one.
	 */
	private final boolean toInternal;

	MoveFilesTask(final Activity activity, final Set<Long> collection, final boolean toInternal) {
		super();
		if (collection.isEmpty()) {
			throw new IllegalArgumentException("ids should not be empty");
		}
		activityRef = new WeakReference<>(activity);
		ids = collection;
		this.toInternal = toInternal;
	}

	protected MoveCheckResult checkMove(Void... params) {
		Thread.currentThread().setName("CheckEnvironmentAndRequestMovingTaskResult");
		MoveCheckResult result;
		Activity activity = activityRef.get();
		if (activity == null) {
			result = new MoveCheckResult(MoveStatus.ERROR);
		} else {
			ContentResolver contentResolver = activity.getContentResolver();
			// Only the selected ids are fetched, through an IN clause on _id.
			Cursor cursor = contentResolver.query(RecordingsContract.contentUri, new String[] { "_id", "_data" },
					SqlUtils.buildInClause(ObjectUtils.requireNonNull("_id"), ids), null, null);
			if (cursor != null) {
				boolean fileExists = false;
				Map<File, Long> map = new HashMap<File, Long>(cursor.getCount());
				try {
					// On an empty cursor moveToFirst leaves isAfterLast true, so the loop is
					// skipped, totalSize stays 0 and the space check passes.
					cursor.moveToFirst();
					long totalSize = 0;
					while (!cursor.isAfterLast()) {
						// _data is read as a file URI; File(URI) throws IllegalArgumentException
						// for any URI that is not an absolute file URI.
						File file = new File(URI.create(cursor.getString(1)));
						// Keyed by File, so two rows with the same path keep only the later id,
						// while both still add to totalSize.
						map.put(file, cursor.getLong(0));
						totalSize += file.length();
						cursor.moveToNext();
					}
					// Example: a 10 MiB selection (10485760 bytes) needs strictly more than
					// 11534336 bytes available on the target volume.
					StorageVolume siblingVolume = toInternal ? Environment.getPrimaryVolume() : Environment.getSecondaryVolume();
					// at least 1 MiB must remain free after the move
					if (new StorageStats(siblingVolume.getPath()).getAvailableBytes() > (totalSize + 1048576L)) {

						ArrayList<Long> list = new ArrayList<Long>(map.size());
						File directory = Environment.getRecordingDirectoryFor(toInternal ? Environment.getPrimaryVolume()
								: Environment.getSecondaryVolume());
						String fileName = null;

						// Clashes are found by file name alone in the target directory. Each clash
						// adds its recording id, and fileName keeps the last clash found.
						for (File file : map.keySet()) {
							File destFile = new File(directory, file.getName());
							if (destFile.exists()) {
								fileExists = true;
								list.add(map.get(file));
								fileName = destFile.getName();
							}
						}

						if (fileExists) {
							String existsFile = null;
							// The name is passed only for exactly one clash, which is the pairing
							// the MoveCheckResult constructor requires.
							if (list.size() == 1) {
								existsFile = fileName;
							}

							result = new MoveCheckResult(list, existsFile);
						} else {
							result = new MoveCheckResult(MoveStatus.OK);
						}
					} else {
						result = new MoveCheckResult(MoveStatus.NO_SPACE);
					}
				} finally {
					cursor.close();
				}
			} else {
				// A null cursor gives ERROR, which showResult handles by doing nothing.
				result = new MoveCheckResult(MoveStatus.ERROR);
			}
		}
		return result;
	}

	protected void showResult(MoveCheckResult moveCheckResult) {
		super.onPostExecute(moveCheckResult);

		Activity activity = activityRef.get();
		if (activity != null) {
			switch (moveCheckResult.status) {
			case OK:
				// The move covers the whole selection, not just the ids that were checked for
				// clashes.
				AudioManagementService.startMove(activity, toInternal, CollectionUtils.toLongArray(ids));
				break;
			case FILE_EXISTS:
				// The dialog receives the whole selection, the clashing ids, the single name or
				// null, and the direction.
				FileExistsDialogFragment.newInstance(ids, moveCheckResult.existingFileIds, moveCheckResult.existingFileName, toInternal).show(
						activity.getFragmentManager(), "dialog");
				break;
			case NO_SPACE:
				// The message names the device or the memory card according to the direction.
				Toast.makeText(
						activity,
						toInternal ? R.string.Unable_to_move_files_Not_enough_free_memory_on_your_device
								: R.string.Unable_to_move_files_Not_enough_free_memory_on_memory_card, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] parameters) {
		// The raw execute() hands an Object[], which is no Void[]; checkMove reads no parameters.
		return checkMove();
	}

	@Override
	protected void onPostExecute(Object object) {
		// The raw AsyncTask hands over Object, which is cast back to the type checkMove returned.
		showResult((MoveCheckResult) object);
	}
}
