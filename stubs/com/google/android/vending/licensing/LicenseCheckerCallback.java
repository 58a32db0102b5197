/*
 * Stand-in for the store's licence library (LVL): the licence service is not on this machine.
 * Only the members the app calls.
 */
package com.google.android.vending.licensing;

/** Receives the result of a licence check. */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
