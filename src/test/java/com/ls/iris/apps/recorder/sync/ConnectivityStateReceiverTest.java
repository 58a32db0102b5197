/*
 * Checks that a connectivity broadcast starts the recordings upload and download services, and
 * that it starts no service while the active network is still connecting. Both tests first poll
 * the package manager until the receiver component is enabled, because that happens off the test
 * thread, and they then clear earlier service starts so that only the broadcast's effect is seen.
 * app comes from SyncFixture.
 */
package com.ls.iris.apps.recorder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityStateReceiverTest extends SyncFixture {

    @Test
    public void connectivityStartsTheServices() throws Exception {
        // Switching sync on enables the receiver off the caller's thread.
        ComponentName receiver = new ComponentName(app, ConnectivityStateReceiver.class);
        // The receiver is polled at most 600 times, 50 ms apart, which is about 30 seconds; the
        // assertion after the loop fails if it was never enabled.
        for (int i = 0; i < 600 && app.getPackageManager().getComponentEnabledSetting(receiver)
                != PackageManager.COMPONENT_ENABLED_STATE_ENABLED; i++) {
            Thread.sleep(50);
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        // Services started before the broadcast are cleared so that they cannot satisfy the
        // checks.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> started = new HashSet<>();
        // The loop drains the queue of started service intents and keeps their class names.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(RecordingsUploadService.class.getName()));
        assertTrue(started.toString(), started.contains(RecordingsDownloadService.class.getName()));
    }

    @Test
    public void aNetworkStillConnectingStartsNoService() throws Exception {
        ComponentName receiver = new ComponentName(app, ConnectivityStateReceiver.class);
        for (int i = 0; i < 600 && app.getPackageManager().getComponentEnabledSetting(receiver)
                != PackageManager.COMPONENT_ENABLED_STATE_ENABLED; i++) {
            Thread.sleep(50);
        }
        // Sync over any network; the mobile network is still connecting.
        SyncSettings.getInstance(app).setWifiOnly(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // A null here means that no service was started at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
