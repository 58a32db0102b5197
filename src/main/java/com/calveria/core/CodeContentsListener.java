package com.calveria.core;

/**
 * Outcome of a code that came in with an intent.
 */
interface CodeContentsListener {
    void onCodeContents(String code, Content content);

    void onCodeError(String code, ErrorType error, ErrorDetails details);
}
