/*
 * Resolves name clashes when recordings are moved to another storage. It receives every id queued
 * for the move plus the subset that already exists at the destination. Replace moves all of them,
 * Skip moves only the ones without a clash, and Cancel moves nothing. The direction flag picks the
 * message wording and goes unchanged to the service.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.dialog.BaseDialogFragment;
import com.ls.iris.common.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;

public final class FileExistsDialogFragment extends BaseDialogFragment {
    /**
     * Mutable: the Skip handler removes the clashing ids from this collection in place.
     */
    private Collection<Long> fileIds;
    private Collection<Long> existingFileIds;
    private String existingFileName;
    private boolean moveToPrimaryStorage;

    /**
     * Rejects empty collections, and also any that are not Serializable, because both collections
     * go into the bundle with putSerializable.
     */
    public static FileExistsDialogFragment newInstance(Collection<Long> fileIds, Collection<Long> existingFileIds, String existingFileName, boolean moveToPrimaryStorage) {
        if (fileIds.isEmpty()) {
            throw new IllegalArgumentException("fileIds can't be empty");
        } else if (existingFileIds.isEmpty()) {
            throw new IllegalArgumentException("existingFilesIds can't be empty");
        } else if (!(fileIds instanceof Serializable)) {
            throw new IllegalArgumentException("fileIds must be Serializable");
        } else if (!(existingFileIds instanceof Serializable)) {
            throw new IllegalArgumentException("existingFilesIds must be Serializable");
        } else {
            Bundle arguments = new Bundle();
            arguments.putSerializable("FileExistsDialogFragment.args.FILE_IDS", (Serializable) fileIds);
            arguments.putSerializable("FileExistsDialogFragment.args.EXISTING_FILES_IDS", (Serializable) existingFileIds);
            arguments.putString("FileExistsDialogFragment.args.EXISTING_FILE_NAME", existingFileName);
            arguments.putBoolean("FileExistsDialogFragment.args.MOVE_TO_PRIMARY_STORAGE", moveToPrimaryStorage);
            FileExistsDialogFragment fileExistsDialogFragment = new FileExistsDialogFragment();
            fileExistsDialogFragment.setArguments(arguments);
            return fileExistsDialogFragment;
        }
    }

    @Override
    protected CharSequence getTitleText() {
        // The plural form follows the clash count, so one existing file selects the singular title
        // and three select the plural.
        return getResources().getQuantityText(R.plurals.File_exists, this.existingFileIds.size());
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.startMove(activity, this.moveToPrimaryStorage, CollectionUtils.toLongArray(this.fileIds));
        }
    }

    @Override
    protected CharSequence getMessage() {
        // The count picks the plural form, but only the one file name passed in is formatted into
        // the text, even when several files clash.
        return getResources().getQuantityString(this.moveToPrimaryStorage ? R.plurals.s_already_exists_on_device_memory_ : R.plurals.s_already_exists_on_memory_card_, this.existingFileIds.size(), this.existingFileName);
    }

    @Override
    protected void onNeutralClick(DialogInterface dialog) {
        // Skip: move only the files that do not exist at the destination
        this.fileIds.removeAll(this.existingFileIds);
        // For example, moving ids {1, 2, 3} with {2} already present sends {1, 3}. If every id
        // clashes, the collection ends up empty and no move starts.
        if (!this.fileIds.isEmpty()) {
            Activity activity = getActivity();
            if (activity != null) {
                AudioManagementService.startMove(activity, this.moveToPrimaryStorage, CollectionUtils.toLongArray(this.fileIds));
            }
        }
    }

    @Override
    protected CharSequence getPositiveText() {
        return getText(R.string.Replace);
    }

    @Override
    protected CharSequence getNegativeText() {
        return getText(android.R.string.cancel);
    }

    @Override
    protected CharSequence getNeutralText() {
        // A single-file move gets no Skip label; two or more files get the Skip text.
        return this.fileIds.size() == 1 ? null : getText(R.string.Skip);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("No arguments suplied. Make sure you obtained this Dialog using newInstance() method");
        }
        // Unchecked casts: the bundle holds whatever collection types newInstance stored.
        this.fileIds = (Collection) arguments.getSerializable("FileExistsDialogFragment.args.FILE_IDS");
        this.existingFileIds = (Collection) arguments.getSerializable("FileExistsDialogFragment.args.EXISTING_FILES_IDS");
        this.existingFileName = arguments.getString("FileExistsDialogFragment.args.EXISTING_FILE_NAME");
        this.moveToPrimaryStorage = arguments.getBoolean("FileExistsDialogFragment.args.MOVE_TO_PRIMARY_STORAGE");
    }
}
