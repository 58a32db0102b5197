/*
 * Builds share intents for recordings and stores two boolean flags in default shared preferences.
 * The email senders attach one or many recording URIs to a message for a fixed transcription
 * address, with a localized plural subject, and open an email-app chooser; a single URI always
 * goes through the single-item path. The flags default to false and are written synchronously with
 * commit().
 */
package com.ls.iris.apps.recorder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ls.iris.apps.recorder.light.R;

import java.util.ArrayList;

public class SharingHelper {
    public SharingHelper() {
        super();
    }

    /**
     * Only builds an explicit SEND_MULTIPLE intent aimed at a named upload activity of another
     * package; the caller starts it, and it resolves only if that package is installed.
     */
    public static Intent createDocsUploadIntent(Activity context, ArrayList<Uri> uris) {
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.setClassName("com.google.android.apps.docs", "com.google.android.apps.docs.shareitem.UploadSharedItemActivity");
        return intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
    }

    public static void openShortLink(Context context) {
        String url = "http://zfer.us/H5azj";
        // A null chooser title lets the system use its default.
        context.startActivity(Intent.createChooser(new Intent("android.intent.action.VIEW", Uri.parse(url)), null));
    }

    public static void sendSingleRecordingEmail(Context context, Uri uri) {
        String body;
        String subject;
        Resources res = context.getResources();
        int count = 1;
        // count is fixed at 1, so the plural subject takes its singular form.
        subject = res.getQuantityString(R.plurals.RCRDNS__new_transcript_request_for_d_file, count, new Object[]{Integer.valueOf(count)});
        body = res.getString(R.string.Your_recording_is_attached_and_ready_for_sending_to_quicktate);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("message/rfc822");
        intent.putExtra("android.intent.extra.EMAIL", new String[]{"transcribe@quicktate.com"});
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", body);
        intent.putExtra("android.intent.extra.STREAM", uri);
        // Lets the receiving email app read the content URI for this send.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, res.getString(R.string.Choose_an_e_mail_app)));
    }

    public static void sendRecordingsEmail(Context context, ArrayList<Uri> uris) {
        Intent intent;
        String body;
        String subject;
        // One URI delegates to the single path; an empty list reaches the multiple path with count
        // 0 and no attachments, and a null list throws NullPointerException.
        if(uris.size() == 1) {
            SharingHelper.sendSingleRecordingEmail(context, uris.get(0));
        } else {
            Resources res = context.getResources();
            int count = uris.size();
            subject = res.getQuantityString(R.plurals.RCRDNS__new_transcript_request_for_d_file, count, new Object[]{Integer.valueOf(uris.size())});
            body = context.getString(R.string.Your_recordings_are_attached_and_ready_for_sending_to_quicktate);
            intent = new Intent("android.intent.action.SEND_MULTIPLE");
            intent.setType("message/rfc822");
            intent.putExtra("android.intent.extra.EMAIL", new String[]{"transcribe@quicktate.com"});
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            intent.putExtra("android.intent.extra.TEXT", body);
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
            context.startActivity(Intent.createChooser(intent, res.getString(R.string.Choose_an_e_mail_app)));
        }
    }

    public static void setAccountRegistered(Context context, boolean value) {
        String key = "pref_quicktate_account_registered";
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void setInfoUnderstood(Context context, boolean value) {
        String key = "pref_recordense_info_understood";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean isAccountRegistered(Context context) {
        String key = "pref_quicktate_account_registered";
        boolean defaultValue = false;
        // Both flags read false until they are set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static boolean isInfoUnderstood(Context context) {
        String key = "pref_recordense_info_understood";
        boolean defaultValue = false;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
