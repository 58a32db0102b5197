/*
 * Forwards the MediaPlayer's end-of-track callback to the service's onTrackCompleted.
 */
package com.ls.iris.common.audio;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {

	final MediaPlaybackServiceBase service;

	CompletionListener(MediaPlaybackServiceBase service) {
		this.service = service;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		service.onTrackCompleted();
	}
}
