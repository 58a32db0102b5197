package com.calveria.core;

final class PromoCodeResult {
    /**
     * Unlocked contents
     */
    protected Content contents;

    /**
     * The code used to unlock contents
     */
    protected String code;

    /**
     * code is mandatory. contents is filled in afterwards by the webservice, on SUCCESS only.
     */
    protected PromoCodeResult(String code) {
        if (code == null) {
            throw new NullPointerException("Null code");
        }
        this.code = code;
    }
}
