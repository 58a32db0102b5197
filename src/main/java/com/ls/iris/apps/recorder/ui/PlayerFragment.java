/*
 * Shows one recording and controls its playback. onCreate takes the recording's provider URI and
 * starts a cursor loader for its row; handleCursor reads the row, sets the audio URI through
 * setMediaUri and playUri, then showLoadedMedia starts a second loader for tag positions and a
 * waveform task for local files. Remote audio goes through Google Drive authorization
 * (fetchRemoteMedia) before LoadMetadataTask runs. Playback commands go to MediaPlaybackService as
 * static calls, while state comes back through local broadcast receivers, a bound service
 * connection and a progress handler, all built with this fragment. Registrations pair across the
 * lifecycle: onAttach with onDetach, onCreate with onDestroy, and onStart with onStop.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.audio.MediaPlaybackService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.TagsContract;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.sync.GoogleDriveAuthenticator;
import com.ls.iris.apps.recorder.sync.PinStatus;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.sync.SyncStatusService;
import com.ls.iris.apps.recorder.ui.dialog.AddTagDialogFragment;
import com.ls.iris.apps.recorder.ui.dialog.DeleteFileDialogFragment;
import com.ls.iris.apps.recorder.ui.dialog.RenameDialogFragment;
import com.ls.iris.apps.recorder.ui.view.MediaButton;
import com.ls.iris.apps.recorder.ui.view.MediaButtonState;
import com.ls.iris.apps.recorder.ui.view.MultiColorProgressBar;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.RecordLibraryHelper;
import com.ls.iris.apps.recorder.utils.UpgradeHelper;
import com.ls.iris.common.audio.PlaybackBinder;
import com.ls.iris.common.audio.PlaybackState;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.NetworkUtils;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.view.WaveformView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

/**
 * Loader callbacks are raw: id 2 loads the recording row and id 1 loads its tag positions, and
 * onLoadFinished casts every result to a Cursor.
 */
