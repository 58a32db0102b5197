/*
 * Tests NetworkUtils' three checks by setting the active network that Robolectric's
 * ConnectivityManager shadow reports. isNetworkAvailable needs only an active available network,
 * even one still connecting. isOnline also needs it connected, of any type. isWifiConnected
 * further needs the type to be Wi-Fi. With no active network, all three return false.
 */
package com.ls.iris.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setActive(NetworkInfo info) {
        // Each test sets the active network itself, so results do not depend on Robolectric's
        // default network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void wifiConnectedPassesEveryCheck() {
        setActive(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        assertTrue(NetworkUtils.isOnline(context));
        assertTrue(NetworkUtils.isWifiConnected(context));
    }

    @Test
    public void mobileIsOnlineButNotWifi() {
        setActive(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isOnline(context));
        assertFalse(NetworkUtils.isWifiConnected(context));
    }

    @Test
    public void availableButStillConnectingIsNotOnline() {
        // The true argument is the available flag. It makes the network count as available while
        // its state is still CONNECTING.
        setActive(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        assertFalse(NetworkUtils.isOnline(context));
        assertFalse(NetworkUtils.isWifiConnected(context));
    }

    @Test
    public void noActiveNetworkFailsEveryCheck() {
        // null means no active network at all, which the checks must handle by returning false.
        setActive(null);
        assertFalse(NetworkUtils.isNetworkAvailable(context));
        assertFalse(NetworkUtils.isOnline(context));
        assertFalse(NetworkUtils.isWifiConnected(context));
    }
}
