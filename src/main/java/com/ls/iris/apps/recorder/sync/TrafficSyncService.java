/*
 * Runs one sync at a time on a background thread while the service is started. onStartCommand
 * starts a TrafficSyncThread when no sync is running; a start that arrives during a sync only sets
 * restartRequested, and the thread then calls performSync once more before it finishes. The thread
 * clears running and stops the service when it ends, and onDestroy interrupts it. Subclasses
 * supply performSync, which runs on that thread.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.IBinder;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.ls.iris.common.util.ObjectUtils;

public abstract class TrafficSyncService extends Service {

    protected abstract void performSync(Account syncAccount,
                                        ContentProviderClient provider,
                                        Drive driveService,
                                        String authToken,
                                        File syncFolderFile);

    private Thread syncThread;

    /**
     * Both flags are volatile because the main thread sets them in onStartCommand while the sync
     * thread reads and resets them.
     */
    volatile boolean running;
    volatile boolean restartRequested;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.running = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (syncThread != null && syncThread.isAlive()) {
            syncThread.interrupt();
        }
        this.running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            restartRequested = true;
        } else {
            running = true;
            if (syncThread == null || !syncThread.isAlive()) {
                syncThread = new TrafficSyncThread(this, ObjectUtils.requireNonNull(getApplicationContext()));
                syncThread.start();
            }
        }
        return START_STICKY;
    }



}
