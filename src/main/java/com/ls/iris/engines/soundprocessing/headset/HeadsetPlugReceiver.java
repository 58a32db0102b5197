/*
 * Turns headset plug broadcasts into HeadsetListener calls. Register an instance with the filter
 * from createIntentFilter, and each matching broadcast becomes either a connected call that
 * carries the microphone flag or a disconnected call.
 */
package com.ls.iris.engines.soundprocessing.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens for headset plug changes
 */
public final class HeadsetPlugReceiver extends BroadcastReceiver {

    private final HeadsetListener listener;

    public HeadsetPlugReceiver(HeadsetListener listener) {
        this.listener = listener;
    }

    public static IntentFilter createIntentFilter() {
        return new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

            // A missing extra defaults to 0, so an intent without "state" reports a disconnect,
            // and one without "microphone" reports no microphone.
            boolean connected = intent.getIntExtra("state", 0) == 1;
            boolean withMic = intent.getIntExtra("microphone", 0) == 1;

            if (connected) {
                listener.onHeadsetConnected(withMic);
            }
            else {
                listener.onHeadsetDisconnected();
            }
        }
    }
}
