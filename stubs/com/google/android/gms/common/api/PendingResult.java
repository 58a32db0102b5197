package com.google.android.gms.common.api;

/** Stand-in for a Google Play services call whose result arrives later. */
public interface PendingResult<R extends Result> {
    void setResultCallback(ResultCallback<? super R> callback);
}
