/*
 * Receives the metadata for a folder chosen in the Drive picker. When the read succeeded and the
 * folder has a resource id, it saves the folder as the sync folder and shows its title as the
 * folder preference summary.
 */
package com.ls.iris.apps.recorder.ui;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.ls.iris.apps.recorder.sync.SyncFolder;
import com.ls.iris.common.util.LogUtils;

class FolderMetadataCallback implements ResultCallback<DriveResource.MetadataResult> {

    private final DriveId folderId;
    final SyncPreferencesFragment outer;

    FolderMetadataCallback(SyncPreferencesFragment outer, DriveId driveId) {
        this.outer = outer;
        this.folderId = driveId;
    }

    @Override
    public void onResult(DriveResource.MetadataResult metadataResult) {
        // Nothing is saved unless the metadata was read.
        if (metadataResult.getStatus().isSuccess()) {
            String name = metadataResult.getMetadata().getTitle();
            if (name == null) {
                // A missing title is stored as an empty name rather than null.
                name = "";
            }
            String resourceId = folderId.getResourceId();
            // A DriveId without a resource id is only logged, and the previous sync folder stays
            // in place.
            if (resourceId == null) {
                LogUtils.logWarning(SyncPreferencesFragment.TAG, "updateSyncFolder() DriveId has no resource id. Skipping.");
            } else {
                SyncFolder folder = new SyncFolder(resourceId, name);
                outer.syncSettings.setSyncFolder(folder);
                outer.folderPref.setSummary(name);
            }
        }
    }

}
