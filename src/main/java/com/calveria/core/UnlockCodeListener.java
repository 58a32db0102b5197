/*
 * Receives either an error with details, which may be null, or an unlock result.
 */
package com.calveria.core;

interface UnlockCodeListener {
    void onError(ErrorType type, ErrorDetails infos);

    void onSuccess(UnlockResult result);
}
