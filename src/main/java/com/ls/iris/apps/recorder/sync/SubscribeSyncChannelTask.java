package com.ls.iris.apps.recorder.sync;

import com.parse.ParseInstallation;

import java.util.Collections;

/**
 * Task that subscribes the parse.com installation to the sync channel and saves it.
 */
final class SubscribeSyncChannelTask implements Runnable {
    private final ParseInstallation installation;

    SubscribeSyncChannelTask(ParseInstallation installation) {
        this.installation = installation;
    }

    @Override
    public void run() {
        // Replaces the whole channel list, so any other channel is dropped.
        installation.put("channels", Collections.singletonList("channel_sync"));
        InstallationHelper.saveInstallation(installation, false);
    }
}
