/*
 * Re-enables the tag button when the tag label dialog closes, undoing the disable done in
 * RecorderFragment.addTag.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

class TagDialogDismissListener implements DialogInterface.OnDismissListener {
    
    final TagRequestListener owner;

    TagDialogDismissListener(TagRequestListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        owner.owner.tagAddButton.setClickable(true);
    }
}
