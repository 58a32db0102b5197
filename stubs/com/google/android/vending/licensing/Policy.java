/*
 * Stand-in for the store's licence library (LVL): the licence service is not on this machine.
 * Only the members the app calls.
 */
package com.google.android.vending.licensing;

/** Licence responses, as passed to the callback. */
public interface Policy {

    int LICENSED = 0x0100;

    int NOT_LICENSED = 0x0231;

    int RETRY = 0x0123;
}
