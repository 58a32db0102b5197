/*
 * Carries the unlocked contents. Both constructor arguments must be non-null, and a null in either
 * one throws NullPointerException.
 */
package com.calveria.core;

import com.renbetix.core.common.ResultStatus;

final class UnlockResult {
    public Content contents;

    public UnlockResult(Content contents, ResultStatus status) {
        if (contents == null) {
            throw new NullPointerException("contents==null");
        }
        if (status == null) {
            throw new NullPointerException("status==null");
        }
        this.contents = contents;
    }
}
