/*
 * Receives the outcome of the callback request. Errors are only logged, and each returned content
 * is unlocked in list order.
 */
package com.calveria.core;

import com.calveria.core.common.Logger;

class CallbackListener {
    public void onError(ErrorType errorType) {
        Logger.error("Error on callback WS : " + errorType.toString());
    }

    public void onResult(CallbackResult result) {
        for (Content content : result.contents) {
            ContentUnlocker.unlock(content);
        }
    }
}
