package com.ls.iris.apps.recorder.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ls.iris.common.util.ObjectUtils;

/**
 * Receives charger plug-in updates (enabled only in charger-only mode).
 */
public final class ChargerStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            Context appContext = ObjectUtils.requireNonNull(context.getApplicationContext());
            // As for a new connection: the services start only when a sync could be requested.
            if (SyncUtils.requestSyncNow(context)) {
                appContext.startService(new Intent(appContext, RecordingsUploadService.class));
                appContext.startService(new Intent(appContext, RecordingsDownloadService.class));
            }
        }
    }
}
