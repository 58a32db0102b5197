/*
 * Runnable for the service's single-thread executor, so that handlePlay opens and prepares media
 * off the main thread.
 */
package com.ls.iris.common.audio;

import android.content.Intent;

final class IntentTask implements Runnable {

	private final Intent intent;
	final MediaPlaybackServiceBase service;

	IntentTask(MediaPlaybackServiceBase service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}

	@Override
	public void run() {
		service.handlePlay(intent);
	}

}
