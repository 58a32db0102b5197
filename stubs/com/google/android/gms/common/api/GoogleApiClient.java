package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' API client (Play services is a host app these machines lack).
 * Connecting asks the auth stand-in (GoogleAuthUtil) for a token for the account and scopes, off
 * the main thread; the callbacks run on the main thread: connected with the token, or failed with
 * SIGN_IN_REQUIRED when the account can't be had.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private String accountName;
        private final List<Scope> scopes = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final String accountName;
    private final String scope;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private String token;
    /** Counts connect/disconnect calls, so a connection that was given up reports nothing. */
    private int attempt;

    private GoogleApiClient(Builder builder) {
        context = builder.context.getApplicationContext();
        accountName = builder.accountName;
        StringBuilder scopes = new StringBuilder("oauth2:");
        for (Scope s : builder.scopes) {
            scopes.append(s.scopeUri).append(' ');
        }
        scope = scopes.toString().trim();
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        if (connecting || token != null) {
            return;
        }
        connecting = true;
        final int current = ++attempt;
        new Thread("GoogleApiClient-connect") {
            @Override
            public void run() {
                String result = null;
                try {
                    result = GoogleAuthUtil.getToken(context, accountName, scope);
                } catch (GoogleAuthException | RuntimeException e) {
                    // reported as SIGN_IN_REQUIRED below
                }
                final String fetched = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != attempt) {
                            return;
                        }
                        connecting = false;
                        token = fetched;
                        if (fetched != null) {
                            for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                                c.onConnected(null);
                            }
                        } else {
                            for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) {
                                l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
                            }
                        }
                    }
                });
            }
        }.start();
    }

    public void disconnect() {
        attempt++;
        connecting = false;
        token = null;
    }

    public boolean isConnected() {
        return token != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The stand-in's own: the application context the client was built with. */
    public Context getContext() {
        return context;
    }

    /** The stand-in's own: the connection's OAuth token (null while not connected), for the Drive stand-in's requests. */
    public String getToken() {
        return token;
    }
}
