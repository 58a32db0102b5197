package com.parse;

/**
 * Stand-in for the Parse SDK's save callback: told when a background save is done (e is null on
 * success).
 */
public interface SaveCallback {
    void done(ParseException e);
}
