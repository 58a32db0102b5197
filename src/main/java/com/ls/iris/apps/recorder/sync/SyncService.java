/*
 * Hosts a single RecordingsSyncAdapter per process in a static field. onCreate creates it lazily
 * under a lock, and onBind hands out its binder.
 */
package com.ls.iris.apps.recorder.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SyncAdapter for iris.recorder application.
 */
public final class SyncService extends Service {

    /**
     * Guards the null check and assignment in onCreate so that concurrent creations build only one
     * adapter.
     */
    private static final Object lock = new Object();

    /**
     * Static, so the adapter outlives individual service instances within the process and is
     * reused on later creations.
     */
    private static RecordingsSyncAdapter syncAdapter;

    //----< Service >---------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run first; otherwise syncAdapter would still be null.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (null == syncAdapter) {
                // Built with the application context, so the static adapter keeps no reference to
                // this service instance.
                syncAdapter = new RecordingsSyncAdapter(getApplicationContext(), true);
            }
        }
    }
}
