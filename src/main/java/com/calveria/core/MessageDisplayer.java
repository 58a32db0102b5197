package com.calveria.core;

/**
 * Shows an offer: the app's listener is where the contents of an offer are presented.
 */
final class MessageDisplayer {
    private MessageDisplayer() {
    }

    static void display(Content content) {
        ContentUnlocker.unlock(content);
    }
}
