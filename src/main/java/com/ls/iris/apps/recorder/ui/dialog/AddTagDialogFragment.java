/*
 * Shows an input dialog for one tag of a recording, prefilled with the tag's label, and turns the
 * pressed button into a background service request. The recording id and the tag travel in the
 * fragment arguments, so onCreateDialog can rebuild the dialog from them. Both actions first find
 * the tag's row id in the recording's tag table by matching the position column against the tag's
 * time, then hand that id to the audio management service.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.common.util.DialogInputListener;
import com.ls.iris.common.util.DialogUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.tags.Tag;

public final class AddTagDialogFragment extends DialogFragment {
    /**
     * Builds the arguments and shows the dialog at once; the String parameter is only the fragment
     * manager tag, not a tag label.
     */
    public static void newInstance(FragmentManager manager, String tag, long id, Tag taggedSample) {
        Bundle arguments = new Bundle();
        arguments.putLong("EXTRA_RECORDING_ID", id);
        arguments.putParcelable("EXTRA_TAG", taggedSample);
        AddTagDialogFragment fragment = new AddTagDialogFragment();
        fragment.setArguments(arguments);
        fragment.show(manager, tag);
    }

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Tag tag = ObjectUtils.requireNonNull(getArguments().getParcelable("EXTRA_TAG"));
        final long recordingId = getArguments().getLong("EXTRA_RECORDING_ID");
        final Activity activity = getActivity();
        final ContentResolver contentResolver = activity.getContentResolver();
        return DialogUtils.createInputDialog(getActivity(), R.string.new_tag, R.string.tag_label_, tag.getLabel(), new DialogInputListener() {
            @Override
            public void onInput(DialogInterface dialog, int button, String label) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Negative button removes the tag
                        Cursor cursor = contentResolver.query(RecordingsContract.recordingTagsUri(String.valueOf(recordingId)), new String[]{"tag_id"}, "position=?", new String[]{String.valueOf(tag.getTime())}, null);
                        // A null cursor means the query failed, and nothing is deleted. Only the
                        // first matching row is used, so if several tags share one position, only
                        // one of them is removed.
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                String tagId = ObjectUtils.requireNonNull(cursor.getString(0));
                                AudioManagementService.startTagDelete(activity, ObjectUtils.requireNonNull(Long.toString(recordingId)), tagId);
                            }
                            // Closed on every path that obtained a cursor, whether or not a row
                            // matched.
                            cursor.close();
                            return;
                        }
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Positive button renames the tag when the label changed
                        if (!tag.getLabel().equals(label)) {
                            // Reached only when the entered label differs from the stored one,
                            // compared case-sensitively, so entering 'intro' for a tag labelled
                            // 'Intro' still triggers a rename.
                            Cursor cursor2 = contentResolver.query(RecordingsContract.recordingTagsUri(String.valueOf(recordingId)), new String[]{"tag_id"}, "position=?", new String[]{String.valueOf(tag.getTime())}, null);
                            if (cursor2 != null) {
                                if (cursor2.moveToFirst()) {
                                    String tagId = cursor2.getString(0);
                                    AudioManagementService.startTagRename(activity, tagId, label);
                                }
                                cursor2.close();
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        // Any button other than negative or positive, such as a neutral one, only
                        // logs a warning.
                        LogUtils.logWarning("AddTagDialogFragment", "[BUG] unknown source of the event");
                        return;
                }
            }
        });
    }
}
