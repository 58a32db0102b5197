/*
 * Writes the sync account and folder onto a Parse installation and saves it. It is packaged as a
 * Runnable so the blocking save happens on whichever thread runs the task.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

/**
 * Writes the account and the folder and saves blocking on the executor thread.
 */
final class SetSyncAccountAndFolderTask implements Runnable {
    private final ParseInstallation installation;
    private final String account;
    private final String folder;

    SetSyncAccountAndFolderTask(ParseInstallation installation, String account, String folder) {
        this.installation = installation;
        this.account = account;
        this.folder = folder;
    }

    @Override
    public void run() {
        // Both keys are put before the one save call, so that single save carries the pair
        // together.
        installation.put("sync_account", account);
        installation.put("sync_folder", folder);

        InstallationHelper.saveInstallation(installation, false);
    }
}
