/*
 * Runs audio processing in the background as an Android service: intents received in
 * onStartCommand start or stop recording, looping, pausing and tagging, and bound clients get a
 * binder that calls back into the service. Starting a recording builds a recorder thread and then
 * (re)starts a single processing thread; the recorder itself is started in onProcessingStarted
 * once processing is up. Engine state changes are checked against a fixed transition table, pushed
 * to the recorder, and reported to a weakly held listener through the handler and as a local
 * broadcast. Wired and Bluetooth headset events toggle looping on the running processing thread.
 * Sound-config and profile changes restart processing at once when recording is idle, or are
 * deferred until recording stops.
 */
package com.ls.iris.engines.soundprocessing;

import android.Manifest.permission;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.profiles.ProfileCache;
import com.ls.iris.engines.soundprocessing.profiles.SoundProfile;
import com.ls.iris.engines.soundprocessing.headset.HeadsetListener;
import com.ls.iris.engines.soundprocessing.headset.HeadsetPlugReceiver;
import com.ls.iris.engines.soundprocessing.headset.HeadsetStateReceiver;
import com.ls.iris.engines.soundprocessing.headset.MicrophoneStateListener;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;
import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;
import com.ls.iris.engines.soundprocessing.util.PermissionUtils;
import com.ls.iris.engines.soundprocessing.util.RingBuffer;
import com.ls.iris.engines.soundprocessing.waveform.WaveformListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

