/*
 * Opens help and social destinations: a feedback email, a licenses dialog, an upgrade dialog and
 * external pages. Before starting a VIEW intent, the URL openers ask PackageManager whether any
 * activity resolves it, and they log instead when none does, so no ActivityNotFoundException
 * arises. The social openers try an app-specific URI scheme first and fall back to a web address
 * on the same intent.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.DialogUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.MailUtils;

import java.util.List;

public final class HelpUtils {

    public static void openFeedback(Context context) {
        MailUtils.sendEmail(context, context.getString(R.string.send_feedback), "support@developer.example", "Recorder", null);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Checking first avoids a crash when no browser or other handler is installed.
        if (canHandleIntent(context, intent)) {
            startIntent(context, intent);
        } else {
            LogUtils.info("HelpUtils", "No activities to handle URL: " + url);
        }
    }

    private static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Flags 0 applies no match restriction; an empty list means nothing can handle the intent.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }

    public static void openLicenses(Context context) {
        DialogUtils.showSimpleDialog(context, context.getText(R.string.open_source_licenses), null, "licenses.html");
    }

    private static void startIntent(Context context, Intent intent) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context is expected to be an Activity.
        context.startActivity(intent);
    }

    public static void buyFullVersion(Context context) {
        // The number 20 is passed as the format argument of the full-version features string.
        UpgradeHelper.showDialog(context,
                context.getText(R.string.buy_full_version),
                context.getString(R.string.full_version_features, 20));
    }

    public static void openGooglePlus(Context context) {
        openUrl(context, "https://plus.google.com/000000000000000000000");
    }

    public static void openFacebook(Context context) {

        Intent intentFb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));

        if (canHandleIntent(context, intentFb)) {
            startIntent(context,intentFb);
        }else {
            // setData swaps the app-scheme URI for the web page while keeping the VIEW action, so
            // the second check tests only the new URI.
            intentFb.setData(Uri.parse("https://m.facebook.com/pages/ExampleApp/000000000000000"));
            if (canHandleIntent(context, intentFb)) {
                startIntent(context,intentFb);
            }else {
                LogUtils.info("HelpUtils",
                        "No activities to handle URL: https://m.facebook.com/pages/ExampleApp/000000000000000");
            }
        }
    }

    public static void openTwitter(Context context) {

        Intent intentFb =  new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=0000000000"));

        if (canHandleIntent(context, intentFb)) {
            startIntent(context,intentFb);
        }else {
            // Same fallback as openFacebook: the app scheme first, then the web profile.
            intentFb.setData(Uri.parse("https://twitter.com/exampleapp"));
            if (canHandleIntent(context, intentFb)) {
                startIntent(context,intentFb);
            }else {
                LogUtils.info("HelpUtils",
                        "No activities to handle URL: https://twitter.com/exampleapp");
            }
        }
    }
}
