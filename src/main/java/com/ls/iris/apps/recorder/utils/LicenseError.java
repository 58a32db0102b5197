/*
 * Kinds of license failure that LicenseCallback.onLicenseError reports.
 */
package com.ls.iris.apps.recorder.utils;

public enum LicenseError {
    INVALID_CODE,
    DEACTIVATED_API_KEY,
    INVALID_API_KEY,
    MISMATCH_CONDITIONS,
    NETWORK_ERROR,
    UNEXPECTED_ERROR;
}
