package com.calveria.core;

/**
 * Hands unlocked contents to the app's listener.
 */
final class ContentUnlocker {
    private ContentUnlocker() {
    }

    static void unlock(Content content) {
        Warden.deliver(content);
    }
}
