/*
 * An abstract Android service that drives a sound-processing engine from start, stop, pause, loop
 * and tag command intents, running an AudioThread for live audio and a Recorder thread that writes
 * to a file. It tracks whether an external microphone is present from wired-headset and Bluetooth
 * A2DP events, and starts or reroutes processing when that changes. Engine state changes are
 * checked against a transition table, and both engine and recording states are guarded by their
 * own locks and forwarded to listeners through the Handler. The flags loopRequested and
 * recordRequested decide whether the service stays alive, and subclasses supply strings, file
 * naming, the notification intent and the stop handler.
 */
package com.ls.iris.engines.soundprocessing;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.ls.iris.common.logging.Logger;
import com.ls.iris.engines.soundprocessing.profiles.ProfileManager;
import com.ls.iris.engines.soundprocessing.receivers.BluetoothA2dpConnStateReceiver;
import com.ls.iris.engines.soundprocessing.receivers.BluetoothListener;
import com.ls.iris.engines.soundprocessing.receivers.HeadsetListener;
import com.ls.iris.engines.soundprocessing.receivers.HeadsetStateChangedReceiver;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings({ "WeakerAccess", "UnusedParameters", "EmptyMethod" })
public abstract class SoundProcessingServiceBase extends Service implements HeadsetListener, BluetoothListener {

    static final String TAG = Logger.tagOf(SoundProcessingServiceBase.class);
    private BroadcastReceiver headsetReceiver;
    private BluetoothA2dpConnStateReceiver a2dpReceiver;
    // Created in onCreate; restoreSavedProfile looks up the saved id here, and
    // onAudioProcessingStarted reloads its profiles each time processing starts.
    protected ProfileManager profileManager;
    StateListener stateListener;
    /**
     * The listener for recording state related events.
     */
    RecordingListener recordingListener;
    /**
     * The listener for tag related events.
     */
    TagListener tagListener;
    /**
     * The listener for the statistic related events.
     */
    StatsListener statsListener;
    private IBinder binder;
    PhoneStateListener phoneStateListener;
    boolean restartFlag;
    // Taken from the ACTION_LOOPING_START extras, and reset to null when that intent carries no
    // extras.
    private PendingIntent loopingIntent;
    // Notification intent for the current recording, chosen in onStartCommand as the
    // caller-supplied one or else the subclass default from getContentIntent.
    private PendingIntent contentIntent;

    com.ls.iris.engines.soundprocessing.profiles.AudioProfile audioProfile;

    com.ls.iris.engines.soundprocessing.util.ServiceHelper serviceHelper;
    private PowerManager.WakeLock wakeLock;

    // Read once in onCreate from the default shared preferences key replay_duration, falling back
    // to 1 when unset.
    int replayDuration;
    com.ls.iris.engines.soundprocessing.buffers.RecordingBuffer recordingBuffer;

    // Together with bluetoothConnected, this makes isExternalMicConnected true if either source is
    // present.
    private boolean headsetPlugged;
    private boolean bluetoothConnected;
    // The last posted notifier runnables are kept so that a newer state change can remove one
    // still waiting in the handler queue, leaving only the latest state pending.
    private StateNotifier stateNotifier;
    private RecordingStateNotifier recordingStateNotifier;

    float level;

    AudioManager audioManager;

    AudioThread audioThread;
    Recorder recorder;

    // Volatile so writes made while handling commands are visible to other threads reading them;
    // when both are false the service arranges to stop itself.
    volatile boolean loopRequested;
    volatile boolean recordRequested;
    // Set when a config or profile change arrives while not IDLE; onRecordingStopAction consumes
    // it to restart the audio thread once recording returns to IDLE.
    private boolean restartPending;

    // Only markInitialized sets this, and only after the engine has left UNINITIALIZED.
    boolean initialized;
    boolean micAvailable;
    /**
     * Current engine configuration.
     */
    SoundConfig soundConfig = SoundConfig.getDefault();
    ServiceMode serviceMode = ServiceMode.ALWAYS;

