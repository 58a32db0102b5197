package com.calveria.core;

/**
 * Code unlocking result handling interface.
 */
interface ResultHandler {

    /**
     * Code unlock result.
     */
    void onUnlockResult(UnlockRequest unlockRequest);

    /**
     * Error returned when trying to unlock the code.
     */
    void onUnlockError(ErrorType errorType, String code);

}
