/*
 * Android service that plays one media URI through a single MediaPlayer, driven by start-command
 * actions, with its state reported over local broadcasts. Play requests go to a single-thread
 * executor, which runs handlePlay, then trySetDataSource and openSource, then startPlayback. Each
 * state change goes through setState, which broadcasts only real transitions. The volatile mayPlay
 * flag is shared between the main thread and the executor. Stop, completion and open failure clear
 * it, and openSource checks it between blocking steps. When it is false at the end of
 * onStartCommand, the service stops itself.
 */
package com.ls.iris.common.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The base implementation of the {@link android.app.Service} that provides media
 * playback functionality.
 */
abstract public class MediaPlaybackServiceBase extends Service {

	MediaPlayer player;
	private AudioManager audioManager;
	private AudioFocusListener focusListener;

	/**
	 * Starts at IDLE and is written only through setState, except in onCreate.
	 */
	private PlaybackState state = PlaybackState.IDLE;
	private ExecutorService executor;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by shutdownService; from then on, onStartCommand restarts incoming intents through the
	 * application context instead of handling them.
	 */
	private boolean stopping;
	/**
	 * Volatile because it is written on the main thread and read on the executor thread while
	 * openSource prepares the media.
	 */
	private volatile boolean mayPlay;

	/**
	 * The URI last handed to setDataSource. It is null before the first open and after a failed
	 * one, and PlaybackBinder exposes it.
	 */
	protected Uri mediaUri;
	private Map<String, String> mediaHeaders;

	/**
	 * Setting the same state twice sends no second broadcast.
	 */
	private void setState(PlaybackState state) {
		if (this.state != state) {
			this.state = state;
			broadcastState();
		}
	}

