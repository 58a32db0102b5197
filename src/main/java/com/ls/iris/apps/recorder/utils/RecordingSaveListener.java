/*
 * Receives the save dialog's outcome: chosen category and title, or cancellation.
 */
package com.ls.iris.apps.recorder.utils;

public interface RecordingSaveListener {
    public void onSaveConfirmed(long categoryId, String titleToSet);
    public void onSaveCancelled();
}
