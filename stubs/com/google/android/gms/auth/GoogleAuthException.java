package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' auth failure (Play services can't be had here): the base of
 * the exceptions that {@link GoogleAuthUtil} throws.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
