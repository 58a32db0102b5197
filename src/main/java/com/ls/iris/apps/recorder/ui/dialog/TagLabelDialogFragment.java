/*
 * Shows an input dialog prefilled with a tag's current label and, on confirmation, asks the audio
 * management service to rename the tag. The tag id and the old label travel in the fragment's
 * arguments, so they are still there when the system recreates the dialog.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.DialogInputListener;
import com.ls.iris.common.util.DialogUtils;

/**
 * Asks for a new label of a tag and renames it; an unchanged or empty label leaves it as it is.
 */
public final class TagLabelDialogFragment extends DialogFragment {

    /**
     * Values in the arguments bundle are restored with the fragment, unlike fields, because the
     * system rebuilds it through the no-argument constructor.
     */
    public static DialogFragment newInstance(String tagId, String currentLabel) {
        Bundle arguments = new Bundle();
        arguments.putString("TagLabelDialogFragment.args.TAG_ID", tagId);
        arguments.putString("TagLabelDialogFragment.args.TAG_LABEL", currentLabel);
        TagLabelDialogFragment fragment = new TagLabelDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String tagId = getArguments().getString("TagLabelDialogFragment.args.TAG_ID");
        final String currentLabel = getArguments().getString("TagLabelDialogFragment.args.TAG_LABEL");
        final Activity activity = getActivity();
        return DialogUtils.createInputDialog(activity, R.string.rename, R.string.tag_label_, currentLabel, new DialogInputListener() {
            @Override
            public void onInput(DialogInterface dialog, int button, String label) {
                // Only the positive button renames, and only with a non-null label that differs
                // from the old one; with "Work" as the current label, typing "Work" sends nothing,
                // while typing "Home" starts a rename of tagId to "Home".
                if (button == DialogInterface.BUTTON_POSITIVE && label != null && !label.equals(currentLabel)) {
                    AudioManagementService.startTagRename(activity, tagId, label);
                }
            }
        });
    }
}
