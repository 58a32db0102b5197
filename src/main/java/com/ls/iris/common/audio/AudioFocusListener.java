package com.ls.iris.common.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ls.iris.common.util.LogUtils;

/**
 * Class to handle changes of audio focus
 */
final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

	final MediaPlaybackServiceBase service;

	/**
	 * These flags record what a focus loss did, so AUDIOFOCUS_GAIN undoes exactly that and no
	 * more.
	 */
	boolean ducked;
	boolean pausedByFocus;

	AudioFocusListener(MediaPlaybackServiceBase service) {
		this.service = service;

		ducked = false;
		pausedByFocus = false;
	}

	private void duck() {
		MediaPlayer player = service.player;
		if (player != null) {
			// Ducked to 30% volume.
			player.setVolume(0.3f, 0.3f);

			ducked = true;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {

			// We have gained the focus
			case AudioManager.AUDIOFOCUS_GAIN:
				if (pausedByFocus) {
					service.resumePlayback();
					pausedByFocus = false;
				}
				if (ducked) {
					MediaPlayer player = service.player;
					if (player != null) {
						player.setVolume(1f, 1f);
					}
					ducked = false;
				}
				break;

			// We have lost the focus
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Playback paused by the user is not flagged, so regaining focus does not start
				// it.
				if (service.isPlaying()) {
					pausedByFocus = true;
					service.pausePlayer();
				}
				break;

			// We have lost the focus, but may continue to play at lower volume
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (service.isPlaying()) {
					duck();
				}
				break;

			default:
				LogUtils.debug("MediaPlaybackServiceBase", "Unhandled audio focus change event");
		}
	}

}
