/*
 * Keeps the Parse installation record in step with the app's sync settings by queuing small update
 * tasks on one single-threaded executor. Construction queues a full initialisation first; the
 * executor runs one task at a time in submission order, so later updates run after it. Each public
 * setter compares against the installation's current values and queues nothing when they already
 * match.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;

import com.ls.iris.common.util.LogUtils;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.List;
import java.util.concurrent.ExecutorService;

public final class InstallationHelper {
    private static InstallationHelper instance;

    private final ParseInstallation installation;
    private final ExecutorService executor;

    private InstallationHelper(Context context) {
        this.installation = ParseInstallation.getCurrentInstallation();
        // Core and maximum size of one, so tasks never run in parallel on the shared installation
        // object.
        this.executor = new TimeoutThreadPoolExecutor("ParseComInstallationHelperThread-%d");

        executor.submit(new InstallationInitTask(context, installation));
    }

    public static synchronized InstallationHelper getInstance(Context context) {
        if(instance == null) {
            // Uses the application context, so the process-wide instance holds no Activity.
            instance = new InstallationHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Background saves retry through ParseObjectSaveCallback; foreground saves block the calling
     * thread and fall back to saveEventually on a ParseException.
     */
    static void saveInstallation(ParseInstallation installation, boolean inBackground) {
        if (inBackground) {
            installation.saveInBackground(new ParseObjectSaveCallback(installation));
        } else {
            try {
                installation.save(); // Blocking call
            } catch (ParseException e) {
                LogUtils.logWarning("InstallationHelper", "Failed to save installation account: " + e);
                installation.saveEventually();
            }
        }
    }

    public void subscribeSync() {
        @SuppressWarnings("unchecked") List<String> channels = (List<String>) installation.get("channels");
        // A null channel list counts as not subscribed.
        if (channels == null || !channels.contains("channel_sync")) {
            executor.submit(new SubscribeSyncChannelTask(installation));
        }
    }

    /**
     * Sets sync account.
     *
     * @param account sync account
     */
    public void setSyncAccount(String account) {
        if (!account.equals(installation.get("sync_account"))) {
            executor.submit(new SetSyncAccountTask(installation, account));
        }
    }

    /**
     * Sets sync account and sync folder in the same request.
     *
     * @param account sync account
     * @param folder  sync folder
     */
    public void setSyncAccountAndFolder(String account, String folder) {
        // Queues one combined task if either value differs, so both are saved together.
        if (!account.equals(installation.get("sync_account")) ||
                !folder.equals(installation.get("sync_folder"))) {
            executor.submit(new SetSyncAccountAndFolderTask(installation, account, folder));
        }
    }

    /**
     * Unsubscribes installation from the sync channel.
     */
    public void unsubscribeSync() {
        @SuppressWarnings("unchecked") List<String> channels = (List<String>) installation.get("channels");
        if (channels != null && channels.contains("channel_sync")) {
            executor.submit(new UnsubscribeSyncChannelTask(installation));
        }
    }

    public void setSyncFolder(String folder) {
        if (!folder.equals(installation.get("sync_folder"))) {
            executor.submit(new SetSyncFolderTask(installation, folder));
        }
    }
}
