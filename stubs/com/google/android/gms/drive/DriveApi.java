package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for the Drive Android API's calls: a folder by id and the file picker. */
public final class DriveApi {

    DriveApi() {
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId driveId) {
        return new ServerResource(driveId);
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
