/*
 * Turns Bluetooth headset and A2DP connection-state broadcasts into one available/unavailable flag
 * for a MicrophoneStateListener. Register the receiver with the filter from createIntentFilter,
 * and each broadcast then makes one call to the listener.
 */
package com.ls.iris.engines.soundprocessing.headset;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens for Bluetooth headset and A2DP connection changes
 */
public final class HeadsetStateReceiver extends BroadcastReceiver {

    private final MicrophoneStateListener listener;

    public HeadsetStateReceiver(MicrophoneStateListener listener) {
        this.listener = listener;
    }

    /**
     * Both actions carry their new state in BluetoothProfile.EXTRA_STATE, so onReceive handles
     * them the same way.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intermediate states (connecting, disconnecting) are reported as unavailable.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        // A broadcast without the state extra falls back to disconnected, so it reports false.
        listener.onMicrophoneStateChanged(state == BluetoothProfile.STATE_CONNECTED);
    }
}
