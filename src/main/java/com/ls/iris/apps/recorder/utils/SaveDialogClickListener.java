/*
 * Handles both buttons of the dialog built by RecordingLauncher.showSaveDialog and turns each
 * click into a RecordingSaveListener call. Positive reads the spinner's selected item id and the
 * trimmed name; negative reports cancellation.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

class SaveDialogClickListener implements DialogInterface.OnClickListener {
    private RecordingSaveListener listener;
    private TextView nameField;
    private Spinner categorySpinner;

    public SaveDialogClickListener(RecordingSaveListener listener, Spinner categorySpinner,
                                   TextView nameField) {
        this.listener = listener;
        this.categorySpinner = categorySpinner;
        this.nameField = nameField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                listener.onSaveCancelled();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The selected item id is the cursor _id of the chosen category.
                long categoryId = categorySpinner.getSelectedItemId();
                String titleToSet = nameField.getText().toString().trim();

                // if user didn't enter anything, we should use hint
                if (titleToSet.isEmpty()) {
                    titleToSet = nameField.getHint().toString();
                }

                listener.onSaveConfirmed(categoryId, titleToSet);
                break;
            default:
                // Any other button code, such as BUTTON_NEUTRAL, throws.
                throw new RuntimeException("Unknown user choice");
        }
    }
}
