/*
 * Executor task that clears the installation's channel list, dropping channel_sync along with any
 * other channel, and saves it with a blocking call.
 */
package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

import java.util.Collections;

final class UnsubscribeSyncChannelTask implements Runnable {
    private final ParseInstallation installation;

    UnsubscribeSyncChannelTask(ParseInstallation installation) {
        this.installation = installation;
    }

    @Override
    public void run() {
        installation.put("channels", Collections.emptyList());
        InstallationHelper.saveInstallation(installation, false);
    }
}
