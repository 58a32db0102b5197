/*
 * Confirms deletion of a single recording and, on confirmation, asks the audio management service
 * to delete it by id. The message wording depends on whether sync is active. That flag is read
 * once in onCreate, so a change in sync state while the dialog is open does not alter its text.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.common.dialog.BaseDialogFragment;
import com.ls.iris.common.util.ObjectUtils;

public final class DeleteFileDialogFragment extends BaseDialogFragment {
    private long fileId;
    private String title;
    private boolean synced;

    public static DeleteFileDialogFragment newInstance(long fileId, String title) {
        Bundle arguments = new Bundle();
        arguments.putLong("DeleteFileDialogFragment.args.id", fileId);
        arguments.putString("DeleteFileDialogFragment.args.title", title);
        DeleteFileDialogFragment deleteFileDialogFragment = new DeleteFileDialogFragment();
        deleteFileDialogFragment.setArguments(arguments);
        return deleteFileDialogFragment;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.delete_audio_record);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        Activity activity = getActivity();
        if (activity != null) {
            // The service takes an array of ids, and a one-element array deletes just this
            // recording.
            AudioManagementService.startDeleteByIds(activity, new long[]{this.fileId});
        }
    }

    @Override
    protected CharSequence getMessage() {
        // For example, with sync active and title "Meeting", the sync variant of the message is
        // formatted with "Meeting".
        return getString(this.synced ? R.string.do_you_really_want_to_delete_0_record_sync_ : R.string.do_you_really_want_to_delete_0_record_, this.title);
    }

    @Override
    protected CharSequence getPositiveText() {
        return getText(R.string.delete);
    }

    @Override
    protected CharSequence getNegativeText() {
        return getText(android.R.string.cancel);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("No arguments. Use DeleteFileDialogFragment.newInstance(long, String) to create");
        }
        this.fileId = args.getLong("DeleteFileDialogFragment.args.id");
        this.title = args.getString("DeleteFileDialogFragment.args.title");
        // Read here and not in getMessage, so the value stays fixed for this fragment instance; a
        // recreated instance reads it again.
        this.synced = SyncSettings.getInstance((Context) ObjectUtils.requireNonNull(getActivity())).isSyncActive();
    }
}
