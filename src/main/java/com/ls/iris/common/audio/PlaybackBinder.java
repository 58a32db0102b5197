/*
 * Binder returned from onBind. It gives bound clients the position, play status and current URI,
 * and lets them seek, by delegating to the service.
 */
package com.ls.iris.common.audio;

import android.net.Uri;
import android.os.Binder;

public final class PlaybackBinder extends Binder {

	final MediaPlaybackServiceBase service;

	public PlaybackBinder(MediaPlaybackServiceBase service) {
		this.service = service;
	}

	public int getPosition() {
		return service.getCurrentPosition();
	}

	public void seek(int millis) {
		service.seekTo(millis);
	}

	public boolean isPlaying() {
		return service.isPlaying();
	}

	public Uri getUri() {
		return service.mediaUri;
	}

}
