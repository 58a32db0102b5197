/*
 * Executor task that stores the given sync account on the installation and saves it with a
 * blocking call, falling back to saveEventually on failure.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

final class SetSyncAccountTask implements Runnable {
    private final ParseInstallation installation;
    private final String account;

    SetSyncAccountTask(ParseInstallation installation, String account) {
        this.installation = installation;
        this.account = account;
    }

    @Override
    public void run() {
        installation.put("sync_account", account);

        InstallationHelper.saveInstallation(installation, false);
    }
}
