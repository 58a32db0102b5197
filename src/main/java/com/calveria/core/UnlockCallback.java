package com.calveria.core;

/**
 * Outcome of unlocking a code, delivered on the UI thread.
 */
public interface UnlockCallback {
    void onUnlocked(String code, Content content);

    void onUnlockFailed(String code, ErrorType error, ErrorDetails details);
}
