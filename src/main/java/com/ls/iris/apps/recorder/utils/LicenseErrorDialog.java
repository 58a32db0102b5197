package com.ls.iris.apps.recorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ls.iris.apps.recorder.light.R;

/**
 * A class used for showing an error if the visitor fails a license check.
 */
public class LicenseErrorDialog {

    /**
     * Shows the license error dialog.
     * @param activity the parent activity
     */
    public static final void showLicenseError(final Activity activity) {
        // setCancelable(false) below stops the back key from dismissing the dialog, so the user
        // must pick a button, and both buttons finish the activity.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.license_error_title)
                .setMessage(R.string.license_error_message)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Download opens the market page and then closes the activity.
                        UpgradeHelper.openMarketPage(activity);
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit finishes the activity without opening anything.
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

}
