/*
 * Offers an upgrade through a dialog whose buy button opens a fixed ad link. Helpers open any URI,
 * or this app's market page, in whatever activity handles ACTION_VIEW, and log clicks and open
 * success or failure to Analytics.
 */
package com.ls.iris.apps.recorder.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.ls.iris.apps.recorder.light.R;

public class UpgradeHelper {

    /**
     * Opens the fixed link through openUri, so a missing handler is logged rather than thrown.
     */
    public static void showAd(Context context) {
        String apps_fm_url = "http://ad.apps.fm/5vQTTO6E-ScQ_QmAWpRy-a5px440Px0vtrw1ww5B54xMtNe2srCk61ayMAvWSglmVKhBZpI4d67Bn_24z_V8iWyjOOKQPzZhg8NS6_gBvMTPE9uSDEdpV6puwEeKEV0Z";

        openUri(context, apps_fm_url);
    }

    public static final void showResourceDialog(Context context, int titleTextId, int messageTextId) {
        final Resources resources = context.getResources();
        showDialog(context, resources.getString(titleTextId), resources.getString(messageTextId));
    }

    /**
     * Buy opens the ad link and logs "Buy"; the negative button logs "No thank you" and the dialog
     * then closes.
     */
    public static void showDialog(final Context context, CharSequence title, CharSequence message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UpgradeHelper.showAd(context);
                        Analytics.logClick("Buy");
                    }
                })
                .setNegativeButton(R.string.no_thank_you, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Analytics.logClick("No thank you");
                    }
                })
                .create().show();
    }

    /**
     * ActivityNotFoundException is caught when no app handles the URI. The same opened or failed
     * events are logged whatever the URI is.
     */
    public static void openUri(final Context context, final String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            context.startActivity(intent);
            Analytics.logPlayStoreOpened();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Analytics.logPlayStoreOpenFailed();
        }
    }

    public static void openMarketPage(final Context context) {
        // The market scheme opens this package's store listing; without an app that handles it,
        // openUri takes its failure path.
        final String url = "market://details?id=com.ls.iris.apps.recorder.light";
        openUri(context, url);
    }

}
