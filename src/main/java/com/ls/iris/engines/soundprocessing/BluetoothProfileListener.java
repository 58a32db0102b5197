/*
 * Receives a Bluetooth profile proxy, sets the sound processing service's Bluetooth flag from the
 * proxy's connected devices, and then closes the proxy. The service and adapter are fixed at
 * construction. With no connected devices the flag is set false. With at least one bonded device
 * it is set true. If devices are connected but none has bond state 12, the flag is not touched.
 * onServiceDisconnected always clears it.
 */
package com.ls.iris.engines.soundprocessing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.ls.iris.common.util.LogUtils;

import java.util.List;

// Reports whether a bonded A2DP device is connected to the service.
class BluetoothProfileListener implements BluetoothProfile.ServiceListener {

    final AbstractSoundProcessingService service;

    final BluetoothAdapter bluetoothAdapter;

    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        LogUtils.info(AbstractSoundProcessingService.logTag, "Bluetooth [OK]");
        List<BluetoothDevice> devices = proxy.getConnectedDevices();
        if (devices.size() == 0) {
            LogUtils.info(AbstractSoundProcessingService.logTag,
                "A2DP Bluetooth devices not available");
            service.setBluetoothConnected(false);
            // The proxy is closed before the early return so it is released on this path as well
            // as at the end.
            bluetoothAdapter.closeProfileProxy(2, proxy);
            return;
        }
        for (BluetoothDevice device : devices) {
            // Only the first device with bond state 12 is logged and marks the service connected;
            // break stops the scan there.
            if (device.getBondState() == 12) {
                LogUtils.info(AbstractSoundProcessingService.logTag,
                    new StringBuilder().append("Connected to Bluetooth device ")
                        .append(device.getName())
                        .append(" (")
                        .append(device.getAddress())
                        .append(")")
                        .toString());
                service.setBluetoothConnected(true);
                break;
            }
        }
        bluetoothAdapter.closeProfileProxy(2, proxy);
    }

    public void onServiceDisconnected(int profile) {
        service.setBluetoothConnected(false);
    }

    BluetoothProfileListener(AbstractSoundProcessingService abstractSoundProcessingService,
        BluetoothAdapter bluetoothAdapter) {
        service = abstractSoundProcessingService;
        this.bluetoothAdapter = bluetoothAdapter;
    }
}
