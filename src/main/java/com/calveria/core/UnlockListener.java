package com.calveria.core;

/**
 * Receives the contents the SDK unlocks on its own: offers, saved messages, URL-scheme codes.
 */
public interface UnlockListener {
    void onContentUnlocked(Content content);
}
