/*
 * Stand-in for the ad service's request: there is no ad service here. Only the members the app
 * calls.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** An ad request with its test devices. */
public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    final List<String> testDevices;

    AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    /** Builds a request. */
    public static final class Builder {

        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