	/**
	 * A position of -1 keeps the current position, while 5000, for example, seeks to five seconds
	 * first. If focus is denied, nothing starts and the state is unchanged.
	 */
	private void startPlayback(int position) {
		if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			MediaPlayer mediaPlayer = getPlayer();
			if (position != -1) {
				mediaPlayer.seekTo(position);
			}
			mediaPlayer.start();

			markStarted();
		}
	}

	private final BroadcastReceiver resendReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			broadcastState();
		}

	};

	/**
	 * Setting mayPlay before submitting keeps the check at the end of onStartCommand from shutting
	 * the service down while the task is pending.
	 */
	private void dispatchIntent(Intent intent) {
		mayPlay = true;
		executor.submit(new IntentTask(this, intent));
	}

	private void openSource(Uri uri, Map<String, String> headers) throws IOException {
		// The same URI with equal headers, or both sets of headers null, skips reopening, so the
		// prepared player is reused.
		if (uri.equals(mediaUri) && ((headers == null && mediaHeaders == null) || (headers != null && headers.equals(mediaHeaders)))) {
			return;
		}

		final MediaPlayer mediaPlayer = getPlayer();
		if (mediaUri != null) {
			// previously setDataSource() has been called
			mediaPlayer.stop();
			mediaPlayer.reset();
			setState(PlaybackState.STOPPED);
		}

		// Rechecked after each blocking step: if a stop arrived meanwhile, the method returns
		// early, and handlePlay then sees mayPlay false and does not start.
		if (!mayPlay) {
			return;
		}
		setState(PlaybackState.PREPARING);
		// Recorded before setDataSource(), so mediaUri names the new URI until trySetDataSource
		// forgets it after a failed open.
		mediaUri = uri;
		mediaHeaders = headers;
		mediaPlayer.setDataSource(MediaPlaybackServiceBase.this, uri, headers);

		if (!mayPlay) {
			return;
		}
		mediaPlayer.prepare();

		if (!mayPlay) {
			return;
		}

		setState(PlaybackState.PREPARED);
	}

	/**
	 * Runs on the executor thread. A null URI skips opening and just starts the current source.
	 */
	void handlePlay(Intent intent) {
		Uri mediaUri = intent.getParcelableExtra("EXTRA_MEDIA_URI");

		@SuppressWarnings("unchecked")
		Map<String, String> headers = (Map<String, String>) intent.getSerializableExtra("EXTRA_MEDIA_HEADERS");

		if (mediaUri == null || trySetDataSource(mediaUri, headers)) {
			if (mayPlay) {
				int startingMillis = intent.getIntExtra("EXTRA_START_POSITION", -1);
				startPlayback(startingMillis);
			}
		}
	}

	private void handlePause() {
		final PlaybackState state = this.state;
		if (state == PlaybackState.STARTED) {
			pausePlayer();
		}
	}

	private void handleStop() {
		// Clearing the flag first makes onStartCommand stop the service after this action and
		// halts any openSource still in progress.
		mayPlay = false;
		final PlaybackState state = this.state;
		if (state == PlaybackState.PAUSED || state == PlaybackState.STARTED) {
			stopPlayer();
		}
	}

	private void handleForegroundStop() {
		stopForeground(true);
	}

	protected abstract void onForegroundStart(Intent intent);

	/**
	 * Returns true when the source is already open or was opened. On any of these exceptions, it
	 * broadcasts the failure with the exception attached.
	 */
	boolean trySetDataSource(Uri dataSource, Map<String, String> headers) {
		try {
			openSource(dataSource, headers);
			return true;
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException exception) {
			Intent intent = new Intent("com.ls.iris.common.audio.ACTION_SET_DATA_SOURCE_FAILED");
			intent.putExtra("EXTRA_EXCEPTION", exception);
			broadcastManager.sendBroadcast(intent);

			// The player is reset and the source forgotten, so a later request opens it again.
			player.reset();
			mediaUri = null;
			// With mayPlay false, handlePlay does not start, and the next start command shuts the
			// service down.
			mayPlay = false;

			return false;
		}
	}

	protected PlaybackState getState() {
		PlaybackState state = this.state;
		if (state == null) {
			throw new RuntimeException("mCurrentState should never be null");
		}
		return state;
	}

	/**
	 * The player is null only after onDestroy; the IllegalStateException thrown here is one of
	 * those trySetDataSource catches.
	 */
	private MediaPlayer getPlayer() {
		MediaPlayer mediaPlayer = player;
		if (mediaPlayer == null) {
			throw new IllegalStateException("mMediaPlayer is not initialized");
		}
		return mediaPlayer;
	}

	/**
	 * Returns 0 once the player has been released.
	 */
	int getCurrentPosition() {
		MediaPlayer player = this.player;
		if (player != null) {
			return player.getCurrentPosition();
		} else {
			return 0;
		}
	}

	/**
	 * Used by AudioFocusListener when focus returns; -1 resumes from where playback paused.
	 */
	final void resumePlayback() {
		startPlayback(-1);
	}

	private void stopPlayer() {
		if (player != null) {
			player.stop();
		}

		audioManager.abandonAudioFocus(focusListener);

		mayPlay = false;
	}

	/**
	 * Called by handlePause and on focus loss; it does nothing once the player has been released.
	 */
	final void pausePlayer() {
		if (player != null) {
			player.pause();

			pauseAndReleaseFocus();
		}
	}

	boolean isPlaying() {
		MediaPlayer player = this.player;
		return player != null && player.isPlaying();
	}

	private void shutdownService() {
		stopping = true;
		stopSelf();
	}

	protected void pauseAndReleaseFocus() {
		// pause() could be called from onAudioFocusChange()
		mayPlay = true;
		setState(PlaybackState.PAUSED);

		audioManager.abandonAudioFocus(focusListener);
	}

	final void broadcastState() {
		Intent intent = new Intent();
		intent.setAction("com.ls.iris.common.audio.ACTION_STATE_CHANGED");
		// PlaybackState is an enum, so it goes into the intent as a Serializable extra.
		intent.putExtra("EXTRA_PLAYBACK_STATE", state);
		broadcastManager.sendBroadcast(intent);
	}

	protected void markStarted() {
		mayPlay = true;
		setState(PlaybackState.STARTED);
	}

	void seekTo(int millis) {
		if (player != null) {
			player.seekTo(millis);
		}
	}

	// ==================
	// === Lifecycle ===
	// ==================

	@Override
	public IBinder onBind(Intent intent) {
		return new PlaybackBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned directly rather than through setState, because broadcastManager is not yet set
		// and no broadcast could be sent.
		state = PlaybackState.IDLE;
		executor = Executors.newSingleThreadExecutor();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		focusListener = new AudioFocusListener(this);

		player = new MediaPlayer();
		player.setOnCompletionListener(new CompletionListener(this));

		broadcastManager.registerReceiver(resendReceiver, new IntentFilter("com.ls.iris.common.audio.ACTION_RESEND_STATE"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Broadcasts IDLE before teardown. shutdownNow then interrupts any pending play task, and
		// nulling the player makes isPlaying, seekTo and getCurrentPosition no-ops.
		setState(PlaybackState.IDLE);

		broadcastManager.unregisterReceiver(resendReceiver);

		executor.shutdownNow();
		player.release();
		player = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips the action handling and goes straight to the shutdown check.
		if (intent != null) {

			if (stopping) {
				Context context = getApplicationContext();
				// Re-sending through the application context lets the intent reach a new instance
				// after this one stops; if the context is null, the intent is handled here
				// instead.
				if (context != null) {
					context.startService(intent);
					return START_NOT_STICKY;
				}
			}

			String action = intent.getAction();
			// Actions not listed are ignored.
			switch (action) {
				case "com.ls.iris.common.audio.ACTION_RESEND_STATE":
					broadcastState();
					break;

				case "com.ls.iris.common.audio.ACTION_PLAY":
					dispatchIntent(intent);
					break;

				case "com.ls.iris.common.audio.ACTION_FOREGROUND_START":
					onForegroundStart(intent);
					break;

				case "com.ls.iris.common.audio.ACTION_FOREGROUND_STOP":
					handleForegroundStop();
					break;

				case "com.ls.iris.common.audio.ACTION_PAUSE":
					handlePause();
					break;

				case "com.ls.iris.common.audio.ACTION_STOP":
					handleStop();
					break;
			}
		}

		// Stops the service when nothing is playing, paused or pending.
		if (!mayPlay) {
			shutdownService();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Invoked through CompletionListener. Clearing mayPlay lets the next start command stop the
	 * service.
	 */
	protected void onTrackCompleted() {
		setState(PlaybackState.STOPPED);

		// Abandon audio focus because we're stopped
		audioManager.abandonAudioFocus(focusListener);

		stopForeground(true);

		mayPlay = false;
	}
}
