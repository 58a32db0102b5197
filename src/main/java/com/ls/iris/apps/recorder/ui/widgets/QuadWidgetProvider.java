/*
 * Keeps a 4x home-screen recorder widget in step with the recording state. A state-changed
 * broadcast carrying a RecordingState reaches onReceive, which goes through a refresh, apply and
 * bind chain to rebuild every instance of this provider. Each apply builds a fresh RemoteViews
 * from widget_4x and replaces all given widgets with it. The record button switches between start,
 * pause and resume. Stop and add-tag are disabled when idle and wired to service actions
 * otherwise. The launcher button opens HomeActivity when idle and RecordActivity otherwise.
 * onUpdate draws the idle state and then broadcasts an update request.
 */
package com.ls.iris.apps.recorder.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.ui.HomeActivity;
import com.ls.iris.apps.recorder.ui.RecordActivity;
import com.ls.iris.engines.soundprocessing.RecordingState;

public final class QuadWidgetProvider extends AppWidgetProvider {

    // basic widgets

    private static void sendUpdateBroadcast(final Context context) {
        Intent intent = new Intent("com.ls.iris.apps.recorder.soundprocessing.ACTION_UPDATE_WIDGETS");
        // FLAG_RECEIVER_REGISTERED_ONLY means only receivers registered in code receive this
        // broadcast; receivers declared in the manifest do not.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }

    private static void applyIdleState(final Context context,
                                       final AppWidgetManager appWidgetManager,
                                       final int[] appWidgetIds) {
        // updateAppWidget replaces the widget's views with this RemoteViews, so each state must
        // set every button it relies on.
        RemoteViews remoteViews =
                new RemoteViews(context.getPackageName(), R.layout.widget_4x);

        bindStartButton(context, remoteViews);

        // Nothing is recording, so stop and add-tag are turned off.
        remoteViews.setBoolean(R.id.widget_btn_stop, "setEnabled", false);
        remoteViews.setBoolean(R.id.widget_btn_label_add, "setEnabled", false);

        bindLauncherButton(context, remoteViews, RecordingState.IDLE);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    private static void bindStartButton(final Context context, final RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.widget_btn_rec, R.drawable.widget_btn_rec);

        // Request code 0 with FLAG_UPDATE_CURRENT means every matching intent with that code maps
        // to one shared PendingIntent whose extras are overwritten on each bind.
        Intent contentIntent = new Intent(context, RecordActivity.class);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                context,
                0,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The service intent for the start action is tagged with the "widget 4x" string, and the
        // RecordActivity PendingIntent travels with it under the notification content-intent
        // extra.
        Intent recordingStart = SoundProcessingService.statisticsIntent(
                context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START",
                "widget 4x");
        recordingStart.putExtra("extra.notification.contentIntent", contentPendingIntent);

        PendingIntent recordingStartPendingIntent = PendingIntent.getService(
                context,
                0,
                recordingStart,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_rec, recordingStartPendingIntent);
    }

    private static void bindLauncherButton(final Context context,
                                           final RemoteViews remoteViews,
                                           final RecordingState recordingState) {

        Intent launcherIntent = new Intent();
        // Only IDLE goes to HomeActivity; RECORDING, PAUSED and any other state open
        // RecordActivity.
        switch (recordingState) {
            case IDLE:
                launcherIntent.setClass(context, HomeActivity.class);
                break;
            default:
                launcherIntent.setClass(context, RecordActivity.class);
                break;
        }
        PendingIntent launcherPendingIntent = PendingIntent.getActivity(
                context,
                0,
                launcherIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(
                R.id.widget_btn_launcher,
                launcherPendingIntent);
    }

    private static void refreshIdleState(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName componentName = new ComponentName(
                context,
                QuadWidgetProvider.class);

        // Covers every placed instance of this provider; if none are placed the array is empty and
        // nothing is updated.
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        applyIdleState(context, appWidgetManager, ids);
    }

    private static void applyRecordingState(Context context,
                                            AppWidgetManager appWidgetManager,
                                            int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x);
        // Recording: the record button becomes pause, and stop and add-tag are enabled and wired.
        bindPauseButton(context, remoteViews);
        bindStopButton(context, remoteViews);
        bindAddTagButton(context, remoteViews);
        bindLauncherButton(context, remoteViews, RecordingState.RECORDING);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    private static void bindPauseButton(Context context, RemoteViews remoteViews) {
        // Same button id as start and resume, so its image and click action are swapped rather
        // than adding a separate pause button.
        remoteViews.setImageViewResource(R.id.widget_btn_rec, R.drawable.widget_btn_pause);

        Intent recordingPause = SoundProcessingService.statisticsIntent(
                context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_PAUSE",
                "widget 4x");

        PendingIntent recordingPausePendingIntent = PendingIntent.getService(
                context, 0,
                recordingPause,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_rec, recordingPausePendingIntent);
    }

    private static void refreshRecordingState(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName componentName = new ComponentName(context, QuadWidgetProvider.class);
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        applyRecordingState(context, appWidgetManager, ids);
    }

    private static void applyPausedState(Context context,
                                         AppWidgetManager appWidgetManager,
                                         int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x);
        bindResumeButton(context, remoteViews);
        bindStopButton(context, remoteViews);
        bindAddTagButton(context, remoteViews);
        bindLauncherButton(context, remoteViews, RecordingState.PAUSED);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    private static void bindResumeButton(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.widget_btn_rec, R.drawable.widget_btn_resume);

        // Resume uses the same start action and content intent as bindStartButton, differing only
        // in the button image.
        Intent contentIntent = new Intent(context, RecordActivity.class);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                context,
                0,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent recordingStart = SoundProcessingService.statisticsIntent(
                context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START",
                "widget 4x");
        recordingStart.putExtra("extra.notification.contentIntent", contentPendingIntent);

        PendingIntent recordingStartPendingIntent = PendingIntent.getService(
                context,
                0,
                recordingStart,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_rec, recordingStartPendingIntent);
    }

    private static void refreshPausedState(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, QuadWidgetProvider.class);
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        applyPausedState(context, appWidgetManager, ids);
    }

