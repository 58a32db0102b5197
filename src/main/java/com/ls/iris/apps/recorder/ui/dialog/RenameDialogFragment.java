/*
 * Prompts for a new title for one recording and sends it to the audio management service as a
 * rename request. Input passes a file-name filter and a 255-character length filter. An empty
 * entry falls back to the hint, which holds the current title.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.dialog.TextInputDialogFragment;
import com.ls.iris.common.util.FileNameInputFilter;

public final class RenameDialogFragment extends TextInputDialogFragment {
    private long fileId;
    private String title;

    public static RenameDialogFragment newInstance(long fileId, String title) {
        // Only negative ids are rejected here.
        if (fileId < 0) {
            throw new IllegalArgumentException("fileId must be positive");
        }
        Bundle arguments = new Bundle();
        arguments.putLong("RenameDialog.extras.file.id", fileId);
        arguments.putString("RenameDialog.extras.file.title", title);
        RenameDialogFragment renameDialogFragment = new RenameDialogFragment();
        renameDialogFragment.setArguments(arguments);
        return renameDialogFragment;
    }

    @Override
    protected CharSequence getTitleText() {
        return getText(R.string.rename_audio_record);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        EditText input = getInput();
        String newName = input.getText().toString().trim();
        // For example, clearing the field for a recording titled 'Lecture' sends 'Lecture' again
        // instead of an empty name.
        if (newName.isEmpty()) {
            newName = input.getHint().toString();
        }
        Activity activity = getActivity();
        if (activity != null) {
            // Every rename from this dialog passes false as the last argument.
            AudioManagementService.startRename(activity, this.fileId, newName, false);
        }
    }

    @Override
    protected CharSequence getMessage() {
        return getText(R.string.enter_new_name_);
    }

    @Override
    protected CharSequence getPositiveText() {
        return getText(R.string.rename);
    }

    @Override
    protected int getInputType() {
        return 16385;
    }

    @Override
    protected CharSequence getHint() {
        return this.title;
    }

    @Override
    protected CharSequence getInitialText() {
        return this.title;
    }

    @Override
    protected int getImeOptions() {
        return 6;
    }

    @Override
    protected InputFilter[] getInputFilters() {
        // Filters run in array order: the file-name filter first, then the 255-character cap on
        // its result.
        return new InputFilter[]{new FileNameInputFilter(), new InputFilter.LengthFilter(255)};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.fileId = args.getLong("RenameDialog.extras.file.id");
        this.title = args.getString("RenameDialog.extras.file.title");
    }
}
