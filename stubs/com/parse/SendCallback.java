package com.parse;

/**
 * Stand-in for the Parse SDK's push send callback: told when a background send is done (e is
 * null on success).
 */
public interface SendCallback {
    void done(ParseException e);
}