public final class PlayerFragment extends BaseRecordFragment
        implements LoaderManager.LoaderCallbacks {

    final static String TAG = LogUtils.getTag(PlayerFragment.class);

    /**
     * Bundle key used in both the creation arguments and the saved state; onCreate prefers the
     * saved state when it has the key.
     */
    private static final String ARG_MEDIA_URI = "PlayerFragment.extras.MEDIA_URI";
    /**
     * onActivityResult handles this request code: RESULT_OK retries the remote fetch, and any
     * other result shows the authorization failure text.
     */
    private static final int REQUEST_AUTH = 1;

    /**
     * Provider URI of the recording row, which is not the audio source held in currentUri;
     * onCreate throws if it is missing, so later code may assume it is set.
     */
    private Uri mediaUri;
    private String title;
    /**
     * Chooses which of the star and unstar menu items is visible.
     */
    private boolean starred;
    /**
     * Zero means no category colour, and applyColors then keeps the uncategorized colours set in
     * bindViews.
     */
    private int categoryColor;
    private String categoryName;
    /**
     * Stays 0 until the recording row loads; the share item stays hidden while it is 0, and the
     * tags loader queries by this id.
     */
    private long recordingId;

    /**
     * Held after loading so onPrepareOptionsMenu can read the pin status (column 5) and sync
     * status (column 6); it is closed and cleared on loader reset.
     */
    private Cursor recordingCursor;
    /**
     * Its row count sets the free tag limit and the number in each new tag's default label; while
     * it is null, onTagAddClicked does nothing.
     */
    private Cursor tagsCursor;

    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private Button tagAddButton;

    /**
     * Sent with currentUri on every play and playFrom call to the playback service.
     */
    @Nullable
    HashMap<String, String> sourceHeaders;
    /**
     * Audio source parsed from the recording row; setMediaUri changes it only when the new value
     * differs, and its "file" scheme decides local or remote handling throughout.
     */
    @Nullable
    Uri currentUri;

    MediaButton playButton;
    MultiColorProgressBar progressBar;
    WaveformView waveform;
    private TextView categoryNameView;
    ProgressBar loadingBar;

    /**
     * The three task fields are kept so their status can be checked before restarting and so they
     * can be cancelled in enableUi and onDestroy.
     */
    private WaveformLoadTask waveformTask;
    private AuthoriseGoogleDriveTask connectionTask;
    private LoadMetadataTask loadTask;

    /**
     * Containing activity cast in onAttach; it receives the title and is cleared in onDestroy,
     * after which loadRecording does nothing.
     */
    private StringCallback host;
    /**
     * When it is null or not authenticated, a non-file URI goes through fetchRemoteMedia instead
     * of straight to metadata loading.
     */
    @Nullable
    GoogleDriveAuthenticator syncHelper;
    /**
     * seekTo does nothing while this is null.
     */
    PlaybackBinder progressListener;
    private LocalBroadcastManager localBroadcastManager;

    private final PlayerServiceConnection serviceConnection = new PlayerServiceConnection(this);
    final ProgressHandler progressHandler = new ProgressHandler(this);
    private final AudioFileReceiver playbackReceiver = new AudioFileReceiver(this);
    private final PlaybackStateReceiver audioStateReceiver = new PlaybackStateReceiver(this);

    /**
     * When true, onStop and onDestroy pause the service regardless of playerState.
     */
    private boolean stopOnDestroy = false;
    /**
     * Starts IDLE; setMediaUri, playAt, onTagAddClicked and onStop branch on it.
     */
    PlaybackState playerState = PlaybackState.IDLE;
    /**
     * Set by showLoadedMedia; until then position updates leave the play button time and waveform
     * alone but still update the skip buttons.
     */
    boolean ready;
    /**
     * Attached to the retry button in showNoConnection; it re-resolves the audio and re-queries
     * the recording row.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadMedia();
        }
    };

    /**
     * onAttach registers it on the tags content URI with descendants, so any tag change restarts
     * the tags loader; the Handler ties callbacks to the looper of the thread that constructs the
     * fragment.
     */
    private final ContentObserver mediaObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reloadTags();
        }
    };
    /**
     * onCreate registers it for the set-data-source-failed action and onDestroy unregisters it.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The failure broadcast carries the serialized exception under the extra key
            // "EXTRA_EXCEPTION".
            handleError((Exception) intent.getSerializableExtra("EXTRA_EXCEPTION"));
        }
    };
    /**
     * Recording length in milliseconds from column 1; it sets the waveform maximum, the play
     * button's seconds and where the forward button hides.
     */
    int duration;

    /**
     * Copies the extras so the caller's bundle is not changed; with null extras the arguments hold
     * only the URI. Extras may carry the category name and colour that onViewCreated reads.
     */
    static PlayerFragment newInstance(Uri mediaUri, Bundle extras) {
        Bundle arguments = extras == null ? new Bundle() : new Bundle(extras);
        arguments.putParcelable(ARG_MEDIA_URI, mediaUri);
        PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The recording's actions leave the menu while the tags drawer is open.
     */
    void setTagsDrawerOpen(boolean open) {
        // onPrepareOptionsMenu reads this flag back through isHideActions.
        setHideActions(open);
    }

    /**
     * A colour of 0 leaves the uncategorized background and wave colours in place; any other
     * colour becomes the background and the wave and axis use the filter colour.
     */
    private void applyColors(int color, @NonNull Resources resources) {
        if (color != 0) {
            waveform.setBackgroundColor(color);
            waveform.setWaveColor(resources.getColor(R.color.wave_filter_color));
            waveform.setAxisColor(resources.getColor(R.color.wave_filter_color));
        }
    }

    /**
     * Runs after the row loads (handleCursor) and again from onViewCreated when the audio URI was
     * already resolved. It pushes title, duration and category to the views, marks the fragment
     * ready and restarts the tags loader, so a new recordingId is queried.
     */
    private void showLoadedMedia(@NonNull Activity activity) {
        host.onTitleLoaded(title);
        waveform.setMax(duration);
        waveform.setPlayPositionVisible(true);
        applyColors(categoryColor, ObjectUtils.requireNonNull(activity.getResources()));
        if (categoryName != null) {
            categoryNameView.setText(categoryName);
        }
        categoryNameView.setVisibility(View.VISIBLE);
        ready = true;
        getLoaderManager().restartLoader(1, null, this);
        // A waveform task that is pending or running is not started again; only a null or finished
        // task allows a new load.
        if (waveformTask == null || waveformTask.getStatus() == AsyncTask.Status.FINISHED) {
            // The sample count depends on the view width, so before first layout (width 0) the
            // load waits for a layout change, and the listener removes itself so it fires only
            // once.
            if (waveform.getWidth() > 0) {
                loadWaveform();
            } else {
                waveform.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        loadWaveform();
                        waveform.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
        // Milliseconds become whole seconds by truncation, e.g. 65400 ms gives 65.
        playButton.setDuration((int) TimeUnit.MILLISECONDS.toSeconds((long) duration));
        activity.invalidateOptionsMenu();
    }

    /**
     * Reloading the same row yields an equal URI and leaves playback alone; a different URI first
     * pauses any playback that is not idle, then resolves the new source.
     */
    private void setMediaUri(@NonNull Uri uri) {
        if (!uri.equals(currentUri)) {
            if (playerState != PlaybackState.IDLE) {
                pausePlayback();
            }
            currentUri = uri;
            playUri(uri);
        }
    }

    /**
     * Runs on the thread pool, so it never queues behind waveform loads on the serial executor.
     */
    private void loadMetadata(@NonNull Uri uri, @Nullable String authToken) {
        loadTask = new LoadMetadataTask(this, uri, authToken);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns false when there is no fragment manager or the title has not loaded yet, so the menu
     * reports the item as unhandled.
     */
    private boolean renameRecording(MenuItem item) {
        String title = this.title;
        FragmentManager fragmentManager = getFragmentManager();
        boolean isActionPerformed = false;
        if (fragmentManager != null && title != null) {
            RenameDialogFragment.newInstance(recordingId, title).show(fragmentManager, "TAG_DIALOG_RECORDING_RENAME");
            isActionPerformed = true;
        }
        return isActionPerformed;
    }

    /**
     * A non-file URI starts the progress bar and, unless the Drive helper exists and is
     * authenticated, is routed to authorization instead. Otherwise, for local and remote URIs
     * alike, metadata loads with the helper's token, or with null when no helper exists.
     */
    private void playUri(@NonNull Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            progressBar.start();
            if (syncHelper == null || !syncHelper.isAuthenticated()) {
                fetchRemoteMedia();
                return;
            }
        }
        loadMetadata(uri, syncHelper == null ? null : syncHelper.getAuthToken());
    }

    /**
     * Every control starts disabled or hidden, with uncategorized colours, until loading and
     * playback state enable them.
     */
    private void bindViews(View view) {
        playButton = (MediaButton) view.findViewById(R.id.fragment_player_mediabutton_play);
        playButton.setOnClickListener(new MediaControlsClickListener(this));
        playButton.setEnabled(false);
        playButton.setDurationSuffix(null);
        tagAddButton = (Button) view.findViewById(R.id.fragment_player_button_tag_add);
        tagAddButton.setVisibility(View.INVISIBLE);
        tagAddButton.setOnClickListener(new MediaControlsClickListener(this));
        waveform = (WaveformView) view.findViewById(R.id.fragment_player_waveform_visualizer);
        waveform.setEnabled(false);
        waveform.setValue(0);
        waveform.setOnSeekListener(new WaveformSeekListener(this));
        waveform.setWaveColor(getResources().getColor(R.color.wave_filter_color_uncategorized));
        waveform.setAxisColor(getResources().getColor(R.color.wave_filter_color_uncategorized));
        waveform.setBackgroundColor(getResources().getColor(R.color.bg_record_uncategorized));
        loadingBar = (ProgressBar) view.findViewById(R.id.fragment_player_progressbar_waveform_loading);
        loadingBar.setVisibility(View.INVISIBLE);
        categoryNameView = (TextView) view.findViewById(R.id.fragment_player_textview_category_name);
        categoryNameView.setVisibility(View.INVISIBLE);
        rewindButton = (ImageButton) view.findViewById(R.id.fragment_player_imagebutton_rewind);
        rewindButton.setVisibility(View.INVISIBLE);
        rewindButton.setOnClickListener(new MediaControlsClickListener(this));
        forwardButton = (ImageButton) view.findViewById(R.id.fragment_player_imagebutton_forward);
        forwardButton.setVisibility(View.INVISIBLE);
        forwardButton.setOnClickListener(new MediaControlsClickListener(this));
        progressBar = (MultiColorProgressBar) view.findViewById(android.R.id.progress);
    }

    /**
     * Stops the playback service first, even when the title is missing and no dialog appears.
     */
    private boolean deleteRecording(MenuItem item) {
        stopService();
        String title = this.title;
        boolean isActionPerformed = false;
        if (title == null) {
            // The title is set only in handleCursor, so a null title means the row has not loaded
            // yet.
            LogUtils.logWarning(TAG, "mTitle is not initizlied. Delete clicked before onLoadFinished()?");
        } else {
            DeleteFileDialogFragment.newInstance(recordingId, title).show(getFragmentManager(), "TAG_DIALOG_RECORDING_DELETE");
            isActionPerformed = true;
        }
        return isActionPerformed;
    }

    /**
     * Reports the item as handled even when there is no activity to start the service with.
     */
    private boolean keepOnDevice(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.startSaveToDevice(activity, recordingId);
        }
        return true;
    }

    /**
     * Position is in milliseconds; the skip buttons update even before ready.
     */
    void updatePlaybackPosition(int position) {
        if (ready) {
            playButton.setTime(TimeUnit.MILLISECONDS.toSeconds((long) position));
            waveform.setValueAnimated(position);
        }
        updateNavigationButtons(position);
    }

    /**
     * Animates only when the visibility actually changes, so repeated calls with the same value do
     * not restart an animation.
     */
    private void showTagAddButton(boolean show) {
        Activity activity = getActivity();
        if (show) {
            if (tagAddButton.getVisibility() != View.VISIBLE) {
                tagAddButton.setVisibility(View.VISIBLE);
                if (activity != null) {
                    tagAddButton.startAnimation(AnimationUtils.makeInAnimation(activity, false));
                }
            }
        } else if (tagAddButton.getVisibility() == View.VISIBLE) {
            tagAddButton.setVisibility(View.INVISIBLE);
            if (activity != null) {
                tagAddButton.startAnimation(AnimationUtils.makeOutAnimation(getActivity(), true));
            }
        }
    }

    private boolean doNotKeepOnDevice(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.startUnsaveFromDevice(activity, recordingId);
        }
        return true;
    }

    // Forward and rewind are hidden within 5 seconds of the end and the start respectively.
    private void updateNavigationButtons(int position) {
        // With duration 60000 and position 56000, 4000 ms remain, which is 5000 or less, so
        // forward hides. Rewind changes only when its visibility differs, e.g. position 3000 hides
        // it if shown.
        if (duration - position <= 5000L) {
            forwardButton.setVisibility(View.INVISIBLE);
        } else if (duration - position > 5000L) {
            forwardButton.setVisibility(View.VISIBLE);
        }
        if (((long) position) < 5000 && rewindButton.getVisibility() == View.VISIBLE) {
            rewindButton.setVisibility(View.INVISIBLE);
        } else if (((long) position) >= 5000 && rewindButton.getVisibility() != View.VISIBLE) {
            rewindButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean starRecording(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.startSetStarred(activity, recordingId, true);
        }
        return true;
    }

    private boolean unstarRecording(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.startSetStarred(activity, recordingId, false);
        }
        return true;
    }

    /**
     * Shares only this recording's id, as a one-element array.
     */
    private void shareRecording(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            RecordLibraryHelper.shareRecordings(activity, new long[]{recordingId});
        }
    }

    /**
     * BIND_NOT_FOREGROUND keeps this binding from raising the service's scheduling priority to
     * foreground level; onAttach, onStart, enableUi and onPlaybackPaused all bind through the same
     * connection.
     */
    private void bindPlaybackService() {
        Context activity = getActivity();
        if (activity != null) {
            activity.bindService(new Intent(activity, MediaPlaybackService.class),
                    serviceConnection, Context.BIND_NOT_FOREGROUND);
        }
    }

    private void unbindPlaybackService() {
        Context activity = getActivity();
        if (activity != null) {
            activity.unbindService(serviceConnection);
        }
    }

    /**
     * Requires both mediaUri and host. The first call creates loader 2 and later calls restart it,
     * so a retry queries the row again.
     */
    void loadRecording() {
        if (mediaUri != null && host != null) {
            LoaderManager loaderManager = getLoaderManager();
            if (loaderManager.getLoader(2) == null) {
                loaderManager.initLoader(2, null, this);
            } else {
                loaderManager.restartLoader(2, null, this);
            }
        }
    }

    /**
     * Without a network the no-connection panel shows; otherwise an authorization task starts
     * unless one is already running.
     */
    private void fetchRemoteMedia() {
        Context activity = getActivity();
        if (activity != null) {
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                showNoConnection(activity.getText(R.string.Internet_connection_is_required));
            } else if (connectionTask == null || connectionTask.getStatus() != AsyncTask.Status.RUNNING) {
                connectionTask = new AuthoriseGoogleDriveTask(this);
                connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Only local files get a waveform, sampled at twice the view width (540 px gives 1080).
     * currentUri must be set, which both callers of showLoadedMedia ensure.
     */
    final void loadWaveform() {
        if ("file".equals(currentUri.getScheme())) {
            waveformTask = new WaveformLoadTask(this, 2 * waveform.getWidth());
            waveformTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new File(currentUri.getPath()));
        }
    }

    private void stopService() {
        Activity activity = getActivity();
        if (activity != null) {
            MediaPlaybackService.stop(activity);
        }
    }

    final void disableControls() {
        playButton.setEnabled(false);
        waveform.setEnabled(false);
    }

    /**
     * Called by the content observer and from showLoadedMedia.
     */
    final void reloadTags() {
        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Does nothing until an activity exists and the audio URI is resolved; resume passes -1 as the
     * position.
     */
    void playFromPosition(int position) {
        Activity activity = getActivity();
        Uri currentUri = this.currentUri;
        if (activity != null && currentUri != null) {
            MediaPlaybackService.playFrom(activity, currentUri, sourceHeaders, position);
        }
    }

    /**
     * Updates the UI right away instead of waiting for the next progress tick.
     */
    void seekTo(long position) {
        if (progressListener != null) {
            progressListener.seek((int) position);
            updatePlaybackPosition((int) position);
        }
    }

    /**
     * Loader 1 collects column 0 of each row as a tag position. Loader 2 reads the row as: 0 id, 1
     * duration, 2 starred, 3 title, 4 audio URI, 7 category colour, 8 category name. A null or
     * empty result finishes the activity.
     */
    public void handleCursor(Loader<Cursor> loader, @Nullable Cursor cursor) {
        Activity activity = getActivity();
        if (activity != null) {
            boolean isStarred;
            switch (loader.getId()) {
                case 1:
                    if (cursor != null) {
                        tagsCursor = cursor;
                        List<Long> tags = new ArrayList<>(cursor.getCount());
                        // On an empty cursor moveToFirst leaves it after the last row, so the loop
                        // adds nothing and the waveform gets an empty list.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            tags.add(cursor.getLong(0));
                            cursor.moveToNext();
                        }
                        waveform.setTags(tags);
                        waveform.invalidate();
                        return;
                    }
                    return;
                case 2:
                    if (cursor == null || cursor.getCount() == 0) {
                        activity.finish();
                        return;
                    } else {
                        this.recordingCursor = cursor;
                        if (this.recordingCursor.moveToFirst()) {
                            recordingId = this.recordingCursor.getLong(0);
                            this.title = this.recordingCursor.getString(3);
                            this.duration = this.recordingCursor.getInt(1);
                            // Any positive value counts as starred.
                            if (this.recordingCursor.getInt(2) > 0) {
                                isStarred = true;
                            } else {
                                isStarred = false;
                            }
                            this.starred = isStarred;
                            this.categoryName = this.recordingCursor.getString(8);
                            this.categoryColor = this.recordingCursor.getInt(7);
                            // The audio source must be resolved before showLoadedMedia, since
                            // loadWaveform reads currentUri.
                            setMediaUri(ObjectUtils.requireNonNull(Uri.parse(this.recordingCursor.getString(4))));
                            activity.invalidateOptionsMenu();
                            showLoadedMedia(activity);
                            return;
                        }
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Up to three tags are free: with three or more and the tags feature locked, an upgrade dialog
     * appears instead. A new tag sits at the waveform's current value and is labelled with count +
     * 1, so two existing tags give number 3. The button stays unclickable until onResume.
     */
    void onTagAddClicked(View view) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && tagsCursor != null) {
            if (tagsCursor.getCount() >= 3 && !PromoHelper.requireInstance().isFeatureUnlocked(PromoFeature.FEATURE_TAGS)) {
                Analytics.logTagLimitReached();
                UpgradeHelper.showResourceDialog(activity, R.string.full_version_required, R.string.full_version_allows_you_to_set_more_than_3_labels_Would_you_like_to_buy);
                return;
            }
            tagAddButton.setClickable(false);
            Tag tag = new Tag(waveform.getValue());
            tag.setLabel(activity.getString(R.string.tag_0_, Integer.valueOf(tagsCursor.getCount() + 1)));
            AudioManagementService.startTagAdd(activity, String.valueOf(recordingId), tag.getLabel(), tag.getTime());
            stopService();
            // The tag is already requested from the service above, and playback is stopped before
            // the dialog opens.
            AddTagDialogFragment.newInstance(getActivity().getFragmentManager(), "TAG_DIALOG_ADD_TAG", recordingId, tag);
            // Unless playback is running, the add button hides after a tag is added.
            if (playerState != PlaybackState.STARTED) {
                showTagAddButton(false);
            }
        }
    }

    /**
     * Swaps the media controls for the no-connection panel with the given message and a retry
     * button; showMediaButtons reverses this.
     */
    void showNoConnection(CharSequence text) {
        View view = getView();
        if (view != null) {
            View viewById = view.findViewById(R.id.fragment_player_viewgroup_mediaButtonHolder);
            viewById.setVisibility(View.INVISIBLE);
            viewById = view.findViewById(R.id.fragment_player_viewgroup_no_connection);
            ((TextView) viewById.findViewById(R.id.fragment_player_textview_no_connection_message)).setText(text);
            viewById.setVisibility(View.VISIBLE);
            viewById.setClickable(true);
            viewById.findViewById(R.id.fragment_player_button_retry)
                    .setOnClickListener(retryClickListener);
        }
    }

    /**
     * Always stops the progress bar and disables controls first. Order matters:
     * HttpResponseException and FileNotFoundException both extend IOException, so they must be
     * tested before the IOException branch. Other exception types get no message.
     */
    void handleError(Exception exception) {
        progressBar.stop();
        disableControls();
        Activity activity = getActivity();
        if (activity != null) {
            if (exception instanceof PlayerException) {
                showNoConnection(ObjectUtils.requireNonNull(activity.getText(R.string.Internet_connection_is_required)));
            } else if (exception instanceof HttpResponseException) {
                HttpResponseException httpResponseException = (HttpResponseException) exception;
                CharSequence text;
                // HTTP 403 gets the file-unavailable text; every other status logs and shows the
                // server error.
                if (httpResponseException.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                    text = activity.getText(R.string.Google_Drive_error_The_file_is_unavailable_at_this_time);
                } else {
                    LogUtils.logWarning(TAG, "onSetDataSourceError(): " + exception);
                    text = activity.getText(R.string.Server_error);
                }
                showNoConnection(text);
            } else if (exception instanceof FileNotFoundException) {
                LogUtils.logWarning(TAG, "onSetDataSourceError(): " + exception);
                Context applicationContext = activity.getApplicationContext();
                CharSequence string;
                // A local file reads as corrupted or missing. Remote media reads as deleted, and
                // an exception message equal to "404" also clears the recording's sync status;
                // both paths end by closing the activity.
                if ("file".equals(currentUri.getScheme())) {
                    string = applicationContext.getText(R.string.file_is_corrupted_or_missing);
                } else {
                    string = applicationContext.getString(R.string._s_was_deleted_from_the_server, title);
                    if (exception.getMessage().equals(Integer.toString(HttpStatus.SC_NOT_FOUND)) && mediaUri != null) {
                        SyncStatusService.requestClearRecordingSyncStatus(applicationContext, mediaUri);
                    }
                }
                Toast.makeText(applicationContext, string, Toast.LENGTH_LONG).show();
                activity.finish();
            } else if (exception instanceof IOException) {
                LogUtils.logWarning(TAG, "onSetDataSourceError(): " + exception);
                int messageId;
                // Other I/O failures keep the screen open and show a retryable message, local or
                // connection-related depending on the scheme.
                if ("file".equals(currentUri.getScheme())) {
                    messageId = R.string.file_is_corrupted_or_missing;
                } else {
                    messageId = R.string.Failed_to_connect_to_the_server;
                }
                showErrorText(messageId);
            }
        }
    }

    /**
     * While playing, seek in place; otherwise ask the service to play from that point.
     */
    void playAt(int milliseconds) {
        if (playerState == PlaybackState.STARTED) {
            seekTo((long) milliseconds);
        } else {
            playFromPosition(milliseconds);
        }
    }

    /**
     * Re-resolves the audio when known and always re-queries the recording row.
     */
    void reloadMedia() {
        if (currentUri != null) {
            playUri(currentUri);
        }
        loadRecording();
    }

    void showErrorText(int resId) {
        Activity activity = getActivity();
        if (activity != null) {
            showNoConnection(activity.getText(resId));
        }
    }

    void setStopOnDestroy(boolean stopOnDestroy) {
        this.stopOnDestroy = stopOnDestroy;
    }

    /**
     * Resets the waveform to the start before asking the service to play from the beginning.
     */
    void playCurrent() {
        Activity activity = getActivity();
        if (activity != null) {
            Uri currentUri = this.currentUri;
            if (currentUri != null) {
                waveform.setValueAnimated(0);
                MediaPlaybackService.play(activity, currentUri, sourceHeaders);
            }
        }
    }

    void pausePlayback() {
        Activity activity = getActivity();
        if (activity != null) {
            MediaPlaybackService.pause(activity);
        }
    }

    void play() {
        playCurrent();
    }

    void resume() {
        playFromPosition(-1);
    }

    void stopPlayback() {
        stopService();
    }

    /**
     * Play and tag buttons are enabled only when neither the metadata task nor the authorization
     * task is still pending or running; e.g. a running metadata task leaves both disabled.
     */
    void resetUi() {
        boolean enabled = false;
        boolean connecting = true;
        playButton.setTime(0);
        waveform.setValue(0);
        boolean loading = (this.loadTask == null || this.loadTask.getStatus() == AsyncTask.Status.FINISHED) ? false : true;
        if (this.connectionTask == null || this.connectionTask.getStatus() == AsyncTask.Status.FINISHED) {
            connecting = false;
        }
        playButton.setEnabled(!loading && !connecting);
        Button button = tagAddButton;
        if (!loading && !connecting) {
            enabled = true;
        }
        button.setEnabled(enabled);
        playButton.setClickable(true);
        playButton.setState(MediaButtonState.INITIAL);
    }

    /**
     * Used while playback prepares: progress shows and the controls cannot be used.
     */
    void disableUi() {
        progressBar.start();
        waveform.setValue(0);
        playButton.setEnabled(false);
        tagAddButton.setEnabled(false);
        playButton.setClickable(false);
        playButton.setState(MediaButtonState.INITIAL);
    }

    void onPlaybackCompleted() {
    }

    /**
     * Once playback is ready, any authorization or metadata task still outstanding is cancelled.
     * The progress timer restarts only while the fragment is attached.
     */
    void enableUi() {
        if (getActivity() != null) {
            if (connectionTask != null && connectionTask.getStatus() != AsyncTask.Status.FINISHED) {
                connectionTask.cancel(true);
            }
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
            progressBar.stop();
            playButton.setEnabled(true);
            playButton.setClickable(true);
            playButton.setState(MediaButtonState.RUNNING);
            tagAddButton.setEnabled(true);
            showMediaButtons();
            bindPlaybackService();
            waveform.setEnabled(true);
            showTagAddButton(true);
            if (!isDetached()) {
                progressHandler.restartTimer();
            }
        }
    }

    /**
     * Same as enableUi except for the paused button state and no task cancellation.
     */
    void onPlaybackPaused() {
        progressBar.stop();
        playButton.setEnabled(true);
        playButton.setState(MediaButtonState.PAUSED);
        showMediaButtons();
        bindPlaybackService();
        waveform.setEnabled(true);
        showTagAddButton(true);
        if (!isDetached()) {
            progressHandler.restartTimer();
        }
    }

    void showInitialState() {
        playButton.setState(MediaButtonState.INITIAL);
        showTagAddButton(false);
    }

    void showMediaButtons() {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.fragment_player_viewgroup_mediaButtonHolder)
                    .setVisibility(View.VISIBLE);
            view.findViewById(R.id.fragment_player_viewgroup_no_connection)
                    .setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_AUTH:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        fetchRemoteMedia();
                        return;
                    default:
                        showErrorText(R.string.Failed_to_authorise);
                        return;
                }
            default:
                return;
        }
    }

    /**
     * The activity must implement StringCallback or the cast throws. The observer and service
     * binding made here are undone in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.host = (StringCallback) activity;
        activity.getContentResolver().registerContentObserver(TagsContract.contentUri, true, mediaObserver);
        bindPlaybackService();
    }

    /**
     * Receivers registered here are unregistered in onDestroy. loadRecording needs host, which
     * onAttach has set before this runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(this.playbackReceiver, playbackReceiver.createIntentFilter());
        localBroadcastManager.registerReceiver(this.audioStateReceiver, new IntentFilter("com.ls.iris.common.audio.ACTION_STATE_CHANGED"));
        localBroadcastManager.registerReceiver(this.errorReceiver, new IntentFilter("com.ls.iris.common.audio.ACTION_SET_DATA_SOURCE_FAILED"));
        Uri uri;
        if (savedInstanceState == null || !savedInstanceState.containsKey(ARG_MEDIA_URI)) {
            uri = (Uri) getArguments().getParcelable(ARG_MEDIA_URI);
        } else {
            uri = (Uri) savedInstanceState.getParcelable(ARG_MEDIA_URI);
        }
        if (uri == null) {
            throw new RuntimeException("mMediaUri should not be null");
        }
        this.mediaUri = uri;
        loadRecording();
    }

    /**
     * Returns null when the activity is gone or finishing. Loader 1 sorts tags by position; loader
     * 2 needs a recording id inside mediaUri and throws otherwise.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            LogUtils.logWarning(TAG, "We have no active activity. Skipping loader creation.");
            return null;
        }
        switch (id) {
            case 1:
                return new CursorLoader(activity, RecordingsContract.recordingTagsUri(String.valueOf(this.recordingId)),
                        PositionProjection.POSITION_PROJECTION, null, null, "position ASC");
            case 2:
                if (this.mediaUri == null) {
                    throw new IllegalStateException("mMediaUri is not initialized");
                }
                String recordingIdFromUri = RecordingsContract.recordingIdFromUri(this.mediaUri);
                if (recordingIdFromUri == null) {
                    throw new IllegalArgumentException("No id in mediaUri");
                }
                return new CursorLoader(activity, RecordingsContract.recordingWithCategoriesUri(recordingIdFromUri),
                        RecordingProjection.RECORDING_PROJECTION, null, null, "recording_date_added DESC");
            default:
                LogUtils.logWarning(TAG, "Unknown loader ID: " + id);
                return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_player, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        bindViews(ObjectUtils.requireNonNull(view));
        return view;
    }

    /**
     * Cancels every task, drops the receivers, pauses playback only when stopOnDestroy is set, and
     * clears host so later loadRecording calls do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (waveformTask != null) {
            waveformTask.cancel(true);
        }
        if (connectionTask != null) {
            connectionTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        localBroadcastManager.unregisterReceiver(this.audioStateReceiver);
        localBroadcastManager.unregisterReceiver(this.playbackReceiver);
        localBroadcastManager.unregisterReceiver(this.errorReceiver);
        Activity activity = getActivity();
        if (!(activity == null || !this.stopOnDestroy)) {
            MediaPlaybackService.pause(activity);
        }
        this.host = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reverses the registration and binding made in onAttach.
        getActivity().getContentResolver().unregisterContentObserver(this.mediaObserver);
        unbindPlaybackService();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleCursor(loader, (Cursor) data);
    }

    /**
     * Closes the cursor kept from the reset loader; clearing recordingCursor makes
     * onPrepareOptionsMenu skip the keep-on-device items.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 1:
                if (this.tagsCursor != null) {
                    this.tagsCursor.close();
                    return;
                }
                return;
            case 2:
                if (this.recordingCursor != null) {
                    this.recordingCursor.close();
                    this.recordingCursor = null;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Each handler's result is returned as handled; unknown items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_keep_on_device:
                Analytics.logMenuClick("Keep on device");
                handled = keepOnDevice(item);
                break;
            case R.id.action_do_not_keep_on_device:
                Analytics.logMenuClick("Do not keep on device");
                handled = doNotKeepOnDevice(item);
                break;
            case R.id.action_star:
                Analytics.logMenuClick("Star");
                handled = starRecording(item);
                break;
            case R.id.action_unstar:
                Analytics.logMenuClick("Unstar");
                handled = unstarRecording(item);
                break;
            case R.id.action_delete:
                Analytics.logMenuClick("Delete");
                handled = deleteRecording(item);
                break;
            case R.id.action_rename:
                Analytics.logMenuClick("Rename");
                handled = renameRecording(item);
                break;
            case R.id.action_share:
                shareRecording(item);
                Analytics.logMenuClick("Share");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Actions hide while isHideActions is set. Share needs a local file and a loaded id.
     * Keep-on-device items are only ever made visible here, and only with a loaded row and active
     * sync.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean isLocal = true;
        boolean isSynced = false;
        super.onPrepareOptionsMenu(menu);
        Activity activity = getActivity();
        if (activity != null) {
            boolean isHideActions = isHideActions();
            menu.findItem(R.id.action_star).setVisible(!isHideActions && !this.starred);
            menu.findItem(R.id.action_star).setVisible(!isHideActions && !this.starred);
            menu.findItem(R.id.action_unstar).setVisible(!isHideActions && this.starred);
            menu.findItem(R.id.action_rename).setVisible(!isHideActions);
            menu.findItem(R.id.action_delete).setVisible(!isHideActions);
            if (this.currentUri == null || !"file".equals(this.currentUri.getScheme())) {
                isLocal = false;
            }
            menu.findItem(R.id.action_share).setVisible(isLocal && !isHideActions && this.recordingId != 0);
            if (this.recordingCursor != null && SyncSettings.getInstance(activity).isSyncActive()) {
                int syncStatus = this.recordingCursor.getInt(6);
                if (syncStatus == SyncStatus.SYNCED.statusCode || syncStatus == SyncStatus.NEEDS_UPDATE.statusCode) {
                    isSynced = true;
                }
                MenuItem keepOnDeviceItem = menu.findItem(R.id.action_keep_on_device);
                MenuItem doNotKeepOnDeviceItem = menu.findItem(R.id.action_do_not_keep_on_device);
                // A requested unpin shows keep, a requested pin shows do-not-keep, and a save in
                // progress shows neither. Otherwise a synced or needs-update recording shows
                // do-not-keep when local and keep when remote.
                switch (PinStatus.fromStatusCode(this.recordingCursor.getInt(5))) {
                    case DO_NOT_SAVE_REQUESTED:
                        keepOnDeviceItem.setVisible(true);
                        return;
                    case SAVE_REQUESTED:
                        doNotKeepOnDeviceItem.setVisible(true);
                        return;
                    case SAVE_IN_PROGRESS:
                        return;
                    default:
                        if (!isSynced) {
                            return;
                        }
                        if (isLocal) {
                            doNotKeepOnDeviceItem.setVisible(true);
                            return;
                        } else {
                            keepOnDeviceItem.setVisible(true);
                            return;
                        }
                }
            }
        }
    }

    /**
     * Restores the clickability that onTagAddClicked removes.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.tagAddButton.setClickable(true);
        showTagAddButton(true);
    }

    /**
     * Saves only the recording URI; onCreate restores it and reloads everything else.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_MEDIA_URI, mediaUri);
    }

    /**
     * While visible the service leaves the foreground and resends its state, so the receivers
     * catch up; the service is rebound and the progress timer restarts.
     */
    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            MediaPlaybackService.stopForegroundAction(activity);
            MediaPlaybackService.resendState(activity);
            bindPlaybackService();
            progressHandler.restartTimer();
        }
    }

    /**
     * Stops progress polling. Playback pauses when stopOnDestroy is set or the player is prepared,
     * stopped or paused; IDLE just drops foreground. Any other state keeps playing in the
     * foreground, with a PendingIntent that reopens this activity's intent.
     */
    @Override
    public void onStop() {
        super.onStop();
        progressHandler.removeMessages(1);
        progressHandler.stopTimer();
        Activity activity = getActivity();
        if (activity != null) {
            if (this.stopOnDestroy || this.playerState == PlaybackState.PREPARED || this.playerState == PlaybackState.STOPPED || this.playerState == PlaybackState.PAUSED) {
                MediaPlaybackService.pause(activity);
            } else if (this.playerState == PlaybackState.IDLE) {
                MediaPlaybackService.stopForegroundAction(activity);
            } else {
                MediaPlaybackService.startForegroundAction(activity, PendingIntent.getActivity(activity, 1, activity.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    /**
     * Category name and colour from the extras show before the row loads; a blank name leaves the
     * text unchanged but still shows the view. If the audio URI is already resolved, the loaded
     * state is reapplied to the new views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        if (extras.containsKey("com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_NAME")) {
            this.categoryName = extras.getString("com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_NAME");
            if (!(this.categoryName == null || this.categoryName.trim().isEmpty())) {
                this.categoryNameView.setText(this.categoryName);
            }
            this.categoryNameView.setVisibility(View.VISIBLE);
        }
        if (extras.containsKey("com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_COLOR")) {
            this.categoryColor = extras.getInt("com.ls.iris.apps.recorder.ui.PlayerActivity.EXTRA_CATEGORY_COLOR");
            applyColors(this.categoryColor, ObjectUtils.requireNonNull(getResources()));
        }
        if (this.currentUri != null) {
            Activity activity = getActivity();
            if (activity != null) {
                showLoadedMedia(activity);
            }
        }
    }
}
