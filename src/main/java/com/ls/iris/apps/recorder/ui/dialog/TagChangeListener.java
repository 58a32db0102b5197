/*
 * Callback that receives a tag's id together with its new label when that tag changes.
 */
package com.ls.iris.apps.recorder.ui.dialog;

public interface TagChangeListener {
    void onTagChanged(String tagId, String label);
}
