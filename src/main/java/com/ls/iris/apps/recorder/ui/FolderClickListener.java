/*
 * When the folder preference is clicked, opens the Drive picker restricted to folders, but only
 * while the fragment's Drive client is connected. The picker result arrives in the fragment's
 * onActivityResult under REQUEST_CODE_OPEN_ITEM, which hands the chosen folder to onFolderPicked.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.IntentSender;
import android.preference.Preference;

import com.google.android.gms.drive.Drive;
import com.ls.iris.common.util.LogUtils;

class FolderClickListener implements Preference.OnPreferenceClickListener {

    final SyncPreferencesFragment outer;

    FolderClickListener(SyncPreferencesFragment outer) {
        this.outer = outer;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The Drive client is only built once the account has been authorised
        if (outer.driveClient != null && outer.driveClient.isConnected()) {
            IntentSender intentSender = Drive.DriveApi
                .newOpenFileActivityBuilder()
                .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                .build(outer.driveClient);
            try {
                outer.getActivity().startIntentSenderForResult(
                    intentSender,
                    SyncPreferencesFragment.REQUEST_CODE_OPEN_ITEM,
                    null, 0, 0, 0
                );
            } catch (IntentSender.SendIntentException e) {
                // A failed launch is only logged; the click still counts as handled.
                LogUtils.warn(SyncPreferencesFragment.TAG, "Unable to send intent", e);
            }
        }
        return true;
    }

}
