/*
 * Executor task that stores the given sync folder on the installation and saves it with a blocking
 * call, falling back to saveEventually on failure.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

final class SetSyncFolderTask implements Runnable {
    private final ParseInstallation installation;
    private final String folder;

    SetSyncFolderTask(ParseInstallation installation, String folder) {
        this.installation = installation;

        this.folder = folder;
    }

    @Override
    public void run() {
        installation.put("sync_folder", folder);
        InstallationHelper.saveInstallation(installation, false);
    }
}
