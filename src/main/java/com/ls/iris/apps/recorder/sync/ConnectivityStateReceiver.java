/*
 * Reacts to connectivity broadcasts. When the active network is connected, it asks SyncUtils for
 * an immediate sync and, if that returns true, starts the upload and download services. It then
 * always resends scheduled notifications.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ls.iris.common.util.ObjectUtils;

/**
 * Receives network connectivity updates.
 */
public final class ConnectivityStateReceiver extends android.support.v4.content.WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network, or one not yet connected, counts as disconnected.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            // When has connection - we may try to sync services to upload/download files.
            if (isConnected) {
                // The application context starts the services, so they are not tied to the
                // short-lived receiver context.
                Context appContext = ObjectUtils.requireNonNull(context.getApplicationContext());

                // The upload and download services start only when requestSyncNow reports true; a
                // false result skips both.
                if (SyncUtils.requestSyncNow(context)) {
                    appContext.startService(new Intent(appContext, RecordingsUploadService.class));
                    appContext.startService(new Intent(appContext, RecordingsDownloadService.class));
                }
            }

            // Runs on every connected broadcast, whatever requestSyncNow returned.
            if (isConnected) {
                ParseNotificationManager.getInstance(context).resendScheduled();
            }
        }
    }
}
