/*
 * Reports failed renames and deletes, sent as broadcasts, to the user. When the success extra is
 * false, a dialog shows the message carried by the broadcast, if the fragment's activity exists
 * and is not finishing. If the broadcast carries no message, a short toast is shown instead. A
 * successful result shows nothing. createIntentFilter names both actions.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.DialogUtils;
import com.ls.iris.common.util.LogUtils;

final class RenameDeleteReceiver extends BroadcastReceiver {
	final RecordLibraryFragment fragment;

	RenameDeleteReceiver(final RecordLibraryFragment recordLibraryFragment) {
		super();
		fragment = recordLibraryFragment;
	}

	IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_DELETE_COMPLETED");
		intentFilter.addAction("com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_RENAME_COMPLETED");
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (intent.getAction()) {
		case "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_RENAME_COMPLETED":
			// A missing success extra reads as false, so a broadcast without it is treated as a
			// failure.
			boolean success = intent.getBooleanExtra("com.ls.iris.apps.recorder.extras.EXTRA_SUCCESS", false);
			if (success == false) {
				CharSequence message = intent.getCharSequenceExtra("com.ls.iris.apps.recorder.extras.EXTRA_MESSAGE");
				if (message != null) {
					Activity activity = fragment.getActivity();
					// If a message came but the activity is gone or finishing, nothing is shown at
					// all, not even the toast.
					if ((activity != null) && (activity.isFinishing() == false)) {
						DialogUtils.showMessageDialog(activity, activity.getText(R.string.Rename_failed), message,
								(DialogInterface.OnDismissListener) null);
					}
				} else {
					// The toast uses the receiver's context, so it does not need the fragment's
					// activity.
					Toast.makeText(context, R.string.Rename_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;

		// FileOperationReceiver also listens for this action and dismisses the progress dialog;
		// this receiver only reports the failure.
		case "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_DELETE_COMPLETED":
			boolean deleted = intent.getBooleanExtra("com.ls.iris.apps.recorder.extras.EXTRA_SUCCESS", false);
			// A successful delete leaves the case early and shows nothing.
			if (deleted == true) {
				break;
			}
			CharSequence message = intent.getCharSequenceExtra("com.ls.iris.apps.recorder.extras.EXTRA_MESSAGE");
			if (message != null) {
				Activity activity = fragment.getActivity();
				if ((activity != null) && (activity.isFinishing() == false)) {
					DialogUtils.showMessageDialog(activity, activity.getText(R.string.Delete_failed), message,
							(DialogInterface.OnDismissListener) null);
				}
			} else {
				Toast.makeText(context, R.string.Delete_failed, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			LogUtils.logWarning(RecordLibraryFragment.logTag, "Unhandled action: " + intent.getAction());
			break;
		}
	}
}
