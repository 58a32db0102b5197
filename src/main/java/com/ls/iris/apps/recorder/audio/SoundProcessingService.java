/*
 * Links the sound processing engine's base class to this app by overriding its hooks for recording
 * start, pause, stop, restart, tags and the tag limit. The hooks answer with toasts, foreground
 * notifications, analytics and a broadcast of the recording state. Static helpers build intents
 * for whichever class RecorderConfig selects, adding the current audio format and optionally a
 * statistics source. Saved recordings go to AudioManagementService with a title, category, star
 * flag and tags taken from the service extras. A WidgetUpdateReceiver stays registered from
 * onCreate to onDestroy.
 */
package com.ls.iris.apps.recorder.audio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.common.io.Files;
import com.ls.iris.apps.recorder.RecorderConfig;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.ui.RecordActivity;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.RecorderNotifications;
import com.ls.iris.apps.recorder.utils.RecordingLauncher;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.AbstractSoundProcessingService;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;
import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

public class SoundProcessingService extends AbstractSoundProcessingService {

    private Toast tagLimitToast;
    private Toast tagToast;
    private WidgetUpdateReceiver recordingReceiver;

    /**
     * Targets RecorderConfig.soundServiceClass, not this class, so every helper intent reaches the
     * configured subclass.
     */
    public static Intent baseIntent(Context context) {
        return new Intent(context, RecorderConfig.soundServiceClass);
    }

    public static Intent actionIntent(Context context, String action) {
        Intent intent = baseIntent(context);
        intent.setAction(action);

        // The audio format is read from RecordingLauncher each time an action intent is built.
        RecordFormat recordFormat = RecordingLauncher.getAudioFormat(context);
        intent.putExtra("extra.recording.format", recordFormat);
        return intent;
    }

    /**
     * Same as actionIntent, plus the screen the action came from under extra.statistics.source.
     */
    public static Intent statisticsIntent(Context context, String action, String sourceScreen) {
        Intent intent = actionIntent(context, action);
        intent.putExtra("extra.statistics.source", sourceScreen);
        return intent;
    }

    @Override
    protected final String getFileNameForIndex(int index) {
        // Fills the tag_0_ string resource with the index to name the file for that index.
        return getString(R.string.tag_0_, index);
    }

