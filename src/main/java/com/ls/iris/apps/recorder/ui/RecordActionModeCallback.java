/*
 * Drives the multi-select action mode of the recordings grid in the library fragment.
 * onCreateActionMode sets pendingFlag, inflates the edit menu and removes the move items unless
 * the SD card feature is unlocked and a writable secondary volume exists. onDestroyActionMode
 * clears the flag and refreshes the adapter. Each check change retitles the mode and invalidates
 * it, which reruns onPrepareActionMode. That method shows or hides items based on the selection's
 * storage, hidden and sync state. onActionItemClicked logs each tap to analytics and forwards it
 * to the fragment with the mode and, for sync and move actions, the checked ids.
 */
package com.ls.iris.apps.recorder.ui;

import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.common.Environment;
import com.ls.iris.common.util.CollectionUtils;
import com.ls.iris.common.util.ObjectUtils;

final class RecordActionModeCallback implements AbsListView.MultiChoiceModeListener {
	final RecordLibraryFragment fragment;

	RecordActionModeCallback(final RecordLibraryFragment recordLibraryFragment) {
		super();
		fragment = recordLibraryFragment;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
		boolean result;
		// A null mode or item counts as not handled.
		if (actionMode == null || menuItem == null) {
			result = false;
		} else {
			switch (menuItem.getItemId()) {
			case R.id.action_delete:
				fragment.confirmDeleteSelected(actionMode, menuItem);
				Analytics.logContextMenuClick("Delete");
				result = true;
				break;
			case R.id.action_rename:
				fragment.renameSelected(actionMode, menuItem);
				Analytics.logContextMenuClick("Rename");
				result = true;
				break;
			case R.id.action_share:
				fragment.shareSelected(actionMode, menuItem);
				Analytics.logContextMenuClick("Share");
				result = true;
				break;
			case R.id.action_transcribe:
				fragment.transcribeSelected(actionMode, menuItem);
				Analytics.logContextMenuClick("Transcribe");
				result = true;
				break;
			case R.id.action_category_change:
				fragment.downloadSelected(actionMode, menuItem);
				Analytics.logContextMenuClick("Category change");
				result = true;
				break;
			case R.id.action_keep_on_device:
				Analytics.logContextMenuClick("Keep on device");
				fragment.uploadRecordings(fragment.gridView.getCheckedItemIds());
				// These two actions end the mode right away; the other cases leave it open here.
				actionMode.finish();
				result = true;
				break;
			case R.id.action_do_not_keep_on_device:
				Analytics.logContextMenuClick("Do not keep on device");
				fragment.stopSync(fragment.gridView.getCheckedItemIds());
				actionMode.finish();
				result = true;
				break;
			case R.id.action_move_to_internal:
				Analytics.logContextMenuClick("Move to internal");
				fragment.downloadFromMode(actionMode, true, fragment.gridView.getCheckedItemIds());
				result = true;
				break;
			case R.id.action_move_to_external:
				Analytics.logContextMenuClick("Move to external");
				fragment.downloadFromMode(actionMode, false, fragment.gridView.getCheckedItemIds());
				result = true;
				break;
			case R.id.action_select_all:
				Analytics.logContextMenuClick("Select all");
				// Checks positions 0 to count-1 one by one; the count is read once before the loop
				// starts.
				for (int count = fragment.adapter.getCount(), index = 0; index < count; ++index) {
					fragment.gridView.setItemChecked(index, true);
				}
				result = true;
				break;
			default:
				// Any other item shows a not-implemented notice and returns false.
				ObjectUtils.showNotImplemented(fragment.getActivity());
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		fragment.pendingFlag = true;
		mode.getMenuInflater().inflate(R.menu.fragment_record_library_edit, menu);
		// Without the unlocked feature or a writable second volume, neither move item exists, and
		// onPrepareActionMode then finds null for both.
		if (!PromoHelper.requireInstance().isFeatureUnlocked(PromoFeature.FEATURE_SDCARD) || !Environment.hasWritableSecondaryVolume()) {
			menu.removeItem(R.id.action_move_to_internal);
			menu.removeItem(R.id.action_move_to_external);
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		fragment.pendingFlag = false;
		fragment.adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long itemId, final boolean checked) {
		// The title is the checked count, for example "3". invalidate makes onPrepareActionMode
		// run again.
		mode.setTitle(String.valueOf(fragment.gridView.getCheckedItemCount()));
		mode.invalidate();
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		int count = fragment.gridView.getCheckedItemCount();
		boolean result;
		// With no adapter the menu is left as it is, and false is returned.
		if (fragment.adapter == null) {
			result = false;
		} else {
			// Select all is hidden once every item is checked, for example 12 of 12.
			menu.findItem(R.id.action_select_all).setVisible(count != fragment.adapter.getCount());
			MenuItem rename = menu.findItem(R.id.action_rename);
			MenuItem delete = menu.findItem(R.id.action_delete);
			MenuItem share = menu.findItem(R.id.action_share);
			MenuItem transcribe = menu.findItem(R.id.action_transcribe);
			MenuItem upload = menu.findItem(R.id.action_keep_on_device);
			MenuItem download = menu.findItem(R.id.action_do_not_keep_on_device);
			MenuItem moveInternal = menu.findItem(R.id.action_move_to_internal);
			MenuItem moveExternal = menu.findItem(R.id.action_move_to_external);
			boolean canMove = true;
			boolean containsHiddenItem = false;
			boolean containsUnhiddenItem = false;
			boolean containsNotSynced = false;
			boolean containsSynced = false;

			// The array can also hold false entries for unchecked positions, which is why each key
			// is tested with get.
			SparseBooleanArray checkedPositions = fragment.gridView.getCheckedItemPositions();
			for (int index = 0, size = checkedPositions.size(); index < size; ++index) {
				int key = checkedPositions.keyAt(index);
				if (checkedPositions.get(key)) {
					// Any checked item stored on the device clears canMove, and any other checked
					// item sets containsUnhiddenItem.
					if (fragment.adapter.isStoredOnDevice(key)) {
						canMove = false;
					} else {
						containsUnhiddenItem = true;
					}
					Cursor cursor = (Cursor)fragment.adapter.getItem(key);
					long id = cursor.getLong(RecordLibraryQuery.COLUMN_ID_INDEX);
					if (fragment.hiddenIds.contains(id)) {
						containsHiddenItem = true;
					}
					// Once both kinds have been seen, the sync column is not read again; an
					// on-local value above 0 counts as synced.
					if (!containsNotSynced || !containsSynced) {
						boolean synced = cursor.getInt(RecordLibraryQuery.COLUMN_ON_LOCAL_INDEX) > 0;
						if (synced) {
							containsSynced = true;
						} else {
							containsNotSynced = true;
						}
					}
				}
			}
			// Rename, share and transcribe appear only when every checked item is stored on the
			// device and none is hidden. Rename also needs exactly one item, and share and
			// transcribe need no unsynced item.
			if (containsUnhiddenItem || containsHiddenItem) {
				rename.setVisible(false);
				share.setVisible(false);
				transcribe.setVisible(false);
			} else {
				rename.setVisible(count == 1);
				share.setVisible(!containsNotSynced);
				transcribe.setVisible(!containsNotSynced);
			}

			// The sync items need at least one checked item stored on the device and active sync.
			// Upload then follows any unsynced item, and download follows any synced one.
			if (!canMove && fragment.syncManager.isSyncActive()) {
				upload.setVisible(containsNotSynced);
				download.setVisible(containsSynced);
			} else {
				upload.setVisible(false);
				download.setVisible(false);
			}

			// Delete is hidden as soon as any checked item is hidden.
			delete.setVisible(!containsHiddenItem);
			// Both move items are null when onCreateActionMode removed them, and then this block
			// is skipped.
			if (moveInternal == null || moveExternal == null) {} else {
				// The first rule sets visibility, and the later ones can only hide. Example: a
				// single checked item that is on the device, synced and not hidden makes both
				// items visible, after which the fragment's checks may hide one of them.
				if (CollectionUtils.containsAllIds(fragment.hiddenIds, fragment.gridView.getCheckedItemIds())) {
					moveInternal.setVisible(false);
					moveExternal.setVisible(false);
				} else {
					moveInternal.setVisible(canMove == false);
					moveExternal.setVisible(canMove == false);
				}

				if (containsSynced == false) {
					moveInternal.setVisible(false);
					moveExternal.setVisible(false);
				}

				if (fragment.hasNoUnsyncedSelection(checkedPositions)) {
					moveInternal.setVisible(false);
				}

				if (fragment.hasNoSyncedSelection(checkedPositions)) {
					moveExternal.setVisible(false);
				}
			}

			result = true;
		}
		return result;
	}

}
