/*
 * Turns the result of a licence check for the home screen into log lines, analytics events and, on
 * refusal, an error dialog. The allow and dontAllow results are ignored once the activity has
 * started finishing, so no dialog is shown on a closing screen. applicationError is logged and
 * reported whatever the activity state.
 */
package com.ls.iris.apps.recorder.ui;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.LicenseErrorDialog;
import com.ls.iris.common.util.LogUtils;

final class LicenseCallback implements LicenseCheckerCallback {
    final HomeActivity activity;

    LicenseCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void allow(int reason) {
        if (!this.activity.isFinishing()) {
            LogUtils.info(HomeActivity.TAG, "[OK] License is valid");
        }
    }

    @Override
    public void dontAllow(int reason) {
        // Reason 291 is not treated as a failed license
        if (!this.activity.isFinishing() && reason != 291) {
            LogUtils.error(HomeActivity.TAG, "[ERR] License is NOT valid. Please, download the app from official app store.");
            Analytics.logLicenseNotAllowed();
            LicenseErrorDialog.showLicenseError(this.activity);
        }
    }

    @Override
    public void applicationError(int errorCode) {
        LogUtils.logWarning(this.activity.getApplicationInfo().name, "Check license error. Error code: " + errorCode);
        Analytics.logLicenseError(errorCode);
    }
}