    @SuppressLint("InlinedApi")
    final void initReceivers() {
        // Broadcasts the current recording state, readable only by receivers holding the
        // RECEIVE_RECORDING_STATE permission. FLAG_RECEIVER_REPLACE_PENDING lets a newer state
        // replace an older one not yet delivered.
        Intent recordingStateIntent = new Intent("com.ls.iris.apps.recorder.light.ACTION_RECORDING_STATE_CHANGED");
        recordingStateIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

        // FLAG_RECEIVER_FOREGROUND exists only from API 16, hence the version check and the
        // InlinedApi suppression above.
        if (Build.VERSION.SDK_INT >= 16) {
            recordingStateIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        recordingStateIntent.putExtra("extra.recording.state", getRecordingState());

        sendBroadcast(recordingStateIntent, "com.ls.iris.apps.recorder.light.permission.RECEIVE_RECORDING_STATE");
    }

    @Override
    protected void onStorageError() {
        Toast.makeText(getApplicationContext(),
                R.string.The_storage_is_mounted_as_read_only_, Toast.LENGTH_LONG).show();
    }

    @Override
    protected final void onStartRecording(
            final RecordingFile recFile,
            final RecordFormat format,
            final TagsCollection2 aggregatedTags,
            final boolean hidden
    ) {
        // The defaults come from the recording file: its duration, its name without extension as
        // the title, category -1 and not starred. When extras exist they override category, star
        // flag and title, and each missing key keeps its default.
        long duration = recFile.getDuration();
        String title = Files.getNameWithoutExtension(recFile.getAbsolutePath());
        long categoryId = -1;
        boolean isStarred = false;
        Bundle extras = getExtras();

        if (extras != null) {
            categoryId = extras.getLong("com.ls.iris.apps.recorder.recording.extras.CATEGORY", -1);
            isStarred = extras.getBoolean("com.ls.iris.apps.recorder.recording.extras.IS_STARRED", false);
            title = extras.getString("com.ls.iris.apps.recorder.recording.extras.TITLE", title);
        }

        // The recording is always handed to AudioManagementService; hidden only suppresses the
        // saved toast.
        AudioManagementService.startAddRecording(this
                , recFile, title, duration, categoryId, isStarred, aggregatedTags);

        if (!hidden) {
            Toast.makeText(this, getString(R.string.Recording_has_been_saved_as_s, title),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected final void onTagAdded(Tag newTag) {
        // Created lazily on the application context and kept in a field, so every later tag reuses
        // the same Toast.
        if (tagToast == null) {
            tagToast = Toast.makeText(
                    getApplicationContext(), R.string.tag_has_been_added, Toast.LENGTH_SHORT);
        }

        // One toast is reused and shown only when it is not already visible, so quick repeated
        // tags do not queue toasts.
        // A host that draws text toasts itself gives them no view.
        if (tagToast.getView() == null || tagToast.getView().getWindowToken() == null) { // Toast is not visible
            tagToast.show();
        }
    }

    @Override
    protected final void onStatus(String status) {
        Analytics.logClick(status);
    }

    @Override
    protected final boolean shouldAddTag(TagsCollection2 currentTagsCollection) {
        // Without the unlocked feature, a tag is allowed only while fewer than 3 exist: with 2
        // tags a third is added, and with 3 the next is refused.
        return PromoHelper.getInstance(this).isFeatureUnlocked(
                PromoFeature.FEATURE_TAGS) || currentTagsCollection.size() < 3;
    }

    @Override
    protected final void onRecordingStarted() {
        // The base class runs first, so the broadcast sent by initReceivers reads the state after
        // the base class has handled the change.
        super.onRecordingStarted();

        initReceivers();

        Context applicationContext = ObjectUtils.requireNonNull(getApplicationContext());

        Notification notification = RecorderNotifications.buildRecordingNotification(
                applicationContext,
                getNotificationIntent(),
                "notification"
        );

        // The started and paused notifications share id 1, so pausing replaces the recording
        // notification instead of adding a second one.
        startForeground(1, notification);
    }

    @Override
    protected final void onRecordingPaused() {
        super.onRecordingPaused();

        initReceivers();

        Context applicationContext = ObjectUtils.requireNonNull(getApplicationContext());

        Notification notification = RecorderNotifications.buildPausedNotification(
                applicationContext,
                getNotificationIntent(),
                "notification"
        );

        startForeground(1, notification);
    }

    @Override
    protected final void onRecordingStopped() {
        super.onRecordingStopped();

        initReceivers();

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    protected final void onServiceRestarted() {
        super.onServiceRestarted();

        initReceivers();

        Context applicationContext = getApplicationContext();
        NotificationManager notificationManager =
                (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posted with notify instead of startForeground, so the interrupted notice does not put
        // the service in the foreground; it uses the same id 1 as the foreground notifications.
        notificationManager.notify(1,
                RecorderNotifications.buildInterruptedNotification(applicationContext));
    }

    @Override
    protected final PendingIntent getContentIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent
        // for RecordActivity, with its extras refreshed.
        return PendingIntent.getActivity(
                getApplicationContext(),
                0,
                new Intent(getApplicationContext(), RecordActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    @Override
    protected final void onIdle() {
        // The tag limit event goes to analytics on every call, even when the toast is already
        // showing and is not shown again.
        Analytics.logTagLimitReached();
        if (tagLimitToast == null) {
            tagLimitToast = Toast.makeText(
                    getApplicationContext(),
                    R.string.Tag_limit_for_free_version_reached,
                    Toast.LENGTH_SHORT
            );
        }
        // A host that draws text toasts itself gives them no view.
        if (tagLimitToast.getView() == null || tagLimitToast.getView().getWindowToken() == null) { // Toast is not visible
            tagLimitToast.show();
        }
    }

    @Override
    protected final String getFileNamePrefix() {
        // The prefix comes from the recording_d string resource.
        return getString(R.string.recording_d);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered with the receiver's own intentFilter. onDestroy unregisters it before the
        // base teardown, so it lives exactly as long as the service.
        recordingReceiver = new WidgetUpdateReceiver(this);
        registerReceiver(recordingReceiver, recordingReceiver.intentFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(recordingReceiver);
        super.onDestroy();
    }
}