    float gain = 0f;

    // engineState is read and written under engineStateLock, and recordingState is written under
    // recordingStateLock.
    EngineState engineState = EngineState.UNINITIALIZED;
    RecordingState recordingState = RecordingState.IDLE;
    StartOrigin startOrigin = StartOrigin.USER;

    private final Object recordingStateLock = new Object();
    private final Object engineStateLock = new Object();
    // Carries listener notifications and the delayed stopSelf task; onDestroy removes its pending
    // messages with what code 1.
    final Handler handler = new ServiceHandler(this);

    final Object stateListenerLock = new Object();
    final Object recordingListenerLock = new Object();

    // Posted by scheduleStopSelf with a 1000 ms delay, and removed from the queue whenever an
    // engine state change happens while looping or recording is requested.
    private final Runnable stopSelfTask = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    // Wraps stopRecording so the stop can be posted to the handler as a runnable.
    final Runnable stopRecordingTask = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    // Clears the pending flag and only rebuilds the thread if one is running: it stops and joins
    // the old AudioThread, then starts a new one with the current soundConfig. With no thread
    // running, nothing starts, and the new config is used by the next startAudioProcessing. It
    // shares the instance monitor with start and stopAudioProcessing, so the thread swap cannot
    // interleave with them.
    private synchronized void restartAudioThread() {
        restartPending = false;
        if (audioThread != null) {
            stopAudioProcessing();
            audioThread = new AudioThread(this, soundConfig);
            audioThread.start();
        }
    }

    // Swapping the audio thread while RECORDING or PAUSED would cut into the recording, so the
    // restart is deferred. For example, setSoundConfig during RECORDING only sets restartPending,
    // and the thread restarts when the state becomes IDLE, provided looping is still requested.
    private synchronized void restartWhenIdle() {
        if (!isInRecordingState(RecordingState.IDLE)) {
            restartPending = true;
        } else {
            restartAudioThread();
        }
    }

    // Only valid from RECORDING; in any other state it logs a warning and leaves the recorder
    // alone.
    final void pauseRecording() {
        if (recordingState != RecordingState.RECORDING) {
            Logger.warn(TAG, "Unable to pause. State must be RECORDING, but is " + recordingState);
        } else {
            recorder.pause();
        }
    }

    // Only valid from PAUSED; otherwise it only logs a warning.
    final void resumeRecording() {
        if (recordingState != RecordingState.PAUSED) {
            Logger.warn(TAG, "Unable to resume recording. State must be PAUSED, but is " + recordingState);
        } else {
            recorder.resume();
        }
    }

    final boolean isPaused() {
        return recordingState == RecordingState.PAUSED;
    }

    // Runs after every headset or Bluetooth change. A running thread is told whether an external
    // mic is present. With no thread, processing starts only when a mic is now present and looping
    // was requested, so a loop requested before the headset arrived begins on connection.
    // onHeadsetChanged receives the combined headset-or-Bluetooth value.
    private void refreshAudioRouting() {
        boolean extMic = isExternalMicConnected();
        if (audioThread != null) {
            audioThread.setExternalMicConnected(extMic);
        } else {
            if (extMic && loopRequested) {
                startAudioProcessing();
            }
        }
        onHeadsetChanged(extMic);
    }

