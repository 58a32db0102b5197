/*
 * Stand-in for the store's licence library (LVL): the licence service is not on this machine.
 * Only the members the app calls.
 */
package com.google.android.vending.licensing;

/** A policy that keeps no cached answer. */
public class StrictPolicy implements Policy {
}