    // commons

    private static void bindStopButton(Context context, RemoteViews remoteViews) {
        // Enabled explicitly so the button state does not depend on the layout default, since idle
        // disables it.
        remoteViews.setBoolean(R.id.widget_btn_stop, "setEnabled", true);

        Intent recordingStopIntent = SoundProcessingService.statisticsIntent(
                context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_STOP",
                "widget 4x");

        PendingIntent recordingStopPendingIntent = PendingIntent.getService(
                context,
                0,
                recordingStopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_stop, recordingStopPendingIntent);
    }

    private static void bindAddTagButton(Context context, RemoteViews remoteViews) {
        // Enabled explicitly for the same reason as stop, since idle disables it.
        remoteViews.setBoolean(R.id.widget_btn_label_add, "setEnabled", true);

        Intent recordingAddTagIntent = SoundProcessingService.statisticsIntent(
                context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_ADD_TAG",
                "widget 4x");

        PendingIntent recordingAddTagPendingIntent = PendingIntent.getService(
                context,
                0,
                recordingAddTagIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_btn_label_add, recordingAddTagPendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only this custom action is handled here; every other action goes to the base class
        // below.
        if ("com.ls.iris.apps.recorder.light.ACTION_RECORDING_STATE_CHANGED".equals(action)) {
            // The broadcast must carry this extra: if it is missing, the switch on a null enum
            // throws NullPointerException.
            RecordingState recordingState = (RecordingState) intent.getSerializableExtra(
                    "extra.recording.state");

            switch (recordingState) {
                case IDLE:
                    refreshIdleState(context);
                    break;
                case RECORDING:
                    refreshRecordingState(context);
                    break;
                case PAUSED:
                    refreshPausedState(context);
                    break;
                default:
                    // Any other state only logs a warning and leaves the widgets as they were.
                    Log.w("QuadWidgetProvider", "Unhandled recording state");
                    break;
            }
        } else {
            // Standard widget broadcasts are dispatched by AppWidgetProvider, including the update
            // that leads to onUpdate.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // New or updated widgets first show the idle layout for just the given ids.
        applyIdleState(context, appWidgetManager, appWidgetIds);
        // Then asks receivers registered in code to refresh the widgets.
        sendUpdateBroadcast(context);
    }
}
