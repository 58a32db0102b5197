package com.calveria.core;

/**
 * Why an unlock or a restore failed.
 */
public enum ErrorType {
    INVALID_CODE, NETWORK_ERROR, DEACTIVATED_API_KEY, INVALID_API_KEY, MISMATCH_CONDITIONS, UNEXPECTED_ERROR
}
