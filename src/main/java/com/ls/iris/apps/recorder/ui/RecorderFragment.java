/*
 * Drives the recording screen. It binds to the sound-processing service, sends start, pause,
 * resume and discard requests as service intents, and redraws the record button, timer, waveform,
 * tag button and quality label from the state callbacks that RecorderServiceListener and
 * TagRequestListener forward. Each start, pause, resume, discard or stop request disables the
 * record button until the next state callback or onStart re-enables it. Stopping goes through a
 * pause first: the pendingSave flag makes the pause callback open the save dialog, and the chosen
 * name, category and star are then applied through AudioManagementService requests. Two loaders
 * supply the category list for the save dialog and the current category's colour for the waveform
 * background.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.common.io.Files;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.ui.view.MediaButton;
import com.ls.iris.apps.recorder.ui.view.MediaButtonState;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.RecordLibraryHelper;
import com.ls.iris.apps.recorder.utils.RecordingLauncher;
import com.ls.iris.apps.recorder.utils.RecordingSaveListener;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.AacSoundConfig;
import com.ls.iris.engines.soundprocessing.EngineCallback;
import com.ls.iris.engines.soundprocessing.ProcessingMode;
import com.ls.iris.engines.soundprocessing.RecorderBinder;
import com.ls.iris.engines.soundprocessing.RecordingState;
import com.ls.iris.engines.soundprocessing.SoundConfig;
import com.ls.iris.engines.soundprocessing.StopReason;
import com.ls.iris.engines.soundprocessing.TagListener;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;
import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;
import com.ls.iris.engines.soundprocessing.waveform.WaveformCapture;
import com.ls.iris.engines.soundprocessing.waveform.WaveformListener;
import com.ls.iris.view.WaveformView;

import java.io.File;
import java.util.Locale;

public final class RecorderFragment extends BaseRecordFragment
        implements LoaderManager.LoaderCallbacks, WaveformListener {

    static final String TAG = LogUtils.getTag(RecorderFragment.class);

    /**
     * Argument keys, written by newInstance and read in onCreate when there is no saved state.
     */
    private static final String EXTRA_RECORDING_CATEGORY_ID =
            "com.ls.iris.apps.recorder.ReocrderFragment.extras.mRecordingCategoryId";
    private static final String EXTRA_RECORDING_CATEGORY_COLOR =
            "com.ls.iris.apps.recorder.ReocrderFragment.extras.mRecordingCategoryColor";
    private static final String EXTRA_RECORDING_STARRED =
            "com.ls.iris.apps.recorder.ReocrderFragment.extras.mRecordingStarred";

    /**
     * Saved-state keys, kept apart from the argument keys; onCreate prefers them so a recreated
     * fragment keeps star and category changes.
     */
    private static final String STATE_RECORDING_CATEGORY_ID =
            "com.ls.iris.apps.recorder.ReocrderFragment.state.mRecordingCategoryId";
    private static final String STATE_RECORDING_CATEGORY_COLOR =
            "com.ls.iris.apps.recorder.ReocrderFragment.state.mRecordingCategoryColor";
    private static final String STATE_RECORDING_STARRED =
            "com.ls.iris.apps.recorder.ReocrderFragment.state.mRecordingStarred";

    /**
     * LOADER_CATEGORIES feeds the save dialog's category list, and LOADER_CATEGORY_COLOR loads the
     * background colour of categoryId.
     */
    private static final int LOADER_CATEGORIES = 1;
    private static final int LOADER_CATEGORY_COLOR = 2;

    /**
     * bindViews treats only a categoryId above 0 as a real category; the synthetic uncategorized
     * row in the save list uses -1.
     */
    private long categoryId;
    private int categoryColor;
    boolean starred;
    /**
     * Remaining time shown on the record button; 0 means not yet known, and updateTime then takes
     * totalTime from the engine.
     */
    private long timeLeft;

    /**
     * resumed is true between onStart and onStop and, together with pendingRecording, decides
     * whether a user stop refreshes the list.
     */
    private boolean resumed;
    /**
     * Set by stopRecording so that the next pause callback opens the save dialog; pause and resume
     * requests clear it.
     */
    private boolean pendingSave;

    WaveformView waveform;
    View tagAddButton;

    private TextView qualityText;
    MediaButton recordButton;
    /**
     * Last state reported by the engine; every request method checks it before sending an intent.
     */
    RecordingState recordingState = RecordingState.IDLE;
    /**
     * Save choices made while the recording was still running; set by holdPendingRecording and
     * cleared by discardRecording.
     */
    PendingRecording pendingRecording;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so every use checks it for null.
     */
    RecordingCallback listener;

    RecorderBinder recordingEngine;
    /**
     * addingTag marks that the next onTagAdded came from the tag button and should open the label
     * dialog; started mirrors onStart and onStop and gates tagging.
     */
    boolean addingTag;
    boolean started;

    private AudioFileAddedReceiver broadcastReceiver;
    private MergeCursor categoryCursor;
    private ServiceConnection serviceConnection;
    private SoundConfig soundConfig;

    /**
     * Both listeners are created once and given to the engine in connectService; onStart
     * re-registers stateListener and onDestroy clears all three.
     */
    private final EngineCallback stateListener = new RecorderServiceListener(this);
    private final TagListener tagListener = new TagRequestListener(this);

    /**
     * Packs the initial star flag, category id and colour as arguments; onCreate reads them back
     * when there is no saved state.
     */
    public static Fragment newInstance(Context context, boolean isRecordStarred,
                                       long categoryId, int categoryColor) {

        final Bundle b = new Bundle();
        b.putBoolean(EXTRA_RECORDING_STARRED, isRecordStarred);
        b.putLong(EXTRA_RECORDING_CATEGORY_ID, categoryId);
        b.putInt(EXTRA_RECORDING_CATEGORY_COLOR, categoryColor);

        final String name = RecorderFragment.class.getName();
        return Fragment.instantiate(context, name, b);
    }

    /**
     * Wraps the single id in an array because the delete service takes a list of ids.
     */
    private void deleteRecording(long recordId) {
        final Activity activity = getActivity();
        if (activity != null) {
            final long[] recordIds = new long[] {recordId};
            AudioManagementService.startDeleteByIds(activity, recordIds);
        } else {
            LogUtils.logWarning(TAG, "Unable to delete record, context is null");
        }
    }

    /**
     * Applies the category and star carried in engine state extras, using the same keys that
     * sendUpdateExtras writes. A null bundle or a missing key leaves the current value as it is.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("com.ls.iris.apps.recorder.recording.extras.CATEGORY")) {
                final long categoryId = savedInstanceState
                .getLong("com.ls.iris.apps.recorder.recording.extras.CATEGORY");
                setCategory(categoryId);
            }

            if (savedInstanceState.containsKey("com.ls.iris.apps.recorder.recording.extras.IS_STARRED")) {
                starred = savedInstanceState
                .getBoolean("com.ls.iris.apps.recorder.recording.extras.IS_STARRED");

                // Refreshes the menu so the star and unstar items swap visibility.
                getFragmentManager().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks up and configures every view this fragment drives; must run before any state callback
     * touches recordButton or waveform.
     */
    private void bindViews(View v) {
        recordButton = (MediaButton) v.findViewById(R.id.fragment_recorder_mediabutton_record);
        recordButton.setOnClickListener(new RecordClickListener(this));

        waveform = (WaveformView) v.findViewById(R.id.fragment_recorder_waveform_visualizer);
        waveform.setTagDrawable(R.drawable.ic_stat_tag);
        // Uncategorized ids (0 or -1) fall back to the fixed colour; a later colour loader result
        // can replace either choice.
        if (categoryId > 0) {
            waveform.setBackgroundColor(categoryColor);
        } else {
            final int color = getResources().getColor(R.color.bg_record_uncategorized);
            waveform.setBackgroundColor(color);
        }
        waveform.setWaveColor(getResources().getColor(R.color.wave_filter_color));
        waveform.setAxisColor(getResources().getColor(R.color.wave_filter_color));

        tagAddButton = v.findViewById(R.id.fragment_recorder_button_tag_add);
        // Hidden until the first RECORDING callback slides it in.
        tagAddButton.setVisibility(View.GONE);
        tagAddButton.setOnClickListener(new AddTagClickListener(this));

        qualityText = (TextView) v.findViewById(R.id.fragment_recorder_textview_audioquality);
        // getActivity is non-null here because onCreateView runs while the fragment is attached.
        final AssetManager assets = getActivity().getAssets();
        final Typeface bold = Typeface.createFromAsset(assets, "Roboto-Bold.ttf");
        qualityText.setTypeface(bold);
    }

    /**
     * Resolves the library id of the saved file, then applies the user's choices; with no activity
     * nothing is applied.
     */
    void changeRecordParams(PendingRecording pending) {
        final Activity activity = getActivity();
        if (activity != null) {
            final ContentResolver resolver = activity.getContentResolver();
            final File recording = pending.recorder;
            final long recordId = RecordLibraryHelper.getRecordIdForFile(resolver, recording);
            applyRecordParams(pending, recordId);
        } else {
            LogUtils.logWarning(TAG, "Unable to change record params, context is null");
        }
    }

    /**
     * Sends one service request for each value that differs from the current one. Example: for a
     * file whose path ends in rec_01.m4a the base name is rec_01, so a pending.filePath of Meeting
     * starts a rename; if pending.startTime equals categoryId no category change is sent.
     * pending.resumed is compared with starred in the same way.
     */
    private void applyRecordParams(PendingRecording pending, long recordId) {
        final long duration = pending.recorder.getDuration();
        final Activity activity = getActivity();
        if (activity != null) {
            final String file = pending.recorder.getAbsolutePath();
            final String fileName = Files.getNameWithoutExtension(file);

            if (!pending.filePath.equals(fileName)) {
                AudioManagementService.startRename(activity, recordId, pending.filePath, true);
            }

            if (pending.startTime != categoryId) {
                final long[] recordIds = new long[]{ recordId };
                AudioManagementService.startChangeCategory(activity, recordIds, pending.startTime);
            }

            if (pending.resumed != starred) {
                AudioManagementService.startSetStarred(activity, recordId, pending.resumed);
            }

            // Logged on every apply with an activity, even when no request was sent.
            Analytics.logRecordAdded(duration, pending.filePath);
        }
    }

    /**
     * Maps engine states onto button states; any other state logs a warning and leaves the button
     * as it was.
     */
    private void updateRecordButton(RecordingState state) {
        switch (state) {
        case IDLE:
            recordButton.setState(MediaButtonState.INITIAL);
            break;
        case PAUSED:
            recordButton.setState(MediaButtonState.PAUSED);
            break;
        case RECORDING:
            recordButton.setState(MediaButtonState.RUNNING);
            break;
        default:
            LogUtils.logWarning("OnRecordClickedListener", "Unexpected RecordingState: " + state);
        }
    }

    /**
     * Clears the hidden flag, so later IDLE reports are ignored until a new run sets it again,
     * then reacts to the stop reason.
     */
    private void onRecordingStopped(StopReason reason, RecordingFile recording) {
        setHiddenFlag(false);
        switch (reason) {
        case USER:
            // A user stop refreshes unless the fragment is started and a save is being held in
            // pendingRecording.
            if (listener != null && (!resumed || pendingRecording == null)) {
                listener.onRefresh();
            }
            break;
        case DISK_RUNNING_OUT:
            showDiskFullDialog(recording);
            break;
        case MICROPHONE_LOCKED:
            showMicLockedDialog(recording);
            break;
        case AUDIOFOCUS_REQUEST_FAILED:
            showAudioFocusError();
            break;
        default:
            LogUtils.logWarning("onRecordingStopped", "Unhandled StateChangeCause: " + reason);
        }
    }

    /**
     * pendingSave is consumed here, so only the first pause after stopRecording opens the save
     * dialog.
     */
    private void onRecordingPaused(RecordingFile recording) {
        setHiddenFlag(true);
        if (listener != null) {
            listener.onFileAdded(getString(R.string.save_record));
        }
        if (pendingSave) {
            pendingSave = false;
            saveRecording(recording);
        }
    }

    /**
     * duration is the engine's remaining time, stored as timeLeft so that updateTime counts down
     * from it.
     */
    private void onRecordingRunning(RecordingFile recording, long duration) {
        setHiddenFlag(true);
        if (listener != null) {
            final String s = getActivity().getString(R.string.save_record);
            listener.onFileAdded(s);
        }
        timeLeft = duration;
        if (recordButton != null) {
            recordButton.setTimeLeftAsHourMinute(timeLeft);
        }
        // Animates only on the first change to visible, so repeated RECORDING callbacks don't
        // restart the animation.
        if (tagAddButton != null && tagAddButton.getVisibility() != View.VISIBLE) {
            tagAddButton.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.makeInAnimation(getActivity(), false);
            tagAddButton.startAnimation(animation);
        }
    }

    /**
     * Remembers the save choices with the current star flag, then stops the recording; if the
     * engine is already idle no stop is sent.
     */
    void holdPendingRecording(RecordingFile recorder, String filePath, long startTime) {
        pendingRecording = new PendingRecording(recorder, filePath, startTime, starred);
        startPendingRecording();
    }

    // Removes the library entry that belongs to the given file.
    void discardFile(File file) {
        // The id is looked up from the file through the content resolver, and the delete itself
        // runs in AudioManagementService.
        final Activity activity = getActivity();
        if (activity != null) {
            final ContentResolver resolver = activity.getContentResolver();
            final long recordId = RecordLibraryHelper.getRecordIdForFile(resolver, file);
            deleteRecording(recordId);
        } else {
            LogUtils.logWarning(TAG, "Unable to discard record, context is null");
        }
    }

    /**
     * Restarts the colour loader only when the id really changes, so repeated extras with the same
     * category cause no reload.
     */
    private void setCategory(long categoryId) {
        if (this.categoryId != categoryId) {
            this.categoryId = categoryId;
            restartCategoryLoader();
        }
    }

    /**
     * Pushes the current category and star to the running session; while idle there is no session,
     * so nothing is sent.
     */
    private void sendUpdateExtras(Context context) {
        if (recordingState != RecordingState.IDLE) {
            final String action = "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_UPDATE_EXTRAS";
            final Intent updateExtrasIntent = SoundProcessingService.actionIntent(context, action);
            updateExtrasIntent.putExtra("com.ls.iris.apps.recorder.recording.extras.CATEGORY",
                    categoryId);
            updateExtrasIntent.putExtra("com.ls.iris.apps.recorder.recording.extras.IS_STARRED",
                    starred);
            context.startService(updateExtrasIntent);
        }
    }

    /**
     * Disables the tag button until onTagAdded or the label dialog's dismiss re-enables it; if the
     * engine has no current tag, it is re-enabled at once. With no bound engine nothing happens.
     */
    void addTag(View v) {
        if (recordingEngine != null) {
            addingTag = true;
            v.setClickable(false);
            if (recordingEngine.getCurrentTag() == null) {
                v.setClickable(true);
                LogUtils.logWarning(TAG, "Could not add tag.");
            }
        }
    }

    /**
     * With no file there is nothing to keep, so only OK is offered; otherwise the dialog can't be
     * cancelled and the user must save or discard.
     */
    private void showDiskFullDialog(RecordingFile file) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.no_disk_space_left);
        if (file == null) {
            builder.setNeutralButton(android.R.string.ok, new DismissAndStopListener(this));
        } else {
            builder.setMessage(R.string.do_you_want_to_save_your_recording_)
                   .setPositiveButton(android.R.string.yes, new SaveOnClickListener(this, file))
                   .setNegativeButton(android.R.string.no, new DiscardOnClickListener(this, file))
                   .setCancelable(false);
        }
        builder.create().show();
    }

    /**
     * Builds the sound config from the stored quality and format preferences; onBoundToService
     * pushes it to the engine.
     */
    private void loadAudioSettings(Context context) {
        final QualityLevel quality = RecordingLauncher.getSoundQuality(context);
        final RecordFormat format = RecordingLauncher.getAudioFormat(context);
        soundConfig = RecordingLauncher.getInstance(context).createSoundConfig(format, quality);
    }

    /**
     * OK and cancel both delete the file's library entry; with no live activity the fragment only
     * refreshes.
     */
    private void showMicLockedDialog(RecordingFile file) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            if (listener != null) {
                listener.onRefresh();
            }
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.microphone_is_locked);
        builder.setMessage(R.string.Can_not_start_recording_Make_sure_than_no_other_apps_);
        builder.setNeutralButton(android.R.string.ok, new DiscardNeutralClickListener(this, file))
               .setOnCancelListener(new DiscardOnCancelListener(this, file));
        builder.create().show();
    }

    private void setStarred(boolean starred) {
        if (starred != this.starred) {
            this.starred = starred;
            getFragmentManager().invalidateOptionsMenu();

            final Activity activity = getActivity();
            if (activity != null && recordingState != RecordingState.IDLE) {
                sendUpdateExtras(activity);
            }
        }
    }

    /**
     * Opens the save dialog with the file's base name as the default, the merged category cursor
     * and the current category; SaveResultCallback handles the answer. Nothing is shown while the
     * fragment isn't visible.
     */
    final void saveRecording(RecordingFile recording) {
        final Activity activity = getActivity();
        if (activity == null || !isVisible()) {
            return;
        }
        final String s = recording.getAbsolutePath();
        final String fileName = Files.getNameWithoutExtension(s);
        final RecordingSaveListener callback = new SaveResultCallback(this, recording);
        RecordingLauncher.showSaveDialog(activity, fileName, categoryCursor, categoryId, callback);
    }

    /**
     * Expects recordingEngine to be set already. It registers this fragment's listeners and, when
     * the engine holds an AAC config, adopts it for the quality label.
     */
    final void connectService() {
        recordingEngine.setWaveformListener(this);
        recordingEngine.setMode(ProcessingMode.RECORDING_ONLY);
        recordingEngine.setMonitoring(true);
        recordingEngine.setRecordingListener(stateListener);
        recordingEngine.setDataListener(tagListener);

        final SoundConfig config = recordingEngine.getSoundConfig();
        if (config instanceof AacSoundConfig) {
            soundConfig = (AacSoundConfig) recordingEngine.getSoundConfig();
            updateQualityText();
        }
    }

    /**
     * Unlike the microphone-locked dialog, no file exists here, so OK and cancel only refresh.
     */
    private void showAudioFocusError() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.microphone_is_locked);
        builder.setMessage(R.string.Can_not_start_recording_Make_sure_than_no_other_apps_);
        builder.setNeutralButton(android.R.string.ok, new StopOnClickListener(this))
               .setOnCancelListener(new StopOnCancelListener(this));
        builder.create().show();
    }

    /**
     * Clearing pendingSave means a stop requested earlier no longer opens the save dialog on a
     * later pause; the start intent is only sent while paused.
     */
    final void resumeRecording() {
        pendingSave = false;
        if (recordingState == RecordingState.PAUSED) {
            final Context context = getActivity();
            if (context != null) {
                recordButton.setClickable(false);
                final String action = "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START";
                final Intent resumeRecording = SoundProcessingService.actionIntent(context, action);
                context.startService(resumeRecording);
            }
        }
    }

    /**
     * Called after a save was chosen during a running recording; stopping leads to an IDLE
     * callback, and the record button stays disabled until then.
     */
    private void startPendingRecording() {
        if (recordingState != RecordingState.IDLE) {
            final Activity activity = getActivity();
            if (activity != null) {
                recordButton.setClickable(false);
                RecordingLauncher.stopCurrentRecording(activity);
            }
        }
    }

    /**
     * Doesn't check the state itself, because onRecordClicked calls it only when IDLE; if there is
     * no activity the button stays disabled until onStart.
     */
    final void startRecording() {
        recordButton.setClickable(false);
        final Activity activity = getActivity();
        if (activity != null) {
            RecordingLauncher.startRecordingInCategory(activity, categoryId, starred, null);
        }
    }

    /**
     * Uses restartLoader rather than initLoader so that a new categoryId builds a fresh query
     * instead of reusing the old result.
     */
    private void restartCategoryLoader() {
        final LoaderManager loaderManager = getLoaderManager();
        loaderManager.restartLoader(LOADER_CATEGORY_COLOR, null, this);
    }

    /**
     * Example: with timeLeft 0 and totalTime 3600, a duration of 600 shows 600 on the timer and
     * 3000 as time left.
     */
    void updateTime(int duration, long totalTime) {
        if (timeLeft == 0) {
            timeLeft = totalTime;
        }
        if (recordButton != null) {
            recordButton.setTime(duration);
            recordButton.setTimeLeftAsHourMinute(timeLeft - duration);
        }
    }

    /**
     * Changes the engine config only while idle, so a recording in progress keeps the settings it
     * started with.
     */
    void onBoundToService(Context context) {
        if (recordingState == RecordingState.IDLE) {
             loadAudioSettings(context);
            final SoundConfig soundConfig = this.soundConfig;
            if (recordingEngine != null && soundConfig != null) {
                recordingEngine.setSoundConfig(soundConfig);
            }
            updateQualityText();
        }
    }

    /**
     * Handles both loaders; the categories result is kept for the save dialog, and the colour
     * result is applied to the waveform at once.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        final int loaderId = loader.getId();
        switch (loaderId) {
        case LOADER_CATEGORIES:
            // Puts an Uncategorized row with id -1 and the default colour first; the row's three
            // values must match the column count of CategoryQuery.PROJECTION or addRow throws.
            MatrixCursor uncategorized = new MatrixCursor(CategoryQuery.PROJECTION);
            final Object[] row = new Object[] {
                    -1,
                    getString(R.string.Uncategorized),
                    getResources().getColor(R.color.bg_record_uncategorized)
            };

            uncategorized.addRow(row);
            final Cursor[] cursors = new Cursor[] { uncategorized, cursor };
            categoryCursor = new MergeCursor(cursors);
            break;
        case LOADER_CATEGORY_COLOR:
            if (cursor != null) {
                // Reads column 0 of the colour query; a colour of 0 is ignored and the previous
                // colour stays.
                if (cursor.moveToFirst()) {
                    final int color = cursor.getInt(0);
                    if (color != 0) {
                        categoryColor = color;
                        waveform.setBackgroundColor(color);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * The whole array is appended each time. offset only feeds setSampleTiming.
     */
    @Override
    public void onWaveformCaptured(WaveformCapture capture, byte[] array, int offset) {
        waveform.setSampleTiming(25000L, offset, 2);
        waveform.appendSamples(array, 0, array.length);
    }

    /**
     * Entry point for every engine state change, called through RecorderServiceListener only while
     * the fragment is added.
     */
    void onRecordingStateChanged(RecordingState state, StopReason reason, RecordingFile recording,
                                 Bundle extras, long remainingTime) {

        // Stored first, because the handlers below and every request method read recordingState.
        recordingState = state;
        restoreState(extras);

        if (recordButton != null) {
            updateRecordButton(state);
            // Re-enables the button that the request methods disabled while waiting for this
            // callback.
            recordButton.setClickable(true);
        }

        switch (state) {
        case IDLE:
            // Only a run that reached PAUSED or RECORDING sets the hidden flag, so an IDLE report
            // before any run is not treated as a stop.
            if (isHiddenFlag()) {
                onRecordingStopped(reason, recording);
            }
            break;
        case PAUSED:
            onRecordingPaused(recording);
            break;
        case RECORDING:
            onRecordingRunning(recording, remainingTime);
            break;
        default:
            LogUtils.logWarning(TAG, "Unknown recording state " + state.name());
        }
        getFragmentManager().invalidateOptionsMenu();
    }

    /**
     * Builds the label from the stored quality and format preferences; nothing changes when the
     * fragment is detached.
     */
    protected void updateQualityText() {
        final Activity activity = getActivity();
        if (activity != null) {
            final QualityLevel quality = RecordingLauncher.getSoundQuality(activity);
            final RecordFormat recordFormat =  RecordingLauncher.getAudioFormat(activity);

            String qualityAsText = null;

            switch (quality) {
            case HIGH:
                // Locale.US keeps the upper-casing independent of the device language, so letters
                // such as i map the same on every device.
                final String formatHigh = recordFormat.toString().toUpperCase(Locale.US);
                qualityAsText = getString(R.string._s_high_quality, formatHigh);
                break;
            case MEDIUM:
                final String formatMed = recordFormat.toString().toUpperCase(Locale.US);
                qualityAsText = getString(R.string._s_medium_quality, formatMed);
                break;
            case LOW:
                final String formatLow = recordFormat.toString().toUpperCase(Locale.US);
                qualityAsText = getString(R.string._s_low_quality, formatLow);
                break;
            }
            // A quality outside the three cases leaves the text null, which the TextView shows as
            // empty.
            qualityText.setText(qualityAsText);
        }
    }

    /**
     * RECORDING is ignored here; pausing and stopping go through other calls.
     */
    void onRecordClicked() {
        switch (recordingState) {
        case IDLE:
            startRecording();
            break;
        case PAUSED:
            resumeRecording();
            break;
        default:
            break;
        }
    }

    /**
     * Drops any held save choices; with pendingRecording null, a later USER stop always refreshes.
     */
    void discardRecording() {
        pendingRecording = null;
        if (recordingState != RecordingState.IDLE) {
            final Context context = getActivity();
            if (context != null) {
                recordButton.setClickable(false);
                final String action = "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_DISCARD";
                final Intent discardRecordingIntent = SoundProcessingService.actionIntent(context,
                        action);
                context.startService(discardRecordingIntent);
            }
        }
    }

    /**
     * Clears pendingSave first; stopRecording sets it again after this call returns.
     */
    void pauseRecording() {
        pendingSave = false;
        if (recordingState == RecordingState.RECORDING) {
            final Context context = getActivity();
            if (context != null) {
                recordButton.setClickable(false);
                final String action = "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_PAUSE";
                final Intent pauseRecordingIntent = SoundProcessingService.actionIntent(context, action);
                context.startService(pauseRecordingIntent);
            }
        }
    }

    /**
     * When paused, it prompts at once to save the engine's current file; if the engine or the file
     * is missing, it logs and finishes the activity. Otherwise it requests a pause and sets
     * pendingSave afterwards, because pauseRecording clears it, so onRecordingPaused opens the
     * dialog.
     */
    void stopRecording() {
        if (recordingState == RecordingState.PAUSED) {
            if (recordingEngine != null) {
                final RecordingFile recording = recordingEngine.getRecordingFormat();
                if (recording != null) {
                    saveRecording(recording);
                } else {
                    final String tag = TAG;
                    final String error = "The recording is paused and prompting for saving was " +
                            "requested, but the recording file is null.";
                    LogUtils.logWarning(tag, error);
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
            } else {
                final String tag = TAG;
                final String error = "The recording is paused and prompting for saving was " +
                        "requested but the service was not bound.";
                LogUtils.logWarning(tag, error);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        } else {
            pauseRecording();
            pendingSave = true;
        }
    }

    /**
     * True while a session is running or paused.
     */
    public boolean isActive() {
        return recordingState != RecordingState.IDLE;
    }

    /**
     * Fills the quality label once the activity and the views exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateQualityText();
    }

    /**
     * Requires the activity to implement RecordingCallback and throws otherwise. The categories
     * loader runs on the activity's loader manager, while the colour loader uses the fragment's.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof RecordingCallback)) {
            throw new RuntimeException("The Activity must implement RecorderFragmentListener");
        }
        listener = (RecordingCallback) activity;
        activity.getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
    }

    /**
     * Saved state wins over the arguments; without saved state, the arguments from newInstance
     * must be present. The service is bound and the receiver created only while the activity is
     * alive, and onStart registers that receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            starred = savedInstanceState.getBoolean(STATE_RECORDING_STARRED);
            categoryColor = savedInstanceState.getInt(STATE_RECORDING_CATEGORY_COLOR);
            categoryId = savedInstanceState.getLong(STATE_RECORDING_CATEGORY_ID);
        } else {
            final Bundle args = getArguments();
            starred = args.getBoolean(EXTRA_RECORDING_STARRED);
            categoryId = args.getLong(EXTRA_RECORDING_CATEGORY_ID);
            categoryColor = args.getInt(EXTRA_RECORDING_CATEGORY_COLOR);
        }

        recordingState = RecordingState.IDLE;
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            loadAudioSettings(activity);

            serviceConnection = new SoundEngineConnection(this);
            broadcastReceiver = new AudioFileAddedReceiver(this);
            final int flags = Context.BIND_NOT_FOREGROUND;
            activity.bindService(SoundProcessingService.baseIntent(activity), serviceConnection, flags);
        }
    }

    /**
     * Categories come sorted by category_order, and the colour query targets the current
     * categoryId; an unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
        case LOADER_CATEGORIES:
            loader = new CursorLoader(getActivity(), CategoriesContract.contentUri,
                    CategoryQuery.PROJECTION, null, null, "category_order ASC");
            break;
        case LOADER_CATEGORY_COLOR:
            final Uri categoryUri = CategoriesContract.categoryUri(Long.toString(categoryId));
            loader = new CursorLoader(getActivity(), categoryUri,
                    CategoryColorQuery.PROJECTION, null, null, null);
            break;
        default:
            LogUtils.logWarning(TAG, "Unknown loader id: " + id);
            break;
        }
        return loader;
    }

    /**
     * Exactly one of the star and unstar items is visible, chosen by the current flag.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_record, menu);
        menu.findItem(R.id.action_star).setVisible(!starred);
        menu.findItem(R.id.action_unstar).setVisible(starred);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Detaches every listener from the engine before unbinding, so no callback reaches a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recordingEngine != null) {
            recordingEngine.setRecordingListener(null);
            recordingEngine.setWaveformListener(null);
            recordingEngine.setDataListener(null);
        }
        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
        }
    }

    /**
     * Nulls the host so that the dialog listeners and callbacks skip refreshes after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Casts the raw loader result to a Cursor; both loaders created here produce cursors.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Closes the merged cursor when the categories loader is reset; the colour loader's cursor was
     * already closed on load.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == LOADER_CATEGORIES &&
                categoryCursor != null) {
            categoryCursor.close();
        }
    }

    /**
     * Star and unstar change the flag through setStarred, which also sends it to a running
     * session; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        switch (item.getItemId()) {
        case R.id.action_star:
            Analytics.logMenuClick("Star");
            setStarred(true);
            break;
        case R.id.action_unstar:
            Analytics.logMenuClick("Unstar");
            setStarred(false);
            break;
        default:
            wasHandled = super.onOptionsItemSelected(item);
        }
        return wasHandled;
    }

    /**
     * Writes the same three values that onCreate reads back under the state keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RECORDING_STARRED, starred);
        outState.putLong(STATE_RECORDING_CATEGORY_ID, categoryId);
        outState.putInt(STATE_RECORDING_CATEGORY_COLOR, categoryColor);
    }

    /**
     * Re-registers the state listener, which can be cleared while stopped, and re-enables the
     * record button in case a request was pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(broadcastReceiver, broadcastReceiver.filter);

        resumed = true;
        started = true;

        if (recordingEngine != null) {
            recordingEngine.setRecordingListener(stateListener);
        }

        recordButton.setClickable(true);
    }

    /**
     * Clears started, so the engine stops allowing tags and onTagAdded shows no dialog while the
     * screen is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        started = false;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(broadcastReceiver);

        resumed = false;
    }
}
