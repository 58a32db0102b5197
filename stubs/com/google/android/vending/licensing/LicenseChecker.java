/*
 * Stand-in for the store's licence library (LVL): the licence service is not on this machine, so
 * every check is refused (dontAllow with NOT_LICENSED). No key, policy, setting or date changes
 * that. Only the members the app calls.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Asks the licence service whether this install is licensed; here it never is. */
public class LicenseChecker {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // The answer arrives later, as from the service.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