public abstract class AbstractSoundProcessingService extends Service implements MicrophoneStateListener,
        HeadsetListener {

    /**
     * Shared log tag, also used as the wake lock tag created in onCreate.
     */
    static final String logTag = LogUtils.getTag(AbstractSoundProcessingService.class);
    /**
     * Guards recordingState reads in isInState and the update plus listener dispatch in
     * onRecordingStateChanged.
     */
    private final Object recordingLock = new Object();
    /**
     * Guards engineState; getEngineState takes it again inside setEngineState, which works because
     * Java monitors are reentrant.
     */
    private final Object stateLock = new Object();

    final Handler handler = new EngineHandler(this);
    /**
     * Guards stateListenerRef while a state notification task is built.
     */
    final Object listenerLock = new Object();
    /**
     * Despite its name, this lock is held while recordingListenerRef is read in
     * onRecordingStateChanged.
     */
    final Object headsetLock = new Object();

    Bundle recordingExtras;
    /**
     * Listeners are held weakly, so a client that goes away is simply skipped when its reference
     * returns null.
     */
    WeakReference<EngineListener> stateListenerRef;
    WeakReference<EngineCallback> recordingListenerRef;
    WeakReference<TagListener> tagListenerRef;
    ProcessingMode recordingPolicy = ProcessingMode.ALWAYS;
    /**
     * Written from intent handling and read from other threads, hence volatile; startProcessing
     * refuses to run unless this or recordRequested is set.
     */
    volatile boolean looping;
    private StateChangeTask stateNotifier;

    SoundConfig soundConfig = SoundConfig.createDefault();
    float gain;
    /**
     * Kept apart from soundConfig so a config change alone does not alter it.
     */
    float sensitivity = 0.0F;
    private PendingIntent notificationIntent;
    boolean micFlag;
    AudioManager audioManager;
    RecorderThread recorder;
    private IBinder binder;
    ProgressTask profileHolder;
    boolean profileSet;
    /**
     * Loaded from default preferences under "replay_duration", defaulting to 1 when unset.
     */
    int replayDuration;
    /**
     * Separate from headsetPlugged and bluetoothConnected, which are what isHeadsetConnected
     * combines.
     */
    boolean headsetFlag;
    AudioProcessingThread processingThread;
    private BroadcastReceiver mediaReceiver;
    private HeadsetStateReceiver headsetReceiver;
    protected ProfileCache engine;
    EngineState engineState = EngineState.UNINITIALIZED;
    RecordingState recordingState = RecordingState.IDLE;
    /**
     * Set before processing starts so that startProcessing accepts the call; cleared first in
     * stopRecording and onDestroy.
     */
    volatile boolean recordRequested;
    private PowerManager.WakeLock wakeLock;
    AudioFocusHandler headsetHelper;
    private boolean bluetoothConnected;
    private StartRecordingTask recordingStateNotifier;
    /**
     * Posted one second after an engine state change while neither looping nor recording is
     * requested, and cancelled otherwise.
     */
    private final Runnable idleCheckRunnable = new IdleCheckRunnable(this);
    private PendingIntent loopingNotificationIntent;
    final Runnable timerRunnable = new TimerRunnable(this);
    StopReason stateChangeCause = StopReason.USER;
    boolean discardRecording;
    SoundProfile audioProfile;
    private boolean headsetPlugged;
    RingBuffer storageHelper;
    /**
     * Set when a config or profile change arrives while recording is not idle; onRecordingStopped
     * uses it to restart processing later.
     */
    private boolean restartPending;
    WeakReference<WaveformListener> engineListenerRef;

    /**
     * Returns null when external storage is not mounted; otherwise the returned file does not yet
     * exist and its index is saved for the next call.
     */
    private static File createRecordingFile(Context context, File recordingsDir, String fileNamePrefix,
                                            RecordFormat recordFormat) {
        File file = null;
        String mountState = Environment.getExternalStorageState();
        if (mountState.equals(Environment.MEDIA_MOUNTED)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored index is the last one handed out, so the loop starts one past it; it is
            // only ever increased, never reset.
            int nextIndex = prefs.getInt("keys.recordings.last_file_index", 0);
            // pick the first index whose file does not exist yet
            do {
                nextIndex += 1;
                // The prefix is used as a format string. With prefix "rec_%d", a stored index of 4
                // and rec_5 already on disk, the loop tries rec_5, then rec_6, and stores 6.
                String fileName = String.format(Locale.getDefault(), fileNamePrefix, nextIndex);
                file = new File(recordingsDir, fileName + recordFormat.fileExtension);
            } while (file.exists());
            // apply() writes the preference asynchronously, so the new index reaches memory at
            // once but reaches disk later.
            prefs.edit().putInt("keys.recordings.last_file_index", nextIndex).apply();
        } else {
            LogUtils.logWarning(logTag, "Can't get new file. External storage is not mounted");
        }
        return file;
    }

    protected abstract String getFileNameForIndex(int lastIndex);

    protected abstract void onStorageError();

    protected abstract void onStartRecording(RecordingFile file, RecordFormat recordFormat, TagsCollection2 tags,
                                             boolean discarded);

    protected abstract PendingIntent getContentIntent();

    protected abstract String getFileNamePrefix();

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is created lazily on the first bind and the same instance is returned to
        // every later client.
        if (binder == null) {
            binder = new RecorderBinder(this);
        }
        return binder;
    }

    /**
     * Called from onStartCommand when the intent is null, which is how Android redelivers a
     * START_STICKY service that it restarted after killing it.
     */
    protected void onServiceRestarted() {
        LogUtils.info(logTag, "Service was restarted by the system. Exiting");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.debug(logTag, "onCreate");
        recordingState = RecordingState.IDLE;
        engineState = EngineState.UNINITIALIZED;
        // Profiles must be loaded before loadAudioProfile below, which looks the saved profile up
        // in this cache.
        engine = new ProfileCache(this);
        engine.loadProfiles();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        headsetHelper = new AudioFocusHandler(this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is only acquired in
        // onStartCommand while looping or recording is requested.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        initReceivers();
        registerReceivers();
        loadReplayDuration();
        // engineState is still UNINITIALIZED here, so markProfileSet leaves profileSet false even
        // when a saved profile is found.
        loadAudioProfile();
        checkBluetoothProfile();
    }

    /**
     * Uses equals so that receiving the same config again does not restart processing; only a
     * differing config replaces the field and triggers restartIfIdle.
     */
    void applySoundConfig(SoundConfig rsc) {
        if (!rsc.equals(soundConfig)) {
            soundConfig = rsc;
            restartIfIdle();
        }
    }

    /**
     * Synchronized with stopProcessing and restartProcessing, so at most one processing thread is
     * created by these methods; any running thread is stopped and joined before a new one is made.
     */
    final synchronized void startProcessing() {
        if (!recordRequested && !looping) {
            LogUtils.logWarning("startAudioProcessing()",
                                "start called, but no record nor loop requested. Ignoring.");
        } else {
            // Joins the old thread first, so this call blocks until that thread exits.
            stopProcessing();
            processingThread = new AudioProcessingThread(this, getSoundConfig());
            processingThread.start();
        }
    }

    /**
     * requestStop only asks the thread to end; join then waits for it, so the caller blocks until
     * processing has actually finished.
     */
    private synchronized void stopProcessing() {
        if (processingThread != null) {
            processingThread.requestStop();
            try {
                processingThread.join();
                processingThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike startProcessing, this only replaces a thread that already exists; with no running
     * thread it just clears restartPending and starts nothing.
     */
    private synchronized void restartProcessing() {
        restartPending = false;
        if (processingThread != null) {
            stopProcessing();
            processingThread = new AudioProcessingThread(this, getSoundConfig());
            processingThread.start();
        }
    }

    /**
     * Applies a new config or profile without cutting a recording short: while recording or
     * paused, the restart waits for onRecordingStopped.
     */
    private synchronized void restartIfIdle() {
        if (!isInState(RecordingState.IDLE)) {
            restartPending = true;
        } else {
            restartProcessing();
        }
    }

    /**
     * Only acts in RECORDING; in any other state it logs and the recorder is left alone.
     */
    final void pauseRecording() {
        if (recordingState != RecordingState.RECORDING) {
            LogUtils.logWarning(logTag, "Unable to pause. State must be RECORDING, but is " + recordingState);
        } else {
            recorder.pauseRecording();
        }
    }

    /**
     * The mirror of pauseRecording: only acts when the state is PAUSED.
     */
    final void resumeRecording() {
        if (recordingState != RecordingState.PAUSED) {
            LogUtils.logWarning(logTag, "Unable to resume recording. State must be PAUSED, but is " + recordingState);
        } else {
            recorder.resumeRecording();
        }
    }

    boolean isInState(RecordingState state) {
        synchronized (recordingLock) {
            return recordingState == state;
        }
    }

    /**
     * Reads the field without recordingLock, unlike isInState.
     */
    final boolean isPaused() {
        return recordingState == RecordingState.PAUSED;
    }

    /**
     * Hook for subclasses, called after every wired or Bluetooth headset change with the combined
     * connected state.
     */
    protected void onHeadsetChanged(boolean connected) {
        // do nothing
    }

    @Override
    public final void onHeadsetConnected(boolean hasMic) {
        LogUtils.debug(logTag, "Headset plugged in. Has mic: " + hasMic);
        headsetPlugged = true;
        onHeadsetStateChanged();
    }

    /**
     * Looping output needs a headset: a running thread is switched to loop or not, and when no
     * thread exists one is started only if a headset is now connected and looping was requested.
     */
    private void onHeadsetStateChanged() {
        final boolean connected = isHeadsetConnected();
        if (processingThread != null) {
            processingThread.setLooping(connected);
        } else if ((connected && looping)) {
            startProcessing();
        }
        onHeadsetChanged(connected);
    }

    private void loadReplayDuration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        replayDuration = prefs.getInt("replay_duration", 1);
    }

    /**
     * UUID.fromString throws IllegalArgumentException when the stored id is not a valid UUID
     * string.
     */
    private void loadAudioProfile() {
        SharedPreferences prefs = getSharedPreferences("com.ls.soundprocessing", Context.MODE_PRIVATE);
        String profileId = prefs.getString("soundprocessing.profile.id", null);
        if (profileId != null) {
            UUID profileUUID = UUID.fromString(profileId);
            // getProfile may find no entry for the id; audioProfile then holds whatever the cache
            // returns and hasAudioProfile reports it.
            audioProfile = engine.getProfile(profileUUID);
            markProfileSet();
        }
    }

    @Override
    public final void onHeadsetDisconnected() {
        LogUtils.debug(logTag, "Headset plugged out");
        this.headsetPlugged = false;
        onHeadsetStateChanged();
    }

    /**
     * True when either a Bluetooth device or a wired headset is connected; each is tracked on its
     * own so that unplugging one does not hide the other.
     */
    final boolean isHeadsetConnected() {
        return bluetoothConnected || headsetPlugged;
    }

    final void setBluetoothConnected(boolean connected) {
        bluetoothConnected = connected;
        if (connected) {
            LogUtils.debug(logTag, "Bluetooth Device Connected!");
        } else {
            LogUtils.debug(logTag, "Bluetooth Device Disconnected!");
        }
        onHeadsetStateChanged();
    }

    protected void onProcessingStopped() {
        LogUtils.info(logTag, "Audio processing stopped [OK]");
    }

    /**
     * Reloads profiles so that a profile saved after onCreate is picked up by the new processing
     * run.
     */
    protected void onProcessingStarted() {
        LogUtils.info(logTag, "Audio processing started [OK]");
        engine.loadProfiles();
        loadAudioProfile();
        // Checking for State.NEW matters because Thread.start on a thread already started throws
        // IllegalThreadStateException; a recorder created before processing came up is started
        // here exactly once.
        if (recorder != null && recorder.getState() == Thread.State.NEW) {
            recorder.start();
        }
    }

    final EngineState getEngineState() {
        synchronized (stateLock) {
            if (engineState == null) {
                throw new IllegalStateException("mEngineState should never be null");
            }
            return engineState;
        }
    }

    /**
     * A valid transition always pushes the state to the recorder, but listeners are only told when
     * the state really changes; INITIALIZED to INITIALIZED, for example, passes without a
     * notification, while REPLAYING to UNINITIALIZED throws.
     */
    void setEngineState(EngineState newEngineState) {
        synchronized (stateLock) {
            EngineState oldState = getEngineState();
            if (isValidTransition(oldState, newEngineState)) {
                this.engineState = newEngineState;
                if (recorder != null) {
                    recorder.setState(this.engineState);
                }
                if (oldState != newEngineState) {
                    onStateChanged(this.engineState, oldState);
                }
            } else {
                throw new IllegalStateException("Can't change state from " + engineState.name()
                        + " to " + newEngineState.name());
            }
        }
    }

    protected void onStateChanged(EngineState newState, EngineState oldState) {
        LogUtils.debug(logTag, "State changed from [" + oldState.name() + "] to [" + newState.name() + "]");
        notifyStateChanged();
        // While looping or recording is requested, a pending idle check is cancelled; otherwise
        // one is scheduled, so an engine with nothing to do gets checked one second later.
        if (looping || recordRequested) {
            handler.removeCallbacks(idleCheckRunnable);
        } else {
            scheduleIdleCheck();
        }
    }

    /**
     * Holds recordingLock for the whole update so that isInState never sees the new state before
     * listeners and hooks have been handled.
     */
    void onRecordingStateChanged(RecordingState newState, RecordingFile file) {
        synchronized (recordingLock) {
            recordingState = newState;
            // The remaining time is only computed for a real file; a null file, as sent on a
            // system restart, reports 0.
            long remainingTime = file != null ? getRemainingTime(file) : 0;
            // Removing the previous task first means that if states change faster than the handler
            // runs, an older state that has not been delivered yet is dropped.
            handler.removeCallbacks(recordingStateNotifier);
            synchronized (headsetLock) {
                if (recordingListenerRef != null) {
                    EngineCallback listener = recordingListenerRef.get();
                    if (listener != null) {
                        recordingStateNotifier = new StartRecordingTask(
                                listener, getRecordingState(), getStateChangeCause(), file, recordingExtras,
                                remainingTime);
                        handler.post(recordingStateNotifier);
                    }
                }
            }
            // Hooks run on the calling thread while recordingLock is held, unlike the listener,
            // which is called later on the handler.
            switch (newState) {
                case IDLE:
                    onRecordingStopped();
                    break;
                case RECORDING:
                    onRecordingStarted();
                    break;
                case PAUSED:
                    onRecordingPaused();
                    break;
                default:
            }
        }
    }

    /**
     * A transition is allowed only if newState lists oldState. For example, INITIALIZING is only
     * reachable from UNINITIALIZED, and UNINITIALIZED cannot be reached from REPLAYING; any
     * newState not listed in the switch is rejected.
     */
    private boolean isValidTransition(EngineState oldState, EngineState newState) {
        boolean validTransition = false;
        switch (newState) {
            case UNINITIALIZED:
                validTransition = (oldState == EngineState.INITIALIZED ||
                        oldState == EngineState.INITIALIZING ||
                        oldState == EngineState.UNINITIALIZED ||
                        oldState == EngineState.LOOPING);
                break;
            case INITIALIZING:
                validTransition = (oldState == EngineState.UNINITIALIZED);
                break;
            case INITIALIZED:
                validTransition = (oldState == EngineState.INITIALIZED ||
                        oldState == EngineState.INITIALIZING ||
                        oldState == EngineState.LOOPING ||
                        oldState == EngineState.REPLAYING);
                break;
            case LOOPING:
                validTransition = (oldState == EngineState.INITIALIZED ||
                        oldState == EngineState.REPLAYING ||
                        oldState == EngineState.LOOPING);
                break;
            case REPLAYING:
                validTransition = (oldState == EngineState.INITIALIZED ||
                        oldState == EngineState.LOOPING ||
                        oldState == EngineState.REPLAYING);
                break;
            default:
        }
        return validTransition;
    }

    /**
     * Listeners are reached two ways: a weakly held EngineListener through a task posted on the
     * handler, and any component registered for the local broadcast.
     */
    private void notifyStateChanged() {
        // Removing before re-posting keeps at most one pending listener task, which carries the
        // latest state.
        handler.removeCallbacks(stateNotifier);
        synchronized (listenerLock) {
            if (stateListenerRef != null) {
                EngineListener listener = stateListenerRef.get();
                if (listener != null) {
                    stateNotifier = new StateChangeTask(listener, getEngineState());
                    handler.post(stateNotifier);
                }
            }
        }
        Intent localIntent = new Intent("com.ls.iris.engines.soundprocessing.ACTION_ENGINE_STATE_CHANGED");
        // Reads the field directly, while the listener task above got its value through
        // getEngineState under stateLock.
        localIntent.putExtra("extra.engine.state", engineState);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    protected void onStatus(String statusCode) {
        // do nothing
    }

    /**
     * Does nothing without the BLUETOOTH permission or an enabled adapter; getProfileProxy
     * connects asynchronously, and its result arrives later in the BluetoothProfileListener.
     */
    private void checkBluetoothProfile() {
        if (!PermissionUtils.hasPermission(this, permission.BLUETOOTH)) {
            LogUtils.debug(logTag, "We have no BLUETOOTH permission");
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                if (!adapter.getProfileProxy(this, new BluetoothProfileListener(this, adapter),
                        BluetoothProfile.A2DP)) {
                    LogUtils.logWarning(logTag, "Bluetooth [Failed]");
                }
            }
        }
    }

    /**
     * Persists the profile choice for loadAudioProfile, then restarts processing now or after the
     * recording ends so the new profile is used.
     */
    protected final void saveProfileId(UUID profileId) {
        final SharedPreferences prefs = getSharedPreferences("com.ls.soundprocessing", Context.MODE_PRIVATE);
        prefs.edit().putString("soundprocessing.profile.id", profileId.toString()).apply();
        restartIfIdle();
    }

    @Override
    public void onMicrophoneStateChanged(boolean micAvailable) {
        // Every microphone change triggers a new Bluetooth profile query, which updates
        // bluetoothConnected through the profile listener.
        checkBluetoothProfile();
    }

    /**
     * Removes any pending check before posting, so repeated calls keep a single check one second
     * after the latest call.
     */
    final void scheduleIdleCheck() {
        handler.removeCallbacks(idleCheckRunnable);
        handler.postDelayed(idleCheckRunnable, 1000L);
    }

    /**
     * Hook for subclasses; addTag calls it when a tag request that did not come from the tag
     * listener is refused by shouldAddTag.
     */
    protected void onIdle() {
        // do nothing
    }

    protected void onTagAdded(Tag tag) {
        // do nothing
    }

    protected void onRecordingStarted() {
        LogUtils.info(logTag, "Recording started [OK]");
    }

    protected void onRecordingPaused() {
        LogUtils.info(logTag, "Recording paused [OK]");
    }

    /**
     * Runs when recording returns to IDLE and applies a restart deferred by restartIfIdle, but
     * only while looping keeps processing wanted.
     */
    protected void onRecordingStopped() {
        LogUtils.info(logTag, "Recording stopped [OK]");
        if (restartPending && looping) {
            restartProcessing();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so both receivers live exactly as long
     * as the service.
     */
    private void registerReceivers() {
        registerReceiver(mediaReceiver, HeadsetPlugReceiver.createIntentFilter());
        registerReceiver(headsetReceiver, HeadsetStateReceiver.createIntentFilter());
    }

    private void unregisterReceivers() {
        unregisterReceiver(mediaReceiver);
        unregisterReceiver(headsetReceiver);
    }

    private void initReceivers() {
        mediaReceiver = new HeadsetPlugReceiver(this);
        headsetReceiver = new HeadsetStateReceiver(this);
    }

    /**
     * Free bytes of the file's folder divided by the bitrate over 8. With a bitrate of 128000 and
     * 32,000,000 free bytes, this gives 32,000,000 / 16000 = 2000.
     */
    long getRemainingTime(File file) {
        // Uses the bitrate of the running processing thread, so this needs processingThread to be
        // set.
        int bps = processingThread.soundConfig.getBitrate();
        return file.getParentFile().getFreeSpace() / (bps / 8);
    }

    /**
     * Returns the new tag, or null when there is no recorder, shouldAddTag refuses, or the
     * recorder creates no tag. fromListener true means the request came from the tag listener
     * side, so the onTagAdded hook is skipped while the listener is still told.
     */
    Tag addTag(boolean fromListener, String tagName) {
        if (recorder != null) {
            if (shouldAddTag(recorder.tags)) {
                Tag tag = recorder.createTag();
                if (tag != null) {
                    if (tagName != null) {
                        tag.setLabel(tagName);
                    }
                    if (!fromListener) {
                        onTagAdded(tag);
                    }
                    if (tagListenerRef != null) {
                        TagListener tagListener = tagListenerRef.get();
                        if (tagListener != null) {
                            tagListener.onTagAdded(tag);
                        }
                    }
                    return tag;
                }
            } else {
                // On a refusal, a request from an intent goes to the onIdle hook, whereas a
                // listener request gets onTagsUpdated so it can refresh its view.
                if (!fromListener) {
                    onIdle();
                } else if (tagListenerRef != null) {
                    TagListener tagListener = tagListenerRef.get();
                    if (tagListener != null) {
                        tagListener.onTagsUpdated();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Hook for subclasses to refuse tags based on the current collection; by default every tag is
     * allowed.
     */
    protected boolean shouldAddTag(TagsCollection2 tags) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a system restart of this sticky service; recording is reported as
        // IDLE with no file before the restart hook runs.
        if (intent == null) {
            onRecordingStateChanged(RecordingState.IDLE, null);
            onServiceRestarted();
        } else {
            String action = intent.getAction();
            if (action != null) {
                LogUtils.info("SoundProcessingService onStartCommand", action);
                String source = intent.getStringExtra("extra.statistics.source");
                switch (action) {
                    case "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START":
                        // START while idle begins a new recording and START while paused resumes
                        // it; in any other state the request is ignored.
                        if (isInState(RecordingState.IDLE)) {
                            File recordingFile = null;
                            RecordFormat recordFormat = null;
                            PendingIntent notificationIntent = null;
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                recordingFile = (File) extras.getSerializable("extra.recording.file");
                                recordFormat = (RecordFormat) extras.getSerializable("extra.recording.format");
                                notificationIntent = extras.getParcelable("extra.notification.contentIntent");
                                // Applied before startRecording so the recorder and the processing
                                // thread use the config carried by the intent.
                                restoreSoundConfig(extras);
                                if (source != null) {
                                    onStatus(source + " start recording");
                                }
                            }
                            // A content intent supplied with the request wins; otherwise the
                            // subclass supplies a default.
                            this.notificationIntent = notificationIntent == null ? getContentIntent() : notificationIntent;
                            startRecording(recordFormat, recordingFile, intent.getExtras());
                        } else if (isInState(RecordingState.PAUSED)) {
                            resumeRecording();
                        } else {
                            LogUtils.logWarning(logTag, "StartRecording called, but recording state is: " +
                                    recordingState + ". Ignoring");
                        }
                        break;
                    case "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_STOP":
                        if (source != null) {
                            onStatus(source + " stop recording");
                        }
                        stopRecording();
                        break;
                    case "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_DISCARD":
                        if (source != null) {
                            onStatus(source + " discard recording");
                        }
                        // The flag must be set before stopRecording so that stopping the recorder
                        // sees the recording as discarded.
                        discardRecording = true;
                        stopRecording();
                        break;
                    case "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_PAUSE":
                        if (source != null) {
                            onStatus(source + " pause recording");
                        }
                        pauseRecording();
                        break;
                    case "com.ls.iris.engines.soundprocessing.ACTION_LOOPING_START":
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            restoreSoundConfig(extras);
                            restoreAudioProfile(extras);
                            loopingNotificationIntent = extras.getParcelable("extra.notification.contentIntent");
                        } else {
                            loopingNotificationIntent = null;
                        }
                        startLooping();
                        break;
                    case "com.ls.iris.engines.soundprocessing.ACTION_LOOPING_STOP":
                        stopLooping();
                        break;
                    case "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_ADD_TAG":
                        if (source != null) {
                            onStatus(source + " add tag");
                        }
                        addTag(false, intent.getStringExtra("extra.tag.name"));
                        break;
                    case "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_UPDATE_EXTRAS":
                        // Replaces the extras wholesale; they are passed with the next recording
                        // state notification.
                        recordingExtras = intent.getExtras();
                        break;
                    default:
                        LogUtils.logWarning(logTag, "Unhandled action: " + action);
                }
            }
        }

        int result;
        // Once nothing is requested the service stops itself and asks not to be recreated; while
        // work remains it holds the wake lock and asks to be restarted if killed. The wake lock is
        // only released in onDestroy.
        if (!looping && !recordRequested) {
            stopSelf();
            result = START_NOT_STICKY;
        } else {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            result = START_STICKY;
        }
        return result;
    }

    private void restoreAudioProfile(Bundle extras) {
        // A missing profile leaves the current one as is; a profile whose id is null makes
        // setAudioProfile throw.
        SoundProfile profile = (SoundProfile) extras.getSerializable("extra.audioprofile");
        if (profile != null) {
            setAudioProfile(profile);
        }
    }

    boolean hasAudioProfile() {
        return audioProfile != null;
    }

    private void restoreSoundConfig(Bundle extras) {
        SoundConfig rsc = extras.getParcelable("extra.soundconfig");
        if (rsc != null) {
            applySoundConfig(rsc);
        }
    }

    /**
     * Only the id is stored; the profile itself is looked up again from the cache by
     * loadAudioProfile.
     */
    protected void setAudioProfile(SoundProfile profile) {
        UUID id = profile.getId();
        if (id != null) {
            saveProfileId(id);
        } else {
            throw new IllegalArgumentException("Attempting to set Profile with null UUID");
        }
    }

    /**
     * Has no effect while the engine is still UNINITIALIZED.
     */
    protected final void markProfileSet() {
        if (getEngineState() != EngineState.UNINITIALIZED) {
            this.profileSet = true;
        }
    }

    /**
     * Bails out with only a log when external storage is not mounted or the recording volume is
     * read-only; onStorageError is called only when the directory cannot be created.
     */
    private void startRecording(RecordFormat recordFormat, File file, Bundle extras) {
        recordingExtras = extras;
        String mountState = Environment.getExternalStorageState();
        if (!mountState.equals(Environment.MEDIA_MOUNTED)) {
            LogUtils.logWarning(logTag, "startRecording() external storage is not mounted");
        } else {
            StorageVolume recordingVolume = com.ls.iris.common.Environment.getRecordingVolume(this);
            if (com.ls.iris.common.Environment.isReadOnly(recordingVolume)) {
                LogUtils.logWarning(logTag, "startRecording() current recording volume is not mounted");
            } else {
                File recordingsDir = com.ls.iris.common.Environment.getRecordingDirectoryFor(recordingVolume);
                // A plain file sitting where the directory should be is deleted and replaced with
                // a directory.
                if (recordingsDir.exists()) {
                    if (!recordingsDir.isDirectory()) {
                        recordingsDir.delete();
                        recordingsDir.mkdirs();
                    }
                } else {
                    recordingsDir.mkdirs();
                }
                if (!recordingsDir.exists()) {
                    onStorageError();
                    LogUtils.logWarning(logTag, "startRecording() failed to create recordings directory");
                } else {
                    if (recordFormat == null) {
                        // AAC is the default when the request names no format.
                        recordFormat = RecordFormat.AAC;
                    }
                    if (file == null) {
                        // Can still return null if storage was unmounted in the meantime; then no
                        // recording starts and recordRequested stays as it was.
                        file = createRecordingFile(this, recordingsDir, getFileNamePrefix(),
                                recordFormat);
                    }
                    if (file != null) {
                        // Set before startProcessing, which ignores the call unless recording or
                        // looping has been requested.
                        recordRequested = true;
                        recorder = new RecorderThread(this, new RecordingFile(file.getAbsolutePath()),
                                recordFormat);
                        // While INITIALIZING no new processing thread is started here; the
                        // recorder waits for a thread to call onProcessingStarted.
                        switch (getEngineState()) {
                            case UNINITIALIZED:
                                // will start recorder later in onProcessingStarted()
                                startProcessing();
                                break;
                            case INITIALIZED:
                            case LOOPING:
                            case REPLAYING:
                                startProcessing();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks the caller until the recorder thread ends, and drops the recorder afterwards so that
     * a later addTag or getRecordingSize sees no recorder.
     */
    protected final void stopRecording() {
        recordRequested = false;
        if (recorder != null) {
            recorder.stopRecording();
            try {
                recorder.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
    }

    protected final boolean isRecording() {
        return recordingState == RecordingState.RECORDING;
    }

    /**
     * Without a headset only the flag is set; processing then starts later from
     * onHeadsetStateChanged when a headset connects.
     */
    protected final void startLooping() {
        this.looping = true;
        if (isHeadsetConnected() && processingThread == null) {
            startProcessing();
        }
        onLoopingStarted();
    }

    protected void onLoopingStarted() {
        // do nothing
    }

    /**
     * Only clears the flag: a running processing thread keeps going, and the next onStartCommand
     * stops the service if recording is not requested either.
     */
    protected final void stopLooping() {
        this.looping = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.debug("SoundProcessingService", "onDestroy");
        // Both flags are cleared before the threads are stopped, so onStateChanged no longer
        // treats the engine as busy.
        recordRequested = false;
        looping = false;
        stopRecording();
        stopProcessing();
        unregisterReceivers();
        // Drops pending handler messages with what code 1; posted Runnables are not removed by
        // this call.
        handler.removeMessages(1);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    protected final Bundle getExtras() {
        return recordingExtras;
    }

    protected final PendingIntent getNotificationIntent() {
        return notificationIntent;
    }

    /**
     * These getters throw instead of returning null, so callers can rely on a non-null value.
     */
    protected final StopReason getStateChangeCause() {
        if (stateChangeCause == null) {
            throw new IllegalArgumentException("mCurrentStateChangeCause should never be null");
        }
        return stateChangeCause;
    }

    protected final RecordingState getRecordingState() {
        if (recordingState == null) {
            throw new IllegalArgumentException("mRecordingState should never be null");
        }
        return recordingState;
    }

    protected final SoundConfig getSoundConfig() {
        if (soundConfig == null) {
            throw new RuntimeException("mSoundConfig should never be null");
        }
        return soundConfig;
    }

    long getRecordingSize() {
        // Returns -1 when no recorder exists; otherwise it is the getRemainingTime estimate for
        // the recorder's temporary file.
        return recorder != null ? getRemainingTime(recorder.tempFile) : -1;
    }
}
