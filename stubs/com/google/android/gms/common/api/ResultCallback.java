package com.google.android.gms.common.api;

/** Stand-in for the callback that receives a PendingResult on the main thread. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
