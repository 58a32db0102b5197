package com.google.android.gms.common.api;

/**
 * Stand-in for an OAuth scope handed to GoogleApiClient.Builder.addScope.
 */
public final class Scope {
    final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
