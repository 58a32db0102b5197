/*
 * Stand-in for the ad service's listener: there is no ad service here. Only the members the app
 * calls.
 */
package com.google.android.gms.ads;

/** Told about the banner's ad events. */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
