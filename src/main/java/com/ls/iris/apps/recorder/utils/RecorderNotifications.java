/*
 * Builds the recorder's notifications: one that reports an interrupted recording and opens
 * HomeActivity, plus ongoing recording and paused ones built on createBaseBuilder. While
 * recording, the three actions are pause, tag and stop; while paused they are resume, tag and
 * stop. Each action intent comes from SoundProcessingService.statisticsIntent with the recording
 * UUID and is wrapped in a service PendingIntent. The LED setting is read from the default
 * preferences each time a recording notification is built.
 */
package com.ls.iris.apps.recorder.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.ui.HomeActivity;
import com.ls.iris.common.util.ObjectUtils;

public final class RecorderNotifications {

    /**
     * Uses the app name as title and the interrupted message as text, the reverse of
     * createBaseBuilder. It is auto-cancelled and not ongoing, so a tap or swipe clears it.
     */
    public static Notification buildInterruptedNotification(final Context context) {
        final Intent intent = new Intent(context, HomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // update its extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Resources resources = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        final CharSequence appName = resources.getText(R.string.app_name);
        final CharSequence text = resources.getText(R.string.Recording_has_been_interrupted);

        builder.setContentTitle(appName);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);

        builder.setAutoCancel(true).setOngoing(false)
                .setSmallIcon(R.drawable.notification_ic_action_error);

        return ObjectUtils.requireNonNull(builder.build());
    }

    /**
     * A base notification with no actions and the default priority; an iconId of 0 leaves the
     * small icon unset.
     */
    public static Notification buildNotification(final Context context, final int textId, final int iconId, final PendingIntent pendingIntent) {
        return createBaseBuilder(context, textId, iconId, pendingIntent)
                .build();
    }

    public static Notification buildRecordingNotification(final Context context, final PendingIntent pendingIntent, final String recordingUUID) {
        NotificationCompat.Builder builder = createBaseBuilder(context, R.string.Recording_, R.drawable.ic_stat_record, pendingIntent);
        // Priority 2 is NotificationCompat.PRIORITY_MAX, one step above the paused notification's
        // priority.
        builder.setPriority(2);

        if (isLedEnabled(context)) {
            builder.setLights(0xffff0000, 280, 1280); // Red 0xff0000: 280ms on, 1280ms off
        }
        // The recording is running, so this notification offers pause, tag and stop.
        addPausedActions(context, builder, recordingUUID);

        return ObjectUtils.requireNonNull(builder.build());
    }

    /**
     * Used for the paused state; the first action sends ACTION_RECORDING_START with the same
     * recording UUID so recording resumes.
     */
    public static void addRecordingActions(final Context context, final NotificationCompat.Builder builder, final String recordingUUID) {
        final Intent resumeIntent = SoundProcessingService.statisticsIntent(context, "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START", recordingUUID);
        final Intent addTagIntent = SoundProcessingService.statisticsIntent(context, "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_ADD_TAG", recordingUUID);
        final Intent stopIntent = SoundProcessingService.statisticsIntent(context, "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_STOP", recordingUUID);

        // All three share request code 0 and FLAG_UPDATE_CURRENT. They stay separate
        // PendingIntents because their actions differ, and Android matches pending intents by
        // action, data, type, class and categories, not by extras.
        final PendingIntent resumePendingIntent = PendingIntent.getService(context, 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent addTagPendingIntent = PendingIntent.getService(context, 0, addTagIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Resources resources = context.getResources();
        builder.addAction(R.drawable.notification_action_resume, resources.getText(R.string.Resume), resumePendingIntent);
        builder.addAction(R.drawable.notification_action_tag, resources.getText(R.string.Tag), addTagPendingIntent);
        builder.addAction(R.drawable.notification_action_stop, resources.getText(R.string.Stop), stopPendingIntent);
    }

    public static Notification buildPausedNotification(final Context context, final PendingIntent pendingIntent, final String recordingUUID) {
        NotificationCompat.Builder builder = createBaseBuilder(context, R.string.Recording_is_paused, R.drawable.ic_stat_pause, pendingIntent);

        addRecordingActions(context, builder, recordingUUID);
        // Priority 1 is NotificationCompat.PRIORITY_HIGH.
        builder.setPriority(1);
        return ObjectUtils.requireNonNull(builder.build());
    }

    /**
     * The status text is the title and the app name is the body. Ongoing is true so the user
     * cannot swipe it away while it is shown, and setWhen(0) fixes the timestamp so it does not
     * change between rebuilds.
     */
    private static NotificationCompat.Builder createBaseBuilder(final Context context, final int textId, final int iconId, final PendingIntent pendingIntent) {
        final Resources resources = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        final CharSequence text = resources.getText(textId);
        final CharSequence appName = resources.getText(R.string.app_name);
        builder.setContentTitle(text).setContentText(appName).setAutoCancel(true).setContentIntent(pendingIntent).setOngoing(true).setWhen(0L);

        // An icon id of 0 means no icon is set.
        if(iconId != 0) {
            builder.setSmallIcon(iconId);
        }
        return builder;
    }

    private static void addPausedActions(final Context context, final NotificationCompat.Builder builder, final String recordingUUID) {
        // Despite its name, tagIntent carries ACTION_RECORDING_PAUSE and backs the Pause button;
        // the separate addTagIntent backs Tag.
        final Intent tagIntent = SoundProcessingService.statisticsIntent(context, "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_PAUSE", recordingUUID);
        final Intent addTagIntent = SoundProcessingService.statisticsIntent(context, "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_ADD_TAG", recordingUUID);
        final Intent stopIntent = SoundProcessingService.statisticsIntent(context, "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_STOP", recordingUUID);

        final PendingIntent tagPendingIntent = PendingIntent.getService(context, 0, tagIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent addTagPendingIntent = PendingIntent.getService(context, 0, addTagIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Resources resources = context.getResources();
        builder.addAction(R.drawable.notification_action_pause, resources.getText(R.string.Pause), tagPendingIntent);
        builder.addAction(R.drawable.notification_action_tag, resources.getText(R.string.Tag), addTagPendingIntent);
        builder.addAction(R.drawable.notification_action_stop, resources.getText(R.string.Stop), stopPendingIntent);
    }

    public static boolean isLedEnabled(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the user never changed the setting; the key comes from a string
        // resource.
        return prefs.getBoolean(context.getString(R.string.key_pref_notification_led), true);
    }

}