    private void loadReplayDuration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        replayDuration = prefs.getInt("replay_duration", 1);
    }

    // Reads the id written by setAudioProfileId; with no saved id, audioProfile keeps its value.
    // UUID.fromString throws IllegalArgumentException on a malformed string. markInitialized then
    // sets the flag only if the engine has already left UNINITIALIZED.
    private void restoreSavedProfile() {
        SharedPreferences prefs = getSharedPreferences("com.ls.soundprocessing", Context.MODE_PRIVATE);
        String serializedProfileId = prefs.getString("soundprocessing.profile.id", null);
        if (serializedProfileId != null) {
            UUID profileId = UUID.fromString(serializedProfileId);
            audioProfile = profileManager.getProfile(profileId);
            markInitialized();
        }
    }

    final boolean isExternalMicConnected() {
        return bluetoothConnected || headsetPlugged;
    }

    protected abstract String getResourceString(int resId);

    protected void onRecordingStarted() {
        Logger.info(TAG, "Recording started [OK]");
    }

    // An equal config is ignored, so repeated start intents carrying the same config do not
    // restart the audio thread; this relies on SoundConfig.equals.
    void setSoundConfig(SoundConfig soundConfig) {
        if (!soundConfig.equals(this.soundConfig)) {
            this.soundConfig = soundConfig;
            restartWhenIdle();
        }
    }

    @NonNull
    final EngineState getEngineState() {
        synchronized (engineStateLock) {
            return engineState;
        }
    }

    // Drops any notifier not yet run, then posts one that captures the current engineState. The
    // local broadcast is sent even when no listener is set.
    private final void notifyStateChanged() {
        handler.removeCallbacks(stateNotifier);
        synchronized (stateListenerLock) {
            if (stateListener != null) {
                stateNotifier = new StateNotifier(stateListener, engineState);
                handler.post(stateNotifier);
            }
        }

        // local broadcast
        Intent localStateChangedIntent = new Intent("com.ls.iris.engines.soundprocessing.ACTION_ENGINE_STATE_CHANGED");
        localStateChangedIntent.putExtra("extra.engine.state", engineState);
        LocalBroadcastManager
                .getInstance(getApplication())
                .sendBroadcast(localStateChangedIntent);
    }

    // Each real change made while neither looping nor recording is requested pushes a stopSelf
    // 1000 ms out. An active request cancels a pending stop instead.
    protected void onEngineStateChanged(@Nullable EngineState newState, @Nullable EngineState oldState) {
        Logger.debug(TAG, "State changed from [" + oldState.name() + "] to [" + newState.name() + "]");
        notifyStateChanged();
        if (loopRequested || recordRequested) {
            handler.removeCallbacks(stopSelfTask);
        } else {
            scheduleStopSelf();
        }
    }

    // Only persists the id and requests a restart; the audioProfile field itself is refreshed when
    // restoreSavedProfile next runs, at the start of audio processing.
    protected void setAudioProfile(@NonNull com.ls.iris.engines.soundprocessing.profiles.AudioProfile audioProfile) {
        setAudioProfileId(audioProfile.getId());
    }

    protected abstract void onRecordingStopped(
            com.ls.iris.engines.soundprocessing.recorder.results.RecordingResult results,
            com.ls.iris.engines.soundprocessing.recorder.RecordingFormat recordingFormat,
            final TagsCollection tags,
            boolean replayEvent
    );

    // Elapsed time is estimated from results when given, else 0. The listener is called later
    // through the handler, while the subclass hooks in the switch run right away on the caller's
    // thread, still holding recordingStateLock.
    void setRecordingState(@NonNull RecordingState recordingState, @Nullable com.ls.iris.engines.soundprocessing.recorder.results.RecordingResult results) {
        synchronized (recordingStateLock) {
            this.recordingState = recordingState;

            long currentRecordingTimeInMillis = results != null ? estimateRecordingTime(results) : 0L;
            handler.removeCallbacks(recordingStateNotifier);
            synchronized (recordingListenerLock) {
                if (recordingListener != null) {
                    recordingStateNotifier = new RecordingStateNotifier(recordingListener,
                            this.recordingState, startOrigin,
                            results, currentRecordingTimeInMillis);
                    handler.post(recordingStateNotifier);
                }
            }

            switch (recordingState) {
                case RECORDING:
                    onRecordingStarted();
                    break;
                case PAUSED:
                    onRecordingPaused();
                    break;
                case IDLE:
                    onRecordingStopAction();
                    break;
            }
        }
    }

    protected void onTagAdded(@NonNull Tag tag) {
    }

    protected void onRecordingPaused() {
        Logger.info(TAG, "Recording paused [OK]");
    }

    // Applies a restart deferred by restartWhenIdle, but only if looping is still requested;
    // otherwise restartPending stays set.
    protected void onRecordingStopAction() {
        Logger.info(TAG, "Recording stopped [OK]");
        if (restartPending && loopRequested) {
            restartAudioThread();
        }
    }

    protected void onStatisticsEvent(@NonNull String action) {
    }

    // apply() writes to disk in the background but updates the in-memory preferences at once, so
    // the next restoreSavedProfile reads the new id.
    protected final void setAudioProfileId(@NonNull UUID profileId) {
        // save the selected profile in app preferences for future use
        SharedPreferences prefs = getSharedPreferences("com.ls.soundprocessing", Context.MODE_PRIVATE);
        prefs.edit().putString("soundprocessing.profile.id", profileId.toString()).apply();
        restartWhenIdle();
    }

    protected void onHeadsetChanged(boolean plugged) {
    }

    @Override
    public final void onHeadsetPlugged(boolean hasMic) {
        Logger.debug(TAG, "Headset plugged in. Has mic: " + hasMic);
        headsetPlugged = true;
        refreshAudioRouting();
    }

    boolean isInRecordingState(@NonNull RecordingState recordingState) {
        synchronized (recordingStateLock) {
            return this.recordingState == recordingState;
        }
    }

    // Accepts every tag by default; a subclass can override it to reject one based on the tags
    // already in the recording.
    protected boolean isTagAccepted(@NonNull TagsCollection tagsCollection) {
        // returns true if tag is accepted, otherwise false
        return true;
    }

    // Queries the connected A2DP devices again whatever the argument is.
    @Override
    public void onBluetoothAvailable(boolean available) {
        connectBluetoothProfile();
    }

    protected void onTagRejected() {
    }

    protected abstract String getRecordingFileName();

    // Clears recordRequested first, then asks the recorder to stop and blocks the calling thread
    // until the recorder thread ends. If the join is interrupted, the trace is printed and
    // recorder is still set to null.
    protected final void stopRecording() {
        recordRequested = false;
        if (recorder != null) {
            recorder.requestStop();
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

    // Processing starts here only when an external mic is present and no thread exists; otherwise
    // refreshAudioRouting starts it once a mic connects. onLoopingStarted is called either way.
    protected final void startLooping() {
        loopRequested = true;
        if (isExternalMicConnected() && audioThread == null) {
            startAudioProcessing();
        }
        onLoopingStarted();
    }

    protected void onLoopingStarted() {
    }

    // Only clears the request flag; a running audio thread is not stopped here.
    protected final void stopLooping() {
        loopRequested = false;
    }

    // Called from restoreSavedProfile, which runs both during onCreate and when audio processing
    // starts.
    protected final void markInitialized() {
        if (getEngineState() != EngineState.UNINITIALIZED) {
            initialized = true;
        }
    }

    // Returns -1 when there is no recorder or it has no result yet.
    long getCurrentRecordingTime() {
        if (recorder != null) {
            com.ls.iris.engines.soundprocessing.recorder.results.RecordingResult results = recorder.result;
            if (results != null) {
                return estimateRecordingTime(results);
            }
        }
        return -1;
    }

    boolean hasAudioProfile() {
        return audioProfile != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One ServiceBinder is created lazily and reused for every bind.
        if (binder == null) {
            binder = new ServiceBinder(this);
        }
        return binder;
    }

    @Override
    @CallSuper
    public void onCreate() {
        // Order matters here: profiles are loaded before restoreSavedProfile looks one up,
        // receivers are created before they are registered, and the Bluetooth query comes last so
        // its callback finds everything in place.
        super.onCreate();
        Logger.debug(TAG, "onCreate");

        recordingState = RecordingState.IDLE;
        engineState = EngineState.UNINITIALIZED;

        // initialize profile manager
        profileManager = new ProfileManager(this);

        // load profiles
        profileManager.loadProfiles();

        // get audio manager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        phoneStateListener = new PhoneStateListener(this);

        // A partial wake lock keeps the CPU running with the screen off; onStartCommand acquires
        // it while a request is active, and onDestroy releases it.
        PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
        //noinspection deprecation
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        createReceivers();
        registerReceivers();
        loadReplayDuration();
        restoreSavedProfile();
        connectBluetoothProfile();
    }

    private void createReceivers() {
        headsetReceiver = new HeadsetStateChangedReceiver(this);
        a2dpReceiver = new BluetoothA2dpConnStateReceiver(this);
    }

    private void registerReceivers() {
        registerReceiver(headsetReceiver, HeadsetStateChangedReceiver.createIntentFilter());
        registerReceiver(a2dpReceiver, BluetoothA2dpConnStateReceiver.createIntentFilter());
    }

    private void unregisterReceivers() {
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(a2dpReceiver);
    }

    // Ignored when neither recording nor looping is requested. Otherwise any running thread is
    // stopped and joined before the new one with the current soundConfig is started.
    final synchronized void startAudioProcessing() {
        if (!recordRequested && !loopRequested) {
            Logger.warn("startAudioProcessing()",
                    "start called, but no record nor loop requested. Ignoring.");
        } else {
            stopAudioProcessing();
            audioThread = new AudioThread(this, soundConfig);
            audioThread.start();
        }
    }

    // The reference is cleared only after a successful join; if the join is interrupted,
    // audioThread keeps the old thread.
    private synchronized void stopAudioProcessing() {
        if (audioThread != null) {
            audioThread.stopProcessing();
            try {
                audioThread.join();
                audioThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // Both flags are cleared before the recorder and then the audio thread are stopped, and
        // receivers are unregistered to match registerReceivers in onCreate.
        super.onDestroy();
        Logger.debug("SoundProcessingService", "onDestroy");
        recordRequested = false;
        loopRequested = false;
        stopRecording();
        stopAudioProcessing();
        unregisterReceivers();

        handler.removeMessages(1);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate this START_STICKY service with a null intent, so recording is
        // reset to IDLE and the subclass is told.
        if (intent == null) {
            // Intent is null if the service is restarted after it has been killed by the system
            setRecordingState(RecordingState.IDLE, null);
            onServiceRestarted();
        } else {
            String action = intent.getAction();
            if (action != null) {
                Logger.info("SoundProcessingService onStartCommand", action);
                // From IDLE, the optional file, format, content intent, sound config and
                // statistics source are read from the extras before the recorder is set up; a
                // PAUSED recording is resumed instead.
                if (action.equals("com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START")) {
                    if (isInRecordingState(RecordingState.IDLE)) {
                        File file = null;
                        com.ls.iris.engines.soundprocessing.recorder.RecordingFormat format = null;
                        PendingIntent pi = null;
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            file = (File) extras.getSerializable("extra.recording.file");
                            format = (com.ls.iris.engines.soundprocessing.recorder.RecordingFormat) extras.getSerializable("extra.recording.format");
                            pi = extras.getParcelable("extra.notification.contentIntent");
                            loadSoundConfig(extras);

                            String event = extras.getString("extra.statistics.source");
                            if (event != null) {
                                onStatisticsEvent(event + " start recording");
                            }
                        }

                        // choose notification intent
                        contentIntent = pi == null ? getContentIntent() : pi;
                        startRecorder(format, file);
                    }
                    if (isInRecordingState(RecordingState.PAUSED)) {
                        resumeRecording();
                    } else {
                        Logger.warn(TAG, "StartRecording called, but recording state is: " + recordingState + ". Ignoring");
                    }
                } else if (action.equals("com.ls.iris.engines.soundprocessing.ACTION_RECORDING_PAUSE")) {
                    String stats = intent.getStringExtra("extra.statistics.source");
                    if (stats != null) {
                        onStatisticsEvent(stats + " pause recording");
                    }
                    pauseRecording();
                } else if (action.equals("com.ls.iris.engines.soundprocessing.ACTION_RECORDING_STOP")) {
                    String stats = intent.getStringExtra("extra.statistics.source");
                    if (stats != null) {
                        onStatisticsEvent(stats + " stop recording");
                    }
                    stopRecording();
                } else if (action.equals("com.ls.iris.engines.soundprocessing.ACTION_LOOPING_START")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        loadSoundConfig(extras);
                        applyAudioProfileFromBundle(extras);
                        loopingIntent = extras.getParcelable("extra.notification.contentIntent");
                    } else {
                        loopingIntent = null;
                    }
                    startLooping();
                } else if (action.equals("com.ls.iris.engines.soundprocessing.ACTION_LOOPING_STOP")) {
                    stopLooping();
                } else if (action.equals("com.ls.iris.engines.soundprocessing.ACTION_RECORDING_ADD_TAG")) {
                    String stats = intent.getStringExtra("extra.statistics.source");
                    if (stats != null) {
                        onStatisticsEvent(stats + " add tag");
                    }
                    // addTag throws without a recorder, so the intent path checks for one first.
                    if (recorder != null) {
                        addTag(false);
                    } else {
                        Logger.warn(TAG, "Add tag called, but no recording is in progress. Ignoring");
                    }
                }
            }
        }
        // With nothing requested, the service stops and returns START_NOT_STICKY so it is not
        // recreated. Otherwise it takes the wake lock once and returns START_STICKY, which leads
        // to the null-intent branch above if the system restarts it.
        if (!loopRequested && !recordRequested) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            return START_STICKY;
        }
    }

    // isCallback picks who is notified. When false, an added tag goes to both onTagAdded and
    // tagListener, and a rejection only to onTagRejected. When true, both outcomes go only to
    // tagListener. Returns null when rejected or when recorder.addTag yields no tag.
    Tag addTag(boolean isCallback) {
        if (recorder == null) {
            throw new IllegalStateException("Unable to add tag if not in recording state.");
        }
        if (isTagAccepted(recorder.tags)) {
            Tag tag = recorder.addTag();
            if (tag != null) {
                if (!isCallback) {
                    onTagAdded(tag);
                }
                if (tagListener != null) {
                    tagListener.onTagAdded(tag);
                }
            }
            return tag;
        } else {
            if (!isCallback) {
                onTagRejected();
            } else if (tagListener != null) {
                tagListener.onTagRejected();
            }
            return null;
        }
    }

    // Makes sure the recordings directory exists, replacing a plain file found at that path. The
    // format defaults to PCM and the file name comes from nextRecordingFile when none is given.
    // The Recorder thread is only created here; onAudioProcessingStarted starts it once processing
    // is up.
    private void startRecorder(
            com.ls.iris.engines.soundprocessing.recorder.RecordingFormat format,
            File file) {
        File recordingDir = com.ls.iris.common.Directories.getDirectory(com.ls.iris.common.DirectoryType.RECORDINGS);
        if (recordingDir.exists()) {
            if (!recordingDir.isDirectory()) {
                recordingDir.delete();
                recordingDir.mkdirs();
            }
        } else {
            recordingDir.mkdirs();
        }
        if (format == null) {
            format = com.ls.iris.engines.soundprocessing.recorder.RecordingFormat.PCM;
        }
        File recordingFile = file == null ? nextRecordingFile(this, recordingDir, getRecordingFileName(), format) : file;
        recordRequested = true;
        recorder = new Recorder(this);
        recorder.setFile(recordingFile);
        recorder.setFormat(format);
        // UNINITIALIZED, INITIALIZED, LOOPING and REPLAYING all start or replace the audio thread;
        // other states such as INITIALIZING leave it running as is.
        switch (getEngineState()) {
            case UNINITIALIZED:
                startAudioProcessing();
                break;
            case INITIALIZED:
            case LOOPING:
            case REPLAYING:
                startAudioProcessing();
                break;
            default:
                break;
        }
    }

    // A bundle without a profile leaves the current one in place.
    private void applyAudioProfileFromBundle(@NonNull Bundle args) {
        com.ls.iris.engines.soundprocessing.profiles.AudioProfile profile = (com.ls.iris.engines.soundprocessing.profiles.AudioProfile) args.getSerializable("extra.audioprofile");
        if (profile != null) {
            setAudioProfile(profile);
        }
    }

    private void loadSoundConfig(@NonNull Bundle args) {
        SoundConfig config = args.getParcelable("extra.soundconfig");
        if (config != null) {
            setSoundConfig(config);
        }
    }

    protected void onServiceRestarted() {
        Logger.info(TAG, "Service was restarted by the system. Exiting");
    }

    /**
     * @return the pending intent which should be used for notifications
     */
    protected final PendingIntent getContentIntentValue() {
        return contentIntent;
    }

    @NonNull
    protected abstract PendingIntent getContentIntent();

    protected final RecordingState getRecordingState() {
        return recordingState;
    }

    // Maps each target state to the states it may be entered from. UNINITIALIZED, INITIALIZED,
    // LOOPING and REPLAYING accept themselves, but INITIALIZING can only be entered from
    // UNINITIALIZED. For example, LOOPING to UNINITIALIZED is allowed while REPLAYING to
    // UNINITIALIZED is not. A target not listed stays false, and a null target throws in the
    // switch.
    private boolean isValidTransition(@Nullable EngineState currentState, @Nullable EngineState newState) {
        boolean isValid = false;
        switch (newState) {
            case UNINITIALIZED:
                isValid = (currentState == EngineState.INITIALIZING
                        || currentState == EngineState.INITIALIZED
                        || currentState == EngineState.UNINITIALIZED
                        || currentState == EngineState.LOOPING);
                break;
            case INITIALIZING:
                isValid = (currentState == EngineState.UNINITIALIZED);
                break;
            case INITIALIZED:
                isValid = (currentState == EngineState.INITIALIZING
                        || currentState == EngineState.INITIALIZED
                        || currentState == EngineState.LOOPING
                        || currentState == EngineState.REPLAYING);
                break;
            case LOOPING:
                isValid = (currentState == EngineState.INITIALIZED
                        || currentState == EngineState.REPLAYING
                        || currentState == EngineState.LOOPING);
                break;
            case REPLAYING:
                isValid = (currentState == EngineState.INITIALIZED
                        || currentState == EngineState.LOOPING
                        || currentState == EngineState.REPLAYING);
                break;
        }
        return isValid;
    }

    @Override
    public final void onHeadsetUnplugged() {
        Logger.debug(TAG, "Headset plugged out");
        headsetPlugged = false;
        refreshAudioRouting();
    }

    protected void onAudioProcessingStopped() {
        Logger.info(TAG, "Audio processing stopped [OK]");
    }

    // Reloading and restoring the profile here makes a profile saved through setAudioProfileId
    // take effect on each start. The NEW check starts the recorder thread only once, because
    // starting a Thread twice throws IllegalThreadStateException.
    protected void onAudioProcessingStarted() {
        Logger.info(TAG, "Audio processing started [OK]");
        profileManager.loadProfiles(); // reload profiles if needed
        restoreSavedProfile();
        if (recorder != null && recorder.getState() == Thread.State.NEW) {
            // the recorder was created but not started yet
            recorder.start();
        }
    }

    // Throws on a transition the table rejects. The recorder is told even when the state is
    // unchanged, but onEngineStateChanged only runs on a real change, and all of this happens
    // while holding engineStateLock.
    private void setEngineState(@NonNull EngineState newState) {
        synchronized (engineStateLock) {
            if (!isValidTransition(engineState, newState)) {
                throw new IllegalStateException("Can't change state from " + engineState.name() + " to " + newState.name());
            }
            EngineState oldState = engineState;
            engineState = newState;
            if (recorder != null) {
                recorder.onEngineStateChanged(engineState);
            }
            if (oldState != newState) {
                onEngineStateChanged(engineState, oldState);
            }
        }
    }

    // Without the BLUETOOTH permission or an enabled adapter, nothing is queried. The proxy result
    // arrives asynchronously: the first bonded connected device marks Bluetooth connected, and an
    // empty list marks it disconnected. If devices are connected but none is bonded, no change is
    // reported. The proxy is closed after each inspection.
    private void connectBluetoothProfile() {
        // check if we have BLUETOOTH permission at first
        if (!com.ls.iris.engines.soundprocessing.util.PermissionUtils.hasPermission(this, Manifest.permission.BLUETOOTH)) {
            Logger.debug(TAG, "We have no BLUETOOTH permission");
            return;
        }

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            boolean result = adapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    Logger.info(TAG, "Bluetooth [OK]");
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    if (devices.size() != 0) {
                        for (BluetoothDevice dev : devices) {
                            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                                Logger.info(TAG, "Connected to Bluetooth device " + dev.getName() + " (" + dev.getAddress() + ")");
                                onBluetoothConnectionChanged(true);
                                break;
                            }
                        }
                        adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                    } else {
                        Logger.info(TAG, "A2DP Bluetooth devices not available");
                        adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                        onBluetoothConnectionChanged(false);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    onBluetoothConnectionChanged(false);
                }
            }, BluetoothProfile.A2DP);

            if (!result) {
                Logger.warn(TAG, "Bluetooth [Failed]");
            }
        }
    }

    // Removing the task first means repeated calls push the stop to 1000 ms after the latest call
    // rather than queueing several.
    final void scheduleStopSelf() {
        handler.removeCallbacks(stopSelfTask);
        handler.postDelayed(stopSelfTask, 1000);
    }

    // Called from the A2DP proxy callbacks; refreshAudioRouting then recomputes the external-mic
    // state from both sources.
    final void onBluetoothConnectionChanged(boolean connected) {
        bluetoothConnected = connected;
        if (connected) {
            Logger.debug(TAG, "Bluetooth Device Connected!");
        } else {
            Logger.debug(TAG, "Bluetooth Device Disconnected!");
        }
        refreshAudioRouting();
    }

    // Returns null unless external storage is mounted. The stored index is raised by one per try
    // and passed to String.format with fileNameFormat as its only argument, then the format
    // extension is appended, skipping files that already exist. For example, with stored index 4
    // and a file for 5 already present, 5 is skipped, 6 is returned and 6 is saved.
    private static File nextRecordingFile(
            @NonNull Context context,
            @NonNull File recordingDir,
            @NonNull String fileNameFormat,
            @NonNull com.ls.iris.engines.soundprocessing.recorder.RecordingFormat format) {
        File audioFile = null;

        // update last file index - it keeps growing as long as this function is called
        String es = Environment.getExternalStorageState();
        if (es.equals(Environment.MEDIA_MOUNTED)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int lastFileNumber = prefs.getInt("keys.recordings.last_file_index", 0);
            File f;
            do {
                lastFileNumber++;
                String fileName = String.format(Locale.getDefault(), fileNameFormat, lastFileNumber);
                f = new File(recordingDir, fileName + format.extension);
            } while (f.exists());
            audioFile = f;
            // update the last index
            prefs.edit().putInt("keys.recordings.last_file_index", lastFileNumber).apply();
        }
        return audioFile;
    }

    // Returns 0 without an audio thread. Otherwise it divides the free bytes on the file's
    // partition by the profile's bit rate over 8. For example, 1,000,000,000 free bytes at 128,000
    // bits per second gives 16,000 bytes per second and 62,500 seconds. A bit rate below 8 gives 0
    // bytes per second, and the division throws ArithmeticException.
    long estimateRecordingTime(@NonNull File file) {
        if (audioThread == null) {
            return 0L;
        }
        // getFreeSpace returns 0 when the path does not name a partition, which makes the estimate
        // 0.
        long size = file.getFreeSpace();    // returns bytes available
        // get the bytes per second count of the current recording. bytes = bits / 8
        int bytesPerSecond = (audioThread.profile.getBitRate() / 8);
        return size / bytesPerSecond;
    }
}
