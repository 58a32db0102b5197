/*
 * Controls playback through intents sent to this service. Static helpers turn each command into an
 * intent with an action string, plus extras for play and foreground start, and deliver it to this
 * service with startService. resendState instead sends a local broadcast. The service adds a toast
 * when a track completes, and a foreground notification whose text depends on whether playback is
 * started or paused. It also runs an analytics session that opens in onCreate and closes in
 * onDestroy.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.RecorderNotifications;
import com.ls.iris.common.audio.MediaPlaybackServiceBase;
import com.ls.iris.common.util.LogUtils;

import java.util.HashMap;

public final class MediaPlaybackService extends MediaPlaybackServiceBase {

    /**
     * Every command helper except resendState builds its intent here, so all of them target this
     * class explicitly.
     */
    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Delegates with start position -1, which playFrom stores unchanged as EXTRA_START_POSITION.
     */
    public static void play(
            Context context, Uri fileUri,
            HashMap<String, String> headers
    ) {
        playFrom(context, fileUri, headers, -1);
    }

    public static void playFrom(
            Context context, Uri fileUri,
            HashMap<String, String> headers, int fromPosition
    ) {
        // The HashMap goes in through the Serializable overload of putExtra; a null headers map is
        // stored as a null extra.
        Intent intent = createIntent(context, "com.ls.iris.common.audio.ACTION_PLAY");
        intent.putExtra("EXTRA_MEDIA_URI", fileUri);
        intent.putExtra("EXTRA_MEDIA_HEADERS", headers);
        intent.putExtra("EXTRA_START_POSITION", fromPosition);

        // startService creates the service if it is not running and then delivers the intent to
        // it.
        context.startService(intent);
    }

    public static void stop(Context context) {
        // Stop and pause carry only their action, with no extras.
        context.startService(createIntent(context, "com.ls.iris.common.audio.ACTION_STOP"));
    }

    public static void pause(Context context) {
        context.startService(createIntent(context, "com.ls.iris.common.audio.ACTION_PAUSE"));
    }

    public static void startForegroundAction(Context context, PendingIntent contentIntent) {
        Intent intent = createIntent(context, "com.ls.iris.common.audio.ACTION_FOREGROUND_START");
        // The content intent put here is required: onForegroundStart throws if it is missing.
        intent.putExtra("EXTRA_CONTENT_INTENT", contentIntent);

        context.startService(intent);
    }

    public static void stopForegroundAction(Context context) {
        context.startService(createIntent(context, "com.ls.iris.common.audio.ACTION_FOREGROUND_STOP"));
    }

    /**
     * Does not start the service; LocalBroadcastManager delivers the intent only to receivers
     * registered with it in this process.
     */
    public static void resendState(Context context) {
        Intent intent = new Intent("com.ls.iris.common.audio.ACTION_RESEND_STATE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onTrackCompleted() {
        super.onTrackCompleted();

        // Runs after the base class's own completion handling, then shows a short playback
        // completed toast.
        Toast.makeText(this, R.string.playback_completed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onForegroundStart(Intent intent) {
        // A missing content intent counts as a caller error and throws before the playback state
        // is checked.
        PendingIntent pendingIntent = intent.getParcelableExtra("EXTRA_CONTENT_INTENT");
        if (pendingIntent == null) {
            throw new IllegalArgumentException(
                    "onActionForegroundStart() EXTRA_CONTENT_INTENT should be set");
        }

        Notification notification;
        // Only STARTED and PAUSED produce a notification; any other state logs a warning and
        // returns without calling startForeground.
        switch (getState()) {
            case STARTED:
                notification = RecorderNotifications.buildNotification(
                        this, R.string.playing_, R.drawable.ic_logo, pendingIntent);
                break;
            case PAUSED:
                notification = RecorderNotifications.buildNotification(
                        this, R.string.playback_is_paused, R.drawable.ic_logo, pendingIntent);
                break;
            default:
                LogUtils.logWarning(
                        "MediaPlaybackService",
                        "onActionForegroundStart(): can't start foreground on IDLE state"
                );
                return;
        }

        // Id 1 is the same notification id SoundProcessingService uses for its foreground and
        // interrupted notifications.
        startForeground(1, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The analytics session starts after the base setup and ends in onDestroy after the base
        // teardown, so it spans the service's whole life.
        Analytics.startSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Analytics.endSession(this);
    }
}
