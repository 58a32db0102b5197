/*
 * Forwards file move and delete broadcasts to the record library fragment. A files-moving
 * broadcast hands its id array to setHiddenIds, and a move-completed one hands it to
 * clearHiddenIds. A delete-completed one dismisses the fragment's progress dialog and clears the
 * field. createIntentFilter lists exactly these three actions for registering the receiver.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ls.iris.common.util.LogUtils;

final class FileOperationReceiver extends BroadcastReceiver {
	final RecordLibraryFragment fragment;

	FileOperationReceiver(RecordLibraryFragment recordLibraryFragment) {
		fragment = recordLibraryFragment;
	}

	IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_MOVE_COMPLETED");
		intentFilter.addAction("com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_DELETE_COMPLETED");
		intentFilter.addAction("com.ls.iris.apps.recorder.action.ACTION_BROADCAST_FILES_MOVING");
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent with no action throws NullPointerException here, as any switch on a null
		// String does.
		switch (intent.getAction()) {
		case "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_MOVE_COMPLETED":
			fragment.clearHiddenIds(intent.getLongArrayExtra("extras.EXTRA_AUDIO_ID_ARRAY"));
			break;

		case "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_DELETE_COMPLETED":
			if (fragment.progressDialog != null) {
				fragment.progressDialog.dismiss();
				// Cleared so that a later delete-completed broadcast finds no dialog to dismiss
				// again.
				fragment.progressDialog = null;
			}
			break;

		case "com.ls.iris.apps.recorder.action.ACTION_BROADCAST_FILES_MOVING":
			fragment.setHiddenIds(intent.getLongArrayExtra("extras.EXTRA_AUDIO_ID_ARRAY"));
			break;

		default:
			LogUtils.logWarning(RecordLibraryFragment.logTag, "Unhandled action: " + intent.getAction());
			break;
		}
	}
}
