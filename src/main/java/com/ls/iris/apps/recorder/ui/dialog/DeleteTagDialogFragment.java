/*
 * Confirms deletion of one tag and, once confirmed, asks the audio management service to remove
 * it. The recording id, tag id and label come through the arguments as strings. The label only
 * appears in the message, while the two ids go to the service.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.dialog.BaseDialogFragment;

public final class DeleteTagDialogFragment extends BaseDialogFragment {
    private String recordId;
    private String tagId;
    private String tagLabel;

    public static DeleteTagDialogFragment newInstance(String recordingId, String tagId, String tagLabel) {
        Bundle arguments = new Bundle();
        arguments.putString("DeleteTagDialogFragment.args.RECORD_ID", recordingId);
        arguments.putString("DeleteTagDialogFragment.args.TAG_ID", tagId);
        arguments.putString("DeleteTagDialogFragment.args.TAG_LABEL", tagLabel);
        DeleteTagDialogFragment deleteTagDialogFragment = new DeleteTagDialogFragment();
        deleteTagDialogFragment.setArguments(arguments);
        return deleteTagDialogFragment;
    }

    @Override
    protected CharSequence getTitleText() {
        // The title reuses the generic delete string; the tag label appears in the message
        // instead.
        return getText(R.string.delete);
    }

    @Override
    protected void onPositiveClick(DialogInterface dialog) {
        Activity activity = getActivity();
        if (activity != null) {
            // Skipped when the fragment is no longer attached, so a confirm that arrives after
            // detachment deletes nothing.
            AudioManagementService.startTagDelete(activity, this.recordId, this.tagId);
        }
    }

    @Override
    protected CharSequence getMessage() {
        return getString(R.string.delete_tag_0_, this.tagLabel);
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
            // Fails early when the fragment was not built through newInstance, since every field
            // comes from the arguments.
            throw new IllegalArgumentException("Arguments were not supplied");
        }
        this.recordId = args.getString("DeleteTagDialogFragment.args.RECORD_ID");
        this.tagId = args.getString("DeleteTagDialogFragment.args.TAG_ID");
        this.tagLabel = args.getString("DeleteTagDialogFragment.args.TAG_LABEL");
    }
}
