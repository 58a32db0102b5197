/*
 * Callbacks for the result of a conditional promo-code request.
 */
package com.calveria.core;

interface CodeCallbackListener {
    void onCodeUnlocked(PromoCodeResult result);
    void onCodeError(String code, ErrorType errorType, ErrorDetails infos);
}
